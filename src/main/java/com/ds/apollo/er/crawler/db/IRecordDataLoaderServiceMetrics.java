package com.ds.apollo.er.crawler.db;

import com.codahale.metrics.MetricSet;
import com.codahale.metrics.Snapshot;
import com.ds.apollo.er.crawler.data.RecordKind;

/**
 * Metrics of the record data loader service. The per-kind counts exist for the kinds that are not dependent.
 */
public interface IRecordDataLoaderServiceMetrics {

    /**
     * The same metrics as a Codahale MetricSet, ready to register in a MetricRegistry.
     */
    MetricSet asMetricSet();

    long getLoadedCount();

    long getLoadedCount(RecordKind kind);

    long getLoadingFailureCount();

    long getLoadingFailureCount(RecordKind kind);

    int getLoadRequestsQueueSize();

    Snapshot getLoadRequestsSizesSnapshot();

    Snapshot getLoadRequestsSnapshot();
}
