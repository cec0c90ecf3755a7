/*
 * A status for incremental crawls with fixed values: the inherited zeros and null error, plus zero
 * for all three transaction counts.
 */
package com.ds.apollo.er.crawler.job.status;

/**
 * Immutable implementation to represent a crawl status.
 * 
 */
public class DummyIncrementalCrawlStatus extends DummyCrawlStatus implements IIncrementalCrawlStatus {

	public DummyIncrementalCrawlStatus(String tenant, long crawlCreationTimeInEpochMilli) {
		super(tenant, crawlCreationTimeInEpochMilli);
	}
	
	/**
	 * Java picks the visit overload from the static type of this, so redeclaring accept here gives
	 * the visitor the incremental type.
	 */
	@Override
	public <P, R> R accept(ICrawlStatusVisitor<P, R> visitor, P parameter) {			
		return visitor.visit(this, parameter);
	}
	
	@Override
	public int getNbEventsBeingProcessedTransaction() {
		return 0;
	}
	
	@Override
	public int getNbProcessedTransactions() {
		return 0;
	}
	
	@Override
	public int getNbTransactions() {
		return 0;
	}
}
