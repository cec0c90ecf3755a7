/*
 * Maps a partition value to a record id, a physical id and a flag for invalid ownership vectors.
 */
package com.ds.apollo.er.crawler.db;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public interface IPartitionValueToIdentifierTransformer<ValueType> {
	String transformPartitionValueToRecordId(ValueType value);
	String transformPartitionValueToRecordPhysicalId(ValueType value);
	boolean transformPartitionValueToHasInvalidOwnershipVectors(ValueType value);
}
