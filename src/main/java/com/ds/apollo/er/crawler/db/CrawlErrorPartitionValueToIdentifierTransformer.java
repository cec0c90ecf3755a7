package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.dset.CrawlError;

/**
 * Gives the identifiers of the record of an ERROR partition value. A crawl error keeps no ownership-vector flag,
 * so its vectors count as invalid (as for a String value with no flag).
 */
public class CrawlErrorPartitionValueToIdentifierTransformer implements IPartitionValueToIdentifierTransformer<CrawlError> {

	public CrawlErrorPartitionValueToIdentifierTransformer() {
	}

	@Override
	public String transformPartitionValueToRecordId(CrawlError partitionValue) {
		return partitionValue.getRecordId();
	}

	@Override
	public String transformPartitionValueToRecordPhysicalId(CrawlError partitionValue) {
		return partitionValue.getPhysicalId();
	}

	@Override
	public boolean transformPartitionValueToHasInvalidOwnershipVectors(CrawlError partitionValue) {
		// Constant for every error, so every error record's vectors count as invalid.
		return true;
	}
}
