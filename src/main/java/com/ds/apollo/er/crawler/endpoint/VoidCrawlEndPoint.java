package com.ds.apollo.er.crawler.endpoint;

import com.ds.apollo.er.crawler.bus.IIndexingOrder;
import com.ds.apollo.er.crawler.bus.TransactionOrder;
import com.ds.apollo.er.crawler.db.event.TransactionStatusManager;

import java.io.IOException;

/**
 * A crawl end point that simply ignores the orders it received, it is useful to
 * debug crawl jobs or test classes when no output is expected.
 *
 */
class VoidCrawlEndPoint extends AbstractCrawlEndPoint {

	/**
	 * Create a new void crawl end point
	 */
	public VoidCrawlEndPoint() {
	}

	/**
	 * Nothing is buffered, so flush and onClose have no work to do.
	 */
	@Override
	public void flush() {
		// Do nothing
	}

	@Override
	public boolean isReachable() {
		// Always reachable, so assertReachable never throws here.
		return true;
	}

	@Override
	public void onClose() throws IOException {
		// Do nothing
	}

	@Override
	protected void sendIndexingOrder(final IIndexingOrder indexingOrder,
			final TransactionStatusManager transactionStatusManager) {
		// Ignore the order, only register sent transactions and notify
		// listeners the order used one chunk
		if ((transactionStatusManager != null) && (indexingOrder instanceof TransactionOrder)) {
			((TransactionOrder) indexingOrder).getPhysicalTransactionsIds()
					.forEach(transactionId -> transactionStatusManager
							.registerSentTransaction(indexingOrder.getTenant(), transactionId));
		}
		// Reports one chunk, matching a single-chunk send; failure callbacks are never raised.
		for (final ICrawlEndPointEventListener eventListener : eventListeners) {
			eventListener.onIndexingOrderSent(indexingOrder, 1);
		}
	}
}
