package com.ds.apollo.er.crawler.job.status;

import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Mutable implementation to represent an initial crawl status, with the counters of the data set partition being
 * processed. Counts added to the partition counters are also added to the crawl totals.
 *
 */
@ThreadSafe
public class MutableInitialCrawlStatus extends MutableCrawlStatus implements IInitialCrawlStatus {

	/* The number of partitions to process */
	private volatile int nbPartitions = 0;

	/* The number of processed partitions */
	@Nonnull
	private final AtomicInteger nbProcessedPartitions = new AtomicInteger(0);

	/* The number of records of the partition being processed */
	private volatile int nbRecordsBeingProcessedPartition = 0;

	/**
	 * The partition counters below are reset to 0 by startPartitionProcessing and
	 * endPartitionProcessing; the crawl totals in the superclass are never reset here.
	 */
	@Nonnull
	private final AtomicInteger nbProcessedRecordsBeingProcessedPartition = new AtomicInteger(0);

	@Nonnull
	private final AtomicInteger nbLoadedRecordsBeingProcessedPartition = new AtomicInteger(0);

	@Nonnull
	private final AtomicInteger nbLoadedDependentRecordsBeingProcessedPartition = new AtomicInteger(0);

	@Nonnull
	private final AtomicInteger nbLoadFailureBeingProcessedPartition = new AtomicInteger(0);

	/**
	 * @param tenant
	 *            The tenant, cannot be null.
	 */
	public MutableInitialCrawlStatus(@Nonnull String tenant) {
		super(tenant);
	}

	@Override
	public <P, R> R accept(ICrawlStatusVisitor<P, R> visitor, P parameter) {
		return visitor.visit(this, parameter);
	}

	/**
	 * Add processed records of the partition being processed.
	 *
	 * @return The actual value
	 */
	public final int addNbProcessedRecordsBeingProcessedPartitionAndGet(int nbProcessedRecordsToAdd) {
		// Processed records have no crawl-wide total, so only the partition counter changes.
		return this.nbProcessedRecordsBeingProcessedPartition.addAndGet(nbProcessedRecordsToAdd);
	}

	/**
	 * Add loaded records of the partition being processed, also added to the total.
	 *
	 * @return The actual value for the partition being processed
	 */
	public final int addNbLoadedRecordsBeingProcessedPartitionAndGet(int nbLoadedRecordsToAdd) {
		// The total is updated before the partition counter, so a concurrent reader can see a
		// total that already includes records the partition counter does not show yet.
		addNbLoadedRecordsAndGet(nbLoadedRecordsToAdd);
		return this.nbLoadedRecordsBeingProcessedPartition.addAndGet(nbLoadedRecordsToAdd);
	}

	/**
	 * Add loaded dependent records of the partition being processed, also added to the total.
	 *
	 * @return The actual value for the partition being processed
	 */
	public final int addNbLoadedDependentRecordsBeingProcessedPartitionAndGet(int nbLoadedDependentRecordsToAdd) {
		// Same order as for loaded records: total first, then the partition counter.
		addNbLoadedDependentRecordsAndGet(nbLoadedDependentRecordsToAdd);
		return this.nbLoadedDependentRecordsBeingProcessedPartition.addAndGet(nbLoadedDependentRecordsToAdd);
	}

	/**
	 * Add load failures of the partition being processed, also added to the total.
	 *
	 * @return The actual value for the partition being processed
	 */
	public final int addNbLoadFailureBeingProcessedPartitionAndGet(int nbLoadFailureToAdd) {
		// Same order as for loaded records: total first, then the partition counter.
		addNbLoadFailureAndGet(nbLoadFailureToAdd);
		return this.nbLoadFailureBeingProcessedPartition.addAndGet(nbLoadFailureToAdd);
	}

	/**
	 * Start the processing of a partition: resets the partition counters.
	 *
	 * @param nbRecords
	 *            The number of records of the partition.
	 */
	public void startPartitionProcessing(int nbRecords) {
		// Resets first so that counts left by a partition that was never ended do not carry over;
		// the record count must be set after the reset, which zeroes it.
		resetPartitionCounters();
		this.nbRecordsBeingProcessedPartition = nbRecords;
	}

	/**
	 * End the processing of the current partition: counts it as processed and resets the partition counters.
	 */
	public void endPartitionProcessing() {
		// The partition is counted as processed before its counters are cleared; its loaded and
		// failure counts stay in the crawl totals.
		this.nbProcessedPartitions.incrementAndGet();
		resetPartitionCounters();
	}

	@Override
	public int getNbLoadedDependentRecordsBeingProcessedPartition() {
		return this.nbLoadedDependentRecordsBeingProcessedPartition.get();
	}

	@Override
	public int getNbLoadedRecordsBeingProcessedPartition() {
		return this.nbLoadedRecordsBeingProcessedPartition.get();
	}

	@Override
	public int getNbLoadFailureBeingProcessedPartition() {
		return this.nbLoadFailureBeingProcessedPartition.get();
	}

	@Override
	public int getNbPartitions() {
		return this.nbPartitions;
	}

	@Override
	public int getNbProcessedPartitions() {
		return this.nbProcessedPartitions.get();
	}

	@Override
	public int getNbProcessedRecordsBeingProcessedPartition() {
		return this.nbProcessedRecordsBeingProcessedPartition.get();
	}

	@Override
	public int getNbRecordsBeingProcessedPartition() {
		return this.nbRecordsBeingProcessedPartition;
	}

	/**
	 * @param nbPartitions
	 *            The number of partitions to process.
	 */
	public void setNbPartitions(int nbPartitions) {
		this.nbPartitions = nbPartitions;
	}

	/**
	 * Each field is set on its own rather than all at once, so a concurrent reader can see some
	 * partition counters already at 0 and others not.
	 */
	private void resetPartitionCounters() {
		this.nbRecordsBeingProcessedPartition = 0;
		this.nbProcessedRecordsBeingProcessedPartition.set(0);
		this.nbLoadedRecordsBeingProcessedPartition.set(0);
		this.nbLoadedDependentRecordsBeingProcessedPartition.set(0);
		this.nbLoadFailureBeingProcessedPartition.set(0);
	}
}
