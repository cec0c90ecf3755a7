package com.ds.apollo.er.crawler.job.status;

import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Mutable implementation to represent an incremental crawl status.
 *
 */
@ThreadSafe
public class MutableIncrementalCrawlStatus extends MutableCrawlStatus implements IIncrementalCrawlStatus {

	/* The number of transactions found */
	@Nonnull
	private final AtomicInteger nbTransactions = new AtomicInteger(0);

	/* The number of processed transactions */
	@Nonnull
	private final AtomicInteger nbProcessedTransactions = new AtomicInteger(0);

	/* The number of events of the transaction being processed */
	private volatile int nbEventsBeingProcessedTransaction = 0;

	/**
	 * @param tenant
	 *            The tenant, cannot be null.
	 */
	public MutableIncrementalCrawlStatus(@Nonnull String tenant) {
		super(tenant);
	}

	@Override
	public <P, R> R accept(ICrawlStatusVisitor<P, R> visitor, P parameter) {
		return visitor.visit(this, parameter);
	}

	/**
	 * Add the specified number of found transactions.
	 *
	 * @return The actual value
	 */
	public final int addNbTransactionsAndGet(int nbTransactionsToAdd) {
		// Adds to the running total without any bound, so a negative argument lowers it.
		return this.nbTransactions.addAndGet(nbTransactionsToAdd);
	}

	/**
	 * Start the processing of a transaction.
	 *
	 * @param nbEvents
	 *            The number of events of the transaction.
	 */
	public void startTransactionProcessing(int nbEvents) {
		// Replaces the event count; the processed transaction counter changes only in
		// endTransactionProcessing.
		this.nbEventsBeingProcessedTransaction = nbEvents;
	}

	/**
	 * End the processing of the current transaction: counts it as processed.
	 */
	public void endTransactionProcessing() {
		// The transaction is counted before the event count is cleared, so a concurrent reader can
		// briefly see it counted with its events still shown.
		this.nbProcessedTransactions.incrementAndGet();
		this.nbEventsBeingProcessedTransaction = 0;
	}

	@Override
	public int getNbEventsBeingProcessedTransaction() {
		return this.nbEventsBeingProcessedTransaction;
	}

	@Override
	public int getNbProcessedTransactions() {
		return this.nbProcessedTransactions.get();
	}

	@Override
	public int getNbTransactions() {
		return this.nbTransactions.get();
	}
}
