package com.ds.apollo.er.crawler.job.status;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Mutable implementation to represent a maintenance crawl status.
 *
 */
@ThreadSafe
public class MutableMaintenanceCrawlStatus extends MutableCrawlStatus implements IMaintenanceCrawlStatus {

	/**
	 * @param tenant
	 *            The tenant, cannot be null.
	 */
	public MutableMaintenanceCrawlStatus(@Nonnull String tenant) {
		super(tenant);
	}

	@Override
	public <P, R> R accept(ICrawlStatusVisitor<P, R> visitor, P parameter) {
		// Dispatches to the MutableMaintenanceCrawlStatus overload; this type adds no counters
		// beyond those of MutableCrawlStatus.
		return visitor.visit(this, parameter);
	}
}
