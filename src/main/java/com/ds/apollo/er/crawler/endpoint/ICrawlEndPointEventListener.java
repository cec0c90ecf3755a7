package com.ds.apollo.er.crawler.endpoint;

import com.ds.apollo.er.crawler.bus.IIndexingOrder;

/**
 * Interface that may be implemented to be notified of some crawl end point
 * events
 *
 */
public interface ICrawlEndPointEventListener {

	/**
	 * Callback method called when a crawl end point failed to send a chunk for
	 * an indexing order.
	 *
	 * @param indexingOrder
	 *            the indexing order whose chunk failed to be send
	 * @param chunkId
	 *            the 0 based chunk id
	 * @param chunkCount
	 *            the expected chunk count to send this indexing order
	 * @param exception
	 *            the exception that happened on chunk send failure
	 */
	void onIndexingOrderChunkSendFailure(IIndexingOrder indexingOrder, int chunkId, int chunkCount, Exception exception);

	/**
	 * Callback method called when a crawl end point successfully sent all the
	 * chunks for an indexing order.
	 *
	 * @param indexingOrder
	 *            the indexing order that has been successfully sent
	 * @param chunkCount
	 *            the actual chunk count used to send this indexing order
	 */
	void onIndexingOrderSent(IIndexingOrder indexingOrder, int chunkCount);
}
