/*
 * Makes a crawl fail on purpose: the base crawl first creates a MutableCrawlStatus per tenant,
 * then onCrawl logs and throws an Error wrapping the throwable given at construction. With no
 * tenants, the base crawl returns before onCrawl, so nothing is thrown.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.job.status.MutableCrawlStatus;

import java.util.Objects;

import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.MDC;

/**
 * A crawl strategy that crashes.
 * 
 */
@ThreadSafe
public class CrashCrawlStrategy extends AbstractCrawlStrategy<MutableCrawlStatus> {

	/**
	 * Becomes the cause of every Error thrown by onCrawl.
	 */
	private final Throwable throwable;

	/**
	 * Constructor.
	 * 
	 * @param throwable
	 *            The crash to throw inside a {@link Error}.
	 */
	public CrashCrawlStrategy(final Throwable throwable) {

		this.throwable = Objects.requireNonNull(throwable, "throwable");
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {

		StringBuilder sb = new StringBuilder();

		sb.append("CrashCrawlStrategy {");
		sb.append(System.lineSeparator());

		sb.append("\t");
		sb.append("throwable='");
		sb.append(this.throwable);
		sb.append("'");
		sb.append(System.lineSeparator());

		sb.append("}");
		return sb.toString();
	}

	/**
	 * @see com.ds.apollo.er.crawler.job.AbstractCrawlStrategy#initializeCrawlStatus(java.lang.String)
	 */
	@Override
	protected MutableCrawlStatus initializeCrawlStatus(final String tenant) {
		// Reached through computeIfAbsent in the base crawl, so it runs once per tenant for each
		// strategy instance.
		return new MutableCrawlStatus(tenant);
	}

	/**
	 * @see com.ds.apollo.er.crawler.job.AbstractCrawlStrategy#onCrawl(com.ds.apollo.er.crawler.job.CrawlContext)
	 */
	@Override
	protected void onCrawl(final CrawlContext crawlContext) {

		for (final String tenant : crawlContext.getTenants()) {
			MDC.put("tenant", tenant);
			try {
				this.logger.info("Crashing for '{}'", tenant);

				// Ends the loop on its first tenant, so later tenants are never logged.
				throw new Error(this.throwable);

			} finally {
				// Clears the tenant key even as the Error propagates, so the thread's MDC does not
				// keep it.
				MDC.remove("tenant");
			}
		}
	}
}
