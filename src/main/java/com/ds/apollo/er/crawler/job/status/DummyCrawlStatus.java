/*
 * Holds a tenant crawl status with only a tenant and a creation time. The start and end times and
 * every record and failure count are fixed at zero, and the execution error is always null; the
 * subclasses reuse this and add their own accept.
 */
package com.ds.apollo.er.crawler.job.status;

import com.ds.apollo.er.crawler.util.Strings;

import javax.annotation.Nonnull;

/**
 * Immutable implementation to represent a crawl status.
 * 
 */
public class DummyCrawlStatus implements ICrawlStatus {

	/* The tenant */
	@Nonnull
	private final String tenant;
	
	/* Set when the tenant crawl is created. */
	private final long crawlCreationTimeInEpochMilli;

	/**
	 * The tenant goes through Strings.requireNotNullOrEmpty before it is stored; the creation time
	 * is kept as given, with no range check.
	 */
	public DummyCrawlStatus(String tenant, long crawlCreationTimeInEpochMilli) {
		super();
		this.tenant = Strings.requireNotNullOrEmpty(tenant, "tenant");
		this.crawlCreationTimeInEpochMilli=crawlCreationTimeInEpochMilli;
	}
		
	@Override
	public <P, R> R accept(ICrawlStatusVisitor<P, R> visitor, P parameter) {			
		return visitor.visit(this, parameter);
	}
	
	@Override
	public final long getCrawlCreationTimeInEpochMilli() {
		return crawlCreationTimeInEpochMilli;
	}

	/**
	 * This zero is fixed: there is no setter, so the end time never changes after construction.
	 */
	@Override
	public final long getCrawlEndTimeInEpochMilli() {
		return 0;
	}

	@Override
	public final long getCrawlStartTimeInEpochMilli() {
		return 0;
	}

	@Override
	public final int getNbLoadedDependentRecords() {
		return 0;
	}

	@Override
	public final int getNbLoadedRecords() {
		return 0;
	}

	@Override
	public final int getNbLoadFailures() {
		return 0;
	}

	@Override
	public final String getTenant() {
		return tenant;
	}
	
	/**
	 * Unlike the getters above, this is not final, so a subclass may override it.
	 */
	@Override
	public Throwable getExecutionError() {
		return null;
	}
	
	/**
	 * Builds the text from the getters, so it prints the fixed zeros; it uses the same
	 * "CrawlStatus [" prefix as CrawlStatus and leaves out the execution error.
	 */
	@Override
	public String toString() {
		return "CrawlStatus [tenant=" + tenant + ", crawlCreationTimeInEpochMilli="
				+ getCrawlCreationTimeInEpochMilli()+ ", crawlStartTimeInEpochMilli=" + getCrawlStartTimeInEpochMilli()
				+ ", crawlEndTimeInEpochMilli=" + getCrawlEndTimeInEpochMilli() + ", nbLoadedRecords="
				+ getNbLoadedRecords() + ", nbLoadedDependentRecords=" + getNbLoadedDependentRecords() + ", nbLoadFailures="
				+ getNbLoadFailures() + "]";
	}
}
