package com.ds.apollo.er.crawler.endpoint;

import com.ds.apollo.er.crawler.bus.IIndexingOrder;
import com.ds.apollo.er.crawler.bus.NotificationOrder;
import com.ds.apollo.er.crawler.db.event.TransactionStatusManager;

import java.io.Closeable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public interface ICrawlEndPoint extends Closeable {

	/**
	 * For the Kafka end point this turns false after too many consecutive send failures, and it
	 * never recovers on its own because no further sends succeed to reset the count.
	 */
	boolean isReachable();

	/**
	 * Throws an {@link IllegalStateException} if this crawl end point is
	 * not reachable.
	 */
	void assertReachable();

	/**
	 * Flush indexing orders to the end point.
	 */
	void flush();

	/**
	 * @return basic metrics for this crawl end point
	 */
	ICrawlEndPointStats getStats();

	/**
	 * Register a callback that will be notified of some crawl end point
	 * events.
	 *
	 * @param eventListener the callback to register
	 */
	boolean registerEventListener(ICrawlEndPointEventListener eventListener);

	/**
	 * Send a notification order to the end point.
	 *
	 * @param notificationOrder
	 *            the notification order to send.
	 */
	void sendNotification(NotificationOrder notificationOrder);

	/**
	 * Send a list of indexing orders to the end point.
	 *
	 * @param indexingOrders
	 *            the list of indexing orders to send.
	 */
	default void sendIndexingOrders(@Nonnull final Iterable<IIndexingOrder> indexingOrders) {
		// A null manager means no sent transaction is registered.
		sendIndexingOrders(indexingOrders, null);
	}

	/**
	 * Send a list of indexing orders to the end point.
	 *
	 * @param indexingOrders
	 *            the list of indexing orders to send.
	 *
	 * @param transactionStatusManager
	 *            A {@link TransactionStatusManager}, if provided will register
	 *            transaction orders that have been successfully sent to the
	 *            crawl end point.
	 */
	void sendIndexingOrders(@Nonnull Iterable<IIndexingOrder> indexingOrders,
			@Nullable TransactionStatusManager transactionStatusManager);

	/**
	 * Stop calling a callback on some crawl end point events.
	 *
	 * @param eventListener the callback to unregister
	 */
	boolean unregisterEventListener(ICrawlEndPointEventListener eventListener);
}
