package com.ds.apollo.er.crawler.job.status;

/**
 * Status of the crawl of one tenant: times, counters and failure.
 */
public interface ICrawlStatus {

	/**
	 * Double dispatch to the visitor overload of the concrete status type.
	 */
	<P, R> R accept(ICrawlStatusVisitor<P, R> visitor, P parameter);

	/**
	 * @return Set when the tenant crawl is first submitted to the crawler service queue, 0 if not set.
	 */
	long getCrawlCreationTimeInEpochMilli();

	/**
	 * @return Set when the tenant crawl actually starts, 0 if not started.
	 */
	long getCrawlStartTimeInEpochMilli();

	/**
	 * @return Set when the tenant crawl is completed or failed, 0 if not ended.
	 */
	long getCrawlEndTimeInEpochMilli();

	/**
	 * @return The error thrown when the tenant crawl could not be started or failed completely. Can be null.
	 */
	Throwable getExecutionError();

	/**
	 * @return The total number of records that have been successfully loaded.
	 */
	int getNbLoadedRecords();

	/**
	 * @return The total number of dependent records that have been successfully loaded.
	 */
	int getNbLoadedDependentRecords();

	/**
	 * @return The total number of load failures.
	 */
	int getNbLoadFailures();

	/**
	 * @return The crawled tenant.
	 */
	String getTenant();
}
