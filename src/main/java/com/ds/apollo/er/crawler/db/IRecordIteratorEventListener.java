/*
 * Receives callbacks for loaded record batches, their dependent records and data loading failures,
 * with the tenant, record kind and descriptions of the records involved.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.List;

public interface IRecordIteratorEventListener {
	void onRecordDataLoaded(String tenant, List<Record> loadedRecords);
	void onDependentRecordsLoaded(String tenant, List<Record> loadedDependentRecords);
	void onRecordDataLoadingFailure(String tenant, RecordKind recordsKind, List<RecordDescription> recordsDesc, Throwable loadingFailure);
	void onRecordDataLoadingFailure(String tenant, RecordKind recordsKind, RecordDescription recordDesc, Throwable loadingFailure);
}
