package com.ds.apollo.er.crawler.job.status;

import java.util.Collection;

/**
 * Gives access to the live crawl status of each crawled tenant.
 *
 * @param <T>
 *            The crawl status type.
 */
public interface ICrawlStatusProvider<T extends ICrawlStatus> {

	/**
	 * @param tenant
	 *            The tenant.
	 * @return The crawl status of the tenant.
	 */
	T getCrawlStatus(String tenant);

	/**
	 * @return The crawl statuses of all crawled tenants.
	 */
	Collection<ICrawlStatus> getCrawlStatuses();
}
