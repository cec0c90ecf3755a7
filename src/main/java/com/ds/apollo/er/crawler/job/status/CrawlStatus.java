package com.ds.apollo.er.crawler.job.status;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Immutable implementation to represent a crawl status.
 * 
 */
public class CrawlStatus implements ICrawlStatus {

	/**
	 * Unset fields default to zero, or null for the error; build takes the tenant, which must not
	 * be null.
	 */
	public final static class Builder {

		private long crawlCreationTimeInEpochMilli;
		private long crawlStartTimeInEpochMilli;
		private long crawlEndTimeInEpochMilli;
		private int nbLoadedRecords;
		private int nbLoadedDependentRecords;
		private int nbLoadFailures;
		private Throwable executionError;

		/**
		 * Each build creates a new immutable status, so a builder can be reused for several
		 * tenants.
		 */
		public CrawlStatus build(String tenant) {		
			return new CrawlStatus(tenant, this.crawlCreationTimeInEpochMilli, this.crawlStartTimeInEpochMilli, this.crawlEndTimeInEpochMilli, this.nbLoadedRecords, this.nbLoadedDependentRecords, this.nbLoadFailures, executionError);
		}

		public Builder withCrawlCreationTimeInEpochMilli(long crawlCreationTimeInEpochMilli) {
			this.crawlCreationTimeInEpochMilli=crawlCreationTimeInEpochMilli;
			return this;
		}

		public Builder withCrawlEndTimeInEpochMilli(long crawlEndTimeInEpochMilli) {
			this.crawlEndTimeInEpochMilli=crawlEndTimeInEpochMilli;
			return this;
		}

		public Builder withCrawlStartTimeInEpochMilli(long crawlStartTimeInEpochMilli) {
			this.crawlStartTimeInEpochMilli=crawlStartTimeInEpochMilli;
			return this;
		}

		public Builder withExecutionError(Throwable executionError) {
			this.executionError=executionError;
			return this;
		}

		public Builder withNbLoadedDependentRecords(int nbLoadedDependentRecords) {
			this.nbLoadedDependentRecords=nbLoadedDependentRecords;
			return this;
		}

		public Builder withNbLoadedRecords(int nbLoadedRecords) {
			this.nbLoadedRecords=nbLoadedRecords;
			return this;
		}

		public Builder withNbLoadFailures(int nbLoadFailures) {
			this.nbLoadFailures=nbLoadFailures;
			return this;
		}
	}

	/* The tenant */
	protected final String tenant;

	/* Set when the tenant crawl is first submitted to the crawler service queue. */
	protected final long crawlCreationTimeInEpochMilli;

	/* Set when the tenant crawl actually starts. */
	protected final long crawlStartTimeInEpochMilli;

	/* Set when the tenant crawl is completed or failed. */
	protected final long crawlEndTimeInEpochMilli;

	/* The total number of records that have been successfully loaded into the cache */
	protected final int nbLoadedRecords;

	/* The total number of dependent records that have been successfully loaded into the cache */
	protected final int nbLoadedDependentRecords;

	/* The total number of load failures */
	protected final int nbLoadFailures;

	/* An execution thrown when a tenant crawl isn't able to be started or when a tenant crawl fails completely */
	@Nullable
	protected final Throwable executionError;

	/**
	 * Immutable constructor.
	 * 
	 * @param tenant
	 *            The tenant.
	 * @param crawlCreationTimeInEpochMilli
	 *            Set when the tenant crawl is first submitted to the crawler service queue.
	 * @param crawlStartTimeInEpochMilli
	 *            Set when the tenant crawl actually starts.
	 * @param crawlEndTimeInEpochMilli
	 *            Set when the tenant crawl is completed or failed.
	 * @param nbLoadedRecords
	 *            The number of records that have been loaded, inserted or updated into the caches.
	 * @param nbLoadedDependentRecords
	 *            The number of dependent records that have been loaded, inserted or updated into the caches.
	 * @param nbLoadFailures
	 *            The total number of failed record state load.
	 * @param executionError
	 *            An execution thrown when a tenant crawl isn't able to be started or when a tenant crawl fails
	 *            completely
	 */
	CrawlStatus(String tenant, long crawlCreationTimeInEpochMilli, long crawlStartTimeInEpochMilli,
			long crawlEndTimeInEpochMilli, int nbLoadedRecords, int nbLoadedDependentRecords, int nbLoadFailures,
			Throwable executionError) {
		// Only the tenant is checked; times and counts are stored as given, with no range checks.
		super();
		this.tenant = Objects.requireNonNull(tenant, "tenant");
		this.crawlCreationTimeInEpochMilli = crawlCreationTimeInEpochMilli;
		this.crawlStartTimeInEpochMilli = crawlStartTimeInEpochMilli;
		this.crawlEndTimeInEpochMilli = crawlEndTimeInEpochMilli;
		this.nbLoadedRecords = nbLoadedRecords;
		this.nbLoadedDependentRecords = nbLoadedDependentRecords;
		this.nbLoadFailures = nbLoadFailures;
		this.executionError = executionError;
	}

	/**
	 * Double dispatch: the visitor overload for CrawlStatus is chosen at compile time from the
	 * static type of this.
	 */
	@Override
	public <P, R> R accept(ICrawlStatusVisitor<P, R> visitor, P parameter) {		
		return visitor.visit(this, parameter);
	}
	
	@Override
	public long getCrawlCreationTimeInEpochMilli() {
		return this.crawlCreationTimeInEpochMilli;
	}

	@Override
	public long getCrawlEndTimeInEpochMilli() {
		return this.crawlEndTimeInEpochMilli;
	}

	/**
	 * @return Set when the tenant crawl actually starts.
	 */
	@Override
	public long getCrawlStartTimeInEpochMilli() {
		return crawlStartTimeInEpochMilli;
	}

	@Override
	public Throwable getExecutionError() {
		return this.executionError;
	}

	@Override
	public int getNbLoadedDependentRecords() {
		return this.nbLoadedDependentRecords;
	}

	@Override
	public final int getNbLoadedRecords() {
		return this.nbLoadedRecords;
	}

	@Override
	public final int getNbLoadFailures() {
		return this.nbLoadFailures;
	}

	@Override
	public final String getTenant() {
		return tenant;
	}

	@Override
	public String toString() {
		// The execution error is not included in the text.
		return "CrawlStatus [tenant=" + tenant + ", crawlCreationTimeInEpochMilli="
				+ crawlCreationTimeInEpochMilli + ", crawlStartTimeInEpochMilli=" + crawlStartTimeInEpochMilli
				+ ", crawlEndTimeInEpochMilli=" + crawlEndTimeInEpochMilli + ", nbLoadedRecords="
				+ nbLoadedRecords + ", nbLoadedDependentRecords=" + nbLoadedDependentRecords + ", nbLoadFailures="
				+ nbLoadFailures + "]";
	}
}
