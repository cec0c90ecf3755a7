package com.ds.apollo.er.crawler.endpoint;

/**
 * Read-only statistics of a crawl end point.
 */
public interface ICrawlEndPointStats {

	/**
	 * @return the number of indexing orders whose chunks were all sent
	 */
	long getTotalSentOrders();

	/**
	 * @return the number of serialized bytes sent
	 */
	long getTotalSentBytes();
}
