/*
 * Turns record-loading events into counter increments on the mutable incremental crawl status of
 * the tenant named in each event. The status is fetched from the provider on every event, so no
 * status object is cached here. Dependent loads, record loads and load failures each bump their
 * own counter by the number of records involved. The two indexing-order callbacks have empty
 * bodies, so send successes and chunk failures leave the counters unchanged.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.bus.IIndexingOrder;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.job.status.ICrawlStatusProvider;
import com.ds.apollo.er.crawler.job.status.MutableIncrementalCrawlStatus;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

public class IncrementalCrawlEventListener implements ICrawlEventListener {

  /**
   * Supplies the per-tenant status that each event updates; the same provider serves every tenant.
   */
  @Nonnull
  private final ICrawlStatusProvider<MutableIncrementalCrawlStatus> statusProvider;

  public IncrementalCrawlEventListener(ICrawlStatusProvider<MutableIncrementalCrawlStatus> statusProvider) {
    this.statusProvider = Objects.requireNonNull(statusProvider, "statusProvider");
  }

  /**
   * @see com.ds.apollo.er.crawler.db.IRecordIteratorEventListener#onDependentRecordsLoaded(java.lang.String, java.util.List)
   */
  @Override
  public void onDependentRecordsLoaded(String tenant, List<Record> loadedRecords) {
    // A batch of three dependent records adds 3 to the dependent-record count; an empty list adds
    // 0.
    this.statusProvider.getCrawlStatus(tenant).addNbLoadedDependentRecordsAndGet(loadedRecords.size());
  }

  /**
   * @see com.ds.apollo.er.crawler.endpoint.ICrawlEndPointEventListener#onIndexingOrderChunkSendFailure(com.ds.apollo.er.crawler.bus.IIndexingOrder,
   *      int, int, java.lang.Exception)
   */
  @Override
  public void onIndexingOrderChunkSendFailure(IIndexingOrder indexingOrder, int chunkId, int chunkCount, Exception e) {
  }

  /**
   * @see com.ds.apollo.er.crawler.endpoint.ICrawlEndPointEventListener#onIndexingOrderSent(com.ds.apollo.er.crawler.bus.IIndexingOrder, int)
   */
  @Override
  public void onIndexingOrderSent(IIndexingOrder indexingOrder, int chunkCount) {
  }

  /**
   * @see com.ds.apollo.er.crawler.db.IRecordIteratorEventListener#onRecordDataLoaded(java.lang.String, java.util.List)
   */
  @Override
  public void onRecordDataLoaded(String tenant, List<Record> loadedRecords) {
    // Counts the records in the batch, so 10 loaded records add 10 to the loaded-record total.
    this.statusProvider.getCrawlStatus(tenant).addNbLoadedRecordsAndGet(loadedRecords.size());
  }

  /**
   * @see com.ds.apollo.er.crawler.db.IRecordIteratorEventListener#onRecordDataLoadingFailure(java.lang.String,
   *      com.ds.apollo.er.crawler.data.RecordKind, java.util.List, java.lang.Throwable)
   */
  @Override
  public void onRecordDataLoadingFailure(String tenant, RecordKind recordKind, List<RecordDescription> notLoadedRecordDescriptions, Throwable t) {
    // The batch variant counts every description that failed to load, so a list of five adds 5 to
    // the failure count.
    this.statusProvider.getCrawlStatus(tenant).addNbLoadFailureAndGet(notLoadedRecordDescriptions.size());
  }

  /**
   * @see com.ds.apollo.er.crawler.db.IRecordIteratorEventListener#onRecordDataLoadingFailure(java.lang.String,
   *      com.ds.apollo.er.crawler.data.RecordKind, com.ds.apollo.er.crawler.data.RecordDescription, java.lang.Throwable)
   */
  @Override
  public void onRecordDataLoadingFailure(String tenant, RecordKind recordKind, RecordDescription notLoadedRecordDescription, Throwable t) {
    // The single-record variant always adds exactly one failure.
    this.statusProvider.getCrawlStatus(tenant).addNbLoadFailureAndGet(1);
  }

}
