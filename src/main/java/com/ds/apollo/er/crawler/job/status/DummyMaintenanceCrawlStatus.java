/*
 * A maintenance crawl status that adds only its own accept to the fixed zero values.
 */
package com.ds.apollo.er.crawler.job.status;

/**
 * Immutable implementation to represent a crawl status.
 * 
 */
public class DummyMaintenanceCrawlStatus extends DummyCrawlStatus implements IMaintenanceCrawlStatus {

	public DummyMaintenanceCrawlStatus(String tenant, long crawlCreationTimeInEpochMilli) {
		super(tenant, crawlCreationTimeInEpochMilli);
	}
		
	/**
	 * Passes this typed as the maintenance class to the matching visit overload.
	 */
	@Override
	public <P, R> R accept(ICrawlStatusVisitor<P, R> visitor, P parameter) {			
		return visitor.visit(this, parameter);		
	}
}
