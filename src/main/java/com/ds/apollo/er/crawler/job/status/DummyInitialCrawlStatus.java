/*
 * A status for initial crawls with fixed values: it inherits the zero counts and null error, and
 * reports zero for every partition count.
 */
package com.ds.apollo.er.crawler.job.status;

public class DummyInitialCrawlStatus extends DummyCrawlStatus implements IInitialCrawlStatus {

	public DummyInitialCrawlStatus(String tenant, long crawlCreationTimeInEpochMilli) {
		super(tenant, crawlCreationTimeInEpochMilli);
	}
	
	/**
	 * Redeclared so that the visitor's overload is chosen for this class rather than
	 * DummyCrawlStatus.
	 */
	@Override
	public <P, R> R accept(ICrawlStatusVisitor<P, R> visitor, P parameter) {			
		return visitor.visit(this, parameter);
	}
	
	@Override
	public int getNbLoadedDependentRecordsBeingProcessedPartition() {
		return 0;
	}
	
	@Override
	public int getNbLoadedRecordsBeingProcessedPartition() {
		return 0;
	}

	@Override
	public int getNbLoadFailureBeingProcessedPartition() {
		return 0;
	}	
	
	/**
	 * With zero partitions, the per-partition counts below are also zero.
	 */
	@Override
	public int getNbPartitions() {
		return 0;
	}
	
	@Override
	public int getNbProcessedPartitions() {
		return 0;
	}

	@Override
	public int getNbProcessedRecordsBeingProcessedPartition() {
		return 0;
	}
	
	@Override
	public int getNbRecordsBeingProcessedPartition() {
		return 0;
	}
}
