/*
 * Turns crawl events into counters on one maintenance crawl status. Record loads, dependent-record
 * loads and load failures are added only when the event's tenant equals the status's tenant, so
 * events for any other tenant leave the counters unchanged. Indexing-order events are ignored.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.bus.IIndexingOrder;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.job.status.MutableMaintenanceCrawlStatus;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Listener which updates attributes of {@link MutableMaintenanceCrawlStatus}.
 */
public class MaintenanceCrawlEventListener implements ICrawlEventListener {
    /**
     * The status whose counters are changed; its tenant is the filter applied to every event.
     */
    @Nonnull
    private final MutableMaintenanceCrawlStatus crawlStatus;

    /**
     * Constructor.
     *
     * @param crawlStatus
     *            Current maintenance crawl status to update
     */
    public MaintenanceCrawlEventListener(MutableMaintenanceCrawlStatus crawlStatus) {
        // Rejects a null status at construction, because every handler reads its tenant.
        this.crawlStatus = Objects.requireNonNull(crawlStatus, "crawlStatus");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onIndexingOrderSent(IIndexingOrder order, int chunkCount) {
        // nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onIndexingOrderChunkSendFailure(IIndexingOrder order, int chunkId, int chunkCount, Exception e) {
        // nothing to do
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRecordDataLoaded(String tenant, List<Record> records) {
        // The event's tenant is the receiver of equals(), so a null tenant throws a
        // NullPointerException instead of being ignored.
        if (tenant.equals(this.crawlStatus.getTenant())) {
            this.crawlStatus.addNbLoadedRecordsAndGet(records.size());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDependentRecordsLoaded(String tenant, List<Record> records) {
        if (tenant.equals(this.crawlStatus.getTenant())) {
            // Dependent records go into their own counter, separate from directly loaded records.
            this.crawlStatus.addNbLoadedDependentRecordsAndGet(records.size());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRecordDataLoadingFailure(String tenant, RecordKind recordKind, List<RecordDescription> chunk, Throwable error) {
        if (tenant.equals(this.crawlStatus.getTenant())) {
            // A failed chunk adds its full size; for example, a chunk of 25 record descriptions
            // adds 25 failures.
            this.crawlStatus.addNbLoadFailureAndGet(chunk.size());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onRecordDataLoadingFailure(String tenant, RecordKind recordKind, RecordDescription aRecord, Throwable error) {
        if (tenant.equals(this.crawlStatus.getTenant())) {
            // A single record that failed adds exactly one failure.
            this.crawlStatus.addNbLoadFailureAndGet(1);
        }
    }
}
