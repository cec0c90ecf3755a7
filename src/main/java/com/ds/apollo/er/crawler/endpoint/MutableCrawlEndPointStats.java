package com.ds.apollo.er.crawler.endpoint;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Counters are atomic, so callbacks on producer I/O threads may update them concurrently.
 */
@ThreadSafe
public class MutableCrawlEndPointStats implements ICrawlEndPointStats {

	/**
	 * LongAdder suits frequent adds from many threads and infrequent reads; sums are not an atomic
	 * snapshot.
	 */
	@Nonnull
	private final LongAdder totalSentOrders = new LongAdder();
	@Nonnull
	private final LongAdder totalSentBytes = new LongAdder();
	/**
	 * An AtomicInteger, not a LongAdder, because the failure path needs the exact new value to
	 * compare with the threshold.
	 */
	@Nonnull
	private final AtomicInteger totalConsecutiveSendExceptions = new AtomicInteger();

	/**
	 * Increment the total counter of sent indexing orders.
	 *
	 * @param delta
	 *            the increment value
	 */
	public void addSentOrders(final long delta) {
		// Counts orders whose chunks were all acknowledged.
		this.totalSentOrders.add(delta);
	}

	/**
	 * Increment the counter of total bytes sent to the Kafka producer. Contains
	 * serialized indexing orders only and does not consider Kafka headers
	 *
	 * @param delta
	 *            the increment value
	 */
	public void addSentBytes(final long delta) {
		// Counts acknowledged chunk payload sizes, so partially sent orders are included.
		this.totalSentBytes.add(delta);
	}

	/**
	 * Atomically apply an increment to the total consecutive send exceptions
	 * counter and returns the new value.
	 *
	 * @param delta
	 *            the increment value
	 *
	 * @return the new value for totalConsecutiveSendExceptions
	 */
	public int addConsecutiveSendExceptionsAndGet(final int delta) {
		// The returned value is compared with the close threshold, so it must be the
		// post-increment result.
		return this.totalConsecutiveSendExceptions.addAndGet(delta);
	}

	/**
	 * Set the value to the total consecutive send exceptions counter.
	 *
	 * @param value
	 *            the new value for totalConsecutiveSendExceptions
	 */
	public void setConsecutiveSendExceptions(final int value) {
		// Set to 0 after any successful chunk, which ends the current failure streak.
		this.totalConsecutiveSendExceptions.set(value);
	}

	@Override
	public long getTotalSentOrders() {
		return this.totalSentOrders.sum();
	}

	@Override
	public long getTotalSentBytes() {
		return this.totalSentBytes.sum();
	}

	public int getTotalConsecutiveSendExceptions() {
		return this.totalConsecutiveSendExceptions.get();
	}
}
