package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.bus.IIndexingOrder;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.IDataSetPartitionRecordIteratorEventListener;
import com.ds.apollo.er.crawler.job.status.MutableInitialCrawlStatus;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * This event listener handles crawl job status update.
 */
public class InitialCrawlEventListener implements ICrawlEventListener, IDataSetPartitionRecordIteratorEventListener {

  /**
   * Only a null check guards this; every event for the matching tenant adds its count to this
   * shared status object.
   */
  @Nonnull
  private final MutableInitialCrawlStatus crawlStatus;

  public InitialCrawlEventListener(MutableInitialCrawlStatus crawlStatus) {
    this.crawlStatus = Objects.requireNonNull(crawlStatus, "crawlStatus");
  }

  /**
   * Unlike the other callbacks, this one has no tenant argument, so every processed partition is
   * counted whatever its tenant.
   */
  @Override
  public void onPartitionRecordsProcessed(List<RecordDescription> recordDescriptions) {
    // if there are no processed records, then skip the rest of the function
    if(recordDescriptions == null) {
      // A null list is skipped, but an empty list still reaches the status with a count of zero.
      return;
    }

    // update number of processed records
    crawlStatus.addNbProcessedRecordsBeingProcessedPartitionAndGet(recordDescriptions.size());
  }

  @Override
  public void onRecordDataLoaded(String tenant, List<Record> list) {
    // if the tenant is not the good one then skip the rest of the function
    if(!tenant.equals(crawlStatus.getTenant())) {
      // The tenant argument must not be null, since equals is called on it; a null tenant in the
      // status just never matches.
      return;
    }

    // update number of loaded records
    crawlStatus.addNbLoadedRecordsBeingProcessedPartitionAndGet(list.size());
  }

  @Override
  public void onRecordDataLoadingFailure(String tenant, RecordKind recordKind, List<RecordDescription> list, Throwable throwable) {
    // if the tenant is not the good one then skip the rest of the function
    if(!tenant.equals(crawlStatus.getTenant())) {
      return;
    }

    // update number of failed record loads
    crawlStatus.addNbLoadFailureBeingProcessedPartitionAndGet(list.size());
  }

  /**
   * A single failed record counts as one, the same as a list of size one in the overload above.
   */
  @Override
  public void onRecordDataLoadingFailure(String tenant, RecordKind recordKind, RecordDescription recordDescription, Throwable throwable) {
    // if the tenant is not the good one then skip the rest of the function
    if(!tenant.equals(crawlStatus.getTenant())) {
      return;
    }

    // update number of failed record loads
    crawlStatus.addNbLoadFailureBeingProcessedPartitionAndGet(1);
  }

  @Override
  public void onDependentRecordsLoaded(String tenant, List<Record> list) {
    // if the tenant is not the good one then skip the rest of the function
    if(!tenant.equals(crawlStatus.getTenant())) {
      return;
    }

    // update number of loaded dependent records
    crawlStatus.addNbLoadedDependentRecordsBeingProcessedPartitionAndGet(list.size());
  }

  /**
   * Indexing outcomes don't change these counters, so both indexing callbacks are left empty.
   */
  @Override
  public void onIndexingOrderSent(IIndexingOrder indexingOrder, int chunkCount) { }

  @Override
  public void onIndexingOrderChunkSendFailure(IIndexingOrder indexingOrder, int chunkId, int chunkCount, Exception e) { }

}
