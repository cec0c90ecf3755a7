package com.ds.apollo.er.crawler.job.status;

/**
 * Status of an initial crawl, which processes the partitions of a data set one after the other. The
 * "BeingProcessedPartition" counters are those of the partition being processed.
 */
public interface IInitialCrawlStatus extends ICrawlStatus {

	/**
	 * The counters below count only within the partition being processed, not across the crawl.
	 */
	int getNbLoadedDependentRecordsBeingProcessedPartition();

	int getNbLoadedRecordsBeingProcessedPartition();

	int getNbLoadFailureBeingProcessedPartition();

	/**
	 * @return The number of partitions to process.
	 */
	int getNbPartitions();

	/**
	 * @return The number of partitions already processed.
	 */
	int getNbProcessedPartitions();

	/**
	 * Records of the partition being processed handled so far, out of
	 * getNbRecordsBeingProcessedPartition.
	 */
	int getNbProcessedRecordsBeingProcessedPartition();

	/**
	 * @return The number of records of the partition being processed.
	 */
	int getNbRecordsBeingProcessedPartition();
}
