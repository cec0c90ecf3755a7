package com.ds.apollo.er.crawler.job.status;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Mutable implementation to represent a crawl status.
 * 
 */
@ThreadSafe
public class MutableCrawlStatus implements ICrawlStatus {

	/* The tenant */
	@Nonnull
	protected final String tenant;

	/* Set when the tenant crawl is first submitted to the crawler service queue. */
	protected volatile long crawlCreationTimeInEpochMilli = 0;

	/* Set when the tenant crawl actually starts. */
	protected volatile long crawlStartTimeInEpochMilli = 0;

	/* Set when the tenant crawl is completed or failed. */
	protected volatile long crawlEndTimeInEpochMilli = 0;

	/* The total number of records that have been successfully loaded into the cache */
	@Nonnull
	protected final AtomicInteger nbLoadedRecords = new AtomicInteger(0);

	/* The total number of dependent records that have been successfully loaded into the cache */
	@Nonnull
	protected final AtomicInteger nbLoadedDependentRecords = new AtomicInteger(0);

	/* The total number of load failures */
	@Nonnull
	protected final AtomicInteger nbLoadFailures = new AtomicInteger(0);

	/* An execution thrown when a tenant crawl isn't able to be started or when a tenant crawl fails completely */
	protected volatile Throwable executionError = null;

	/**
	 * Basic tenant constructor.
	 * 
	 * @param tenant
	 *            The tenant, cannot be null.
	 */
	public MutableCrawlStatus(@Nonnull String tenant) {
		super();
		this.tenant = Objects.requireNonNull(tenant, "tenant");
	}

	@Override
	public <P, R> R accept(ICrawlStatusVisitor<P, R> visitor, P parameter) {		
		return visitor.visit(this, parameter);
	}
	
	/**
	 * Aggregate an other crawl status.
	 * 
	 * @param status
	 *            The status to add, cannot be null.
	 */
	public final void accumulate(ICrawlStatus status) {
		// Each counter is added on its own, so a concurrent reader may see some counters updated
		// and others not yet. Times and error are not merged.
		this.nbLoadedRecords.addAndGet(status.getNbLoadedRecords());
		this.nbLoadedDependentRecords.addAndGet(status.getNbLoadedDependentRecords());
		this.nbLoadFailures.addAndGet(status.getNbLoadFailures());
	}
	/**
	 * Add the specified number of dependent records into the cache.
	 * 
	 * @param nbLoadedDependentRecordsToAdd
	 * @return The actual value
	 */
	public final int addNbLoadedDependentRecordsAndGet(int nbLoadedDependentRecordsToAdd) {
		// Negative values subtract; overflow wraps around with no check.
		return this.nbLoadedDependentRecords.addAndGet(nbLoadedDependentRecordsToAdd);
	}

	/**
	 * Add the specified number of records into the cache.
	 * 
	 * @param nbLoadedRecordsToAdd
	 * @return The actual value
	 */
	public final int addNbLoadedRecordsAndGet(int nbLoadedRecordsToAdd) {
		return this.nbLoadedRecords.addAndGet(nbLoadedRecordsToAdd);
	}

	/**
	 * Add the specified number of load failures.
	 * 
	 * @param nbLoadFailureToAdd
	 * @return The actual value
	 */
	public final int addNbLoadFailureAndGet(int nbLoadFailureToAdd) {
		return this.nbLoadFailures.addAndGet(nbLoadFailureToAdd);
	}

	@Override
	public long getCrawlCreationTimeInEpochMilli() {
		return this.crawlCreationTimeInEpochMilli;
	}

	@Override
	public long getCrawlEndTimeInEpochMilli() {
		return this.crawlEndTimeInEpochMilli;
	}

	@Override
	public long getCrawlStartTimeInEpochMilli() {
		return this.crawlStartTimeInEpochMilli;
	}

	@Override
	public Throwable getExecutionError() {
		return this.executionError;
	}

	@Override
	public final int getNbLoadedDependentRecords() {
		return this.nbLoadedDependentRecords.get();
	}

	@Override
	public final int getNbLoadedRecords() {
		return this.nbLoadedRecords.get();
	}

	@Override
	public final int getNbLoadFailures() {
		return this.nbLoadFailures.get();
	}

	@Override
	public final String getTenant() {
		return tenant;
	}

	/**
	 * @param crawlCreationTimeInEpochMilli
	 *            Set when the tenant crawl is first submitted to the crawler service queue.
	 */
	public void setCrawlCreationTimeInEpochMilli(long crawlCreationTimeInEpochMilli) {
		this.crawlCreationTimeInEpochMilli = crawlCreationTimeInEpochMilli;
	}

	/**
	 * @param crawlEndTimeInEpochMilli
	 *            Set when the tenant crawl is completed or failed.
	 */
	public void setCrawlEndTimeInEpochMilli(long crawlEndTimeInEpochMilli) {
		this.crawlEndTimeInEpochMilli = crawlEndTimeInEpochMilli;
	}

	/**
	 * @param crawlStartTimeInEpochMilli
	 *            Set when the tenant crawl actually starts.
	 */
	public void setCrawlStartTimeInEpochMilli(long crawlStartTimeInEpochMilli) {
		this.crawlStartTimeInEpochMilli = crawlStartTimeInEpochMilli;
	}

	/**
	 * @param executionError
	 *            An execution thrown when a tenant crawl isn't able to be started or when a tenant crawl fails
	 *            completely
	 */
	public void setExecutionError(Throwable executionError) {
		this.executionError = executionError;
	}

	@Override
	public String toString() {
		// Each field is read separately, so under concurrent updates the text may mix values from
		// different moments.
		return "MutableCrawlStatus [tenant=" + tenant + ", crawlCreationTimeInEpochMilli=" + crawlCreationTimeInEpochMilli
				+ ", crawlStartTimeInEpochMilli=" + crawlStartTimeInEpochMilli + ", crawlEndTimeInEpochMilli=" + crawlEndTimeInEpochMilli
				+ ", nbLoadedRecords=" + nbLoadedRecords.get() + ", nbLoadedDependentRecords=" + nbLoadedDependentRecords.get()
				+ ", nbLoadFailures=" + nbLoadFailures.get() + "]";
	}
}
