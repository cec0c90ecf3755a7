package com.ds.apollo.er.crawler.endpoint;

import com.ds.apollo.er.crawler.bus.IIndexingOrder;
import com.ds.apollo.er.crawler.bus.IndexingOrderCounter;
import com.ds.apollo.er.crawler.bus.NotificationOrder;
import com.ds.apollo.er.crawler.db.event.TransactionStatusManager;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract crawl end point implementations that :
 * <ul>
 * <li>Allow listeners registration/unregistration</li>
 * <li>Guard against use after close</li>
 * </ul>
 *
 */
@ThreadSafe
public abstract class AbstractCrawlEndPoint implements ICrawlEndPoint {

	/**
	 * Listeners for this crawl end point. {@link CopyOnWriteArraySet}
	 * should be acceptable since this set is assumed to have more reads.
	 */
	@Nonnull
	protected final CopyOnWriteArraySet<ICrawlEndPointEventListener> eventListeners = new CopyOnWriteArraySet<>();
	@Nonnull
	protected final Logger logger;
	// Used to check that we don't double call the close method
	@Nonnull
	private final Object closedLock = new Object();
	/**
	 * Volatile so assertNotClosed can read the flag without taking closedLock; writes happen only
	 * under the lock.
	 */
	private volatile boolean closed = false;

	protected AbstractCrawlEndPoint() {
		logger = LoggerFactory.getLogger(this.getClass());
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}

	@Override
	public void assertReachable() {
		if (!isReachable()) {
			throw new IllegalStateException("Crawl end point is not reachable");
		}
	}

	@Override
	public final void close() throws IOException {
		// Only the first caller flips the flag; later or concurrent calls return at once, so flush
		// and onClose run at most once.
		synchronized (closedLock) {
			if (closed) {
				return;
			}
			closed = true;
		}
		// Flush runs before onClose so buffered orders are pushed out before the subclass releases
		// its resources; onClose runs even when flush throws. Both run outside the lock.
		try {
			flush();
		} finally {
			onClose();
		}
	}

	@Override
	public ICrawlEndPointStats getStats() {
		throw new UnsupportedOperationException();
	}

	@Override
	public final boolean registerEventListener(final ICrawlEndPointEventListener eventListener) {
		return eventListeners.add(eventListener);
	}

	@Override
	public final void sendIndexingOrders(@Nonnull final Iterable<IIndexingOrder> indexingOrders,
			@Nullable final TransactionStatusManager transactionStatusManager) {
		// Fails fast after close. The flag is not rechecked per order, so a concurrent close can
		// still race with this loop.
		assertNotClosed();
		if (logger.isTraceEnabled()) {
			logger.trace("Preparing to produce and send '{}'", indexingOrders);
		}
		final IndexingOrderCounter indexingOrderCounter = new IndexingOrderCounter();
		// Orders are sent one by one in iteration order; the counter only tallies order types for
		// the debug line below.
		for (final IIndexingOrder indexingOrder : indexingOrders) {
			sendIndexingOrder(indexingOrder, transactionStatusManager);
			indexingOrder.accept(indexingOrderCounter);
		}
		// Iterables.size walks the iterable a second time, so a one-shot Iterable would report a
		// size of 0 here.
		logger.debug(
				"Produced '{}' indexing order(s) [putRecord='{}', deleteRecord='{}', putDataModelClass='{}', deleteDataModelClass='{}', transaction='{}', notification='{}']",
				Iterables.size(indexingOrders), indexingOrderCounter.getPutOrderCount(),
				indexingOrderCounter.getDeleteOrderCount(), indexingOrderCounter.getPutDataModelClassOrderCount(),
				indexingOrderCounter.getDeleteDataModelClassOrderCount(),
				indexingOrderCounter.getTransactionOrderCount(), indexingOrderCounter.getNotificationOrderCount());
	}

	@Override
	public final boolean unregisterEventListener(final ICrawlEndPointEventListener eventListener) {
		return eventListeners.remove(eventListener);
	}

	@Override
	public final void sendNotification(final NotificationOrder notificationOrder) {
		// Skips assertNotClosed and passes no transaction manager, so notifications never register
		// sent transactions.
		sendIndexingOrder(notificationOrder, null);
	}

	/**
	 * Throw an {@link IllegalStateException} if this crawl end point is
	 * closed.
	 */
	protected void assertNotClosed() {
		// Unsynchronized read; relies on the volatile flag for visibility.
		if (closed) {
			throw new IllegalStateException("closed");
		}
	}

	/**
	 * Method called on close, after the call to {@link #flush()}.
	 */
	protected abstract void onClose() throws IOException;

	/**
	 * Implementation for {@link #sendIndexingOrders(Iterable)}.
	 *
	 * @param indexingOrder
	 *            the indexing order to send
	 * @param transactionStatusManager
	 *            the status manager to track sent transactions.
	 */
	protected abstract void sendIndexingOrder(@Nonnull IIndexingOrder indexingOrder,
			@Nullable TransactionStatusManager transactionStatusManager);
}
