package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.data.RecordDescription;

import java.util.List;

/**
 * Listener of the records iterated from a data set partition.
 */
public interface IDataSetPartitionRecordIteratorEventListener extends IRecordIteratorEventListener {

    /**
     * A batch of the partition's records was processed (loaded or failed).
     */
    void onPartitionRecordsProcessed(List<RecordDescription> recordsDescriptions);
}
