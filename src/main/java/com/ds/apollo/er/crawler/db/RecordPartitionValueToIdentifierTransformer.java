/*
 * Splits a partition value of the form id#physicalId#flag into its parts. The record id is the
 * text before the first '#', and the physical id is the text between the first and second '#'. The
 * ownership-vector check only looks at whether the value ends in "#0". The main method prints
 * conversions of sample values, including empty and separator-only inputs, as a manual check of
 * these edge cases.
 */
package com.ds.apollo.er.crawler.db;

public class RecordPartitionValueToIdentifierTransformer implements IPartitionValueToIdentifierTransformer<String> {

	public RecordPartitionValueToIdentifierTransformer() {
	}

	@Override
	public String transformPartitionValueToRecordId(String partitionValue) {
		// With no '#' the whole value is the record id. For example, "myid#myphysicalid" gives
		// "myid", "myid" gives "myid", and "#" gives the empty string.
		int recordIdSeparatorPos = partitionValue.indexOf("#");
		if (recordIdSeparatorPos >= 0) {
			return partitionValue.substring(0, recordIdSeparatorPos);
		}
		return partitionValue;
	}

	@Override
	public String transformPartitionValueToRecordPhysicalId(String partitionValue) {

		int recordIdSeparatorPos = partitionValue.indexOf("#");
		// No separator, or a separator as the last character, means there is no physical id, so
		// "myid", "myid#", "#" and "" all give null.
		if ((recordIdSeparatorPos < 0) || (recordIdSeparatorPos + 1 >= partitionValue.length())) {
			return null;
		}

		String ret = partitionValue.substring(recordIdSeparatorPos + 1);
		// A further '#' ends the physical id, so "myid#myphysicalid#0" and "myid#myphysicalid#"
		// both give "myphysicalid".
		recordIdSeparatorPos = ret.indexOf("#");
		if (recordIdSeparatorPos >= 0) {
			ret = ret.substring(0, recordIdSeparatorPos);
		}

		return ret;
	}

	@Override
	public boolean transformPartitionValueToHasInvalidOwnershipVectors(String partitionValue) {

		// Only a literal "#0" suffix reports valid vectors. "...#1", a bare trailing "#" and a
		// value with no flag part all report invalid ones.
		if (partitionValue.endsWith("#0")) {
			return false;
		}
		return true;
	}
	
	public static final void main(String[] pArgs) {
		try {
			RecordPartitionValueToIdentifierTransformer transformer = new RecordPartitionValueToIdentifierTransformer();

			System.out.println(transformer.transformPartitionValueToRecordId(""));
			
			System.out.println(transformer.transformPartitionValueToRecordId("#"));
			
			System.out.println(transformer.transformPartitionValueToRecordId("myid"));
			
			System.out.println(transformer.transformPartitionValueToRecordId("myid#"));
			
			System.out.println(transformer.transformPartitionValueToRecordId("myid#myphysicalid"));
			
			System.out.println(transformer.transformPartitionValueToRecordPhysicalId("#myphysicalid"));
			
			System.out.println(transformer.transformPartitionValueToRecordPhysicalId("myid"));
			
			System.out.println(transformer.transformPartitionValueToRecordPhysicalId("myid#"));

			System.out.println(transformer.transformPartitionValueToRecordPhysicalId("myid#myphysicalid"));
			
			System.out.println("'" + transformer.transformPartitionValueToRecordPhysicalId("#") + "'");

			System.out.println("'" + transformer.transformPartitionValueToRecordPhysicalId("") + "'");
			
			System.out.println(transformer.transformPartitionValueToRecordPhysicalId("myid#myphysicalid#0"));
			
			System.out.println(transformer.transformPartitionValueToRecordPhysicalId("myid#myphysicalid#"));
			
			System.out.println(transformer.transformPartitionValueToHasInvalidOwnershipVectors("myid#myphysicalid#"));
			
			System.out.println(transformer.transformPartitionValueToHasInvalidOwnershipVectors("myid#myphysicalid#1"));
			
			System.out.println(transformer.transformPartitionValueToHasInvalidOwnershipVectors("myid#myphysicalid#0"));
			
			System.out.println(transformer.transformPartitionValueToHasInvalidOwnershipVectors("myid#myphysicalid"));
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
