package com.ds.apollo.er.crawler.job.status;

/**
 * Status of an incremental crawl, which processes the transactions found on an event monitor.
 */
public interface IIncrementalCrawlStatus extends ICrawlStatus {

	/**
	 * @return The number of events of the transaction being processed, 0 if none.
	 */
	int getNbEventsBeingProcessedTransaction();

	/**
	 * @return The number of transactions already processed.
	 */
	int getNbProcessedTransactions();

	/**
	 * @return The number of transactions found.
	 */
	int getNbTransactions();
}
