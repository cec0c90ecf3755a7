/*
 * Ties a crawl job's presence in the registry to its future. Constructing the callback registers
 * the job, and either outcome of the future removes it again. A failure is then handed to a
 * logging uncaught-exception handler built with CancellationException.class.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.util.LogUncaughtExceptionHandler;
import com.google.common.util.concurrent.FutureCallback;

import java.util.Objects;
import java.util.concurrent.CancellationException;

import javax.annotation.Nonnull;

import org.slf4j.Logger;

class CrawlJobFutureCallback implements FutureCallback<Void> {

	@Nonnull
	private final Logger logger;
	@Nonnull
	private final CrawlJobRegistry crawlJobRegistry;
	@Nonnull
	private final ICrawlJob crawlJob;
	@Nonnull
	private final Thread.UncaughtExceptionHandler uncaughtExceptionHandler;

	public CrawlJobFutureCallback(Logger logger, CrawlJobRegistry crawlJobRegistry, ICrawlJob crawlJob) {
		this.logger = Objects.requireNonNull(logger, "logger");
		this.crawlJob = Objects.requireNonNull(crawlJob, "crawlJob");
		this.crawlJobRegistry = Objects.requireNonNull(crawlJobRegistry);

		// Registering here puts the job in the registry before this callback can be attached to
		// the future, and so before it can fire.
		this.crawlJobRegistry.registerCrawlJob(crawlJob);
		this.uncaughtExceptionHandler = new LogUncaughtExceptionHandler(logger, CancellationException.class);
	}

	public void onFailure(Throwable e) {
		cleanupCrawlJobsRegistry();

		// The registry entry is removed before the failure is reported, so the job is already gone
		// when the error is logged.
		uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), e);
	}

	@Override
	public void onSuccess(Void v) {
		cleanupCrawlJobsRegistry();
	}

	/**
	 * Gives false and logs an error when the identifier is not found, for example when it was
	 * already unregistered; neither caller uses the result.
	 */
	private boolean cleanupCrawlJobsRegistry() {
		if (crawlJobRegistry.unregisterCrawlJob(crawlJob.getIdentifier()) != null) {
			return true;
		} else {
			logger.error("Crawl job '{}' not registered properly or already cleaned-up", crawlJob.getIdentifier());
			return false;
		}
	}
}
