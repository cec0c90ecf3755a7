package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.CrawlerVariable;
import com.ds.apollo.er.crawler.DataSetHelper;
import com.ds.apollo.er.crawler.bus.DeleteDataModelClassOrder;
import com.ds.apollo.er.crawler.bus.DeleteRecordOrder;
import com.ds.apollo.er.crawler.bus.IIndexingOrder;
import com.ds.apollo.er.crawler.bus.IndexingOrderVisitor;
import com.ds.apollo.er.crawler.bus.NotificationOrder;
import com.ds.apollo.er.crawler.bus.PutDataModelClassOrder;
import com.ds.apollo.er.crawler.bus.PutRecordOrder;
import com.ds.apollo.er.crawler.bus.TransactionOrder;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.IDataSetPartitionRecordIteratorEventListener;
import com.ds.apollo.er.crawler.dset.CrawlDataSet;
import com.ds.apollo.er.crawler.dset.CrawlError;
import com.ds.apollo.er.crawler.dset.IPartitionWriterEventListener;
import com.ds.apollo.er.crawler.dset.PartitionWriter;
import com.ds.apollo.er.crawler.util.StringUtils;
import com.google.common.base.Throwables;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;

/**
 * This class is in charge of creating partitions for initial crawl state dataset.
 */
@ThreadSafe
class InitialCrawlStatePartitionsBuilder implements Closeable, ICrawlEventListener, IPartitionWriterEventListener, IDataSetPartitionRecordIteratorEventListener {

  /**
   * This visitor returns the record of a put record order; other orders are not supported.
   */
  @ThreadSafe
  private static final class IndexingOrderToRecordTransformer implements IndexingOrderVisitor<Void, Record> {
    /**
     * Every order type except put record throws UnsupportedOperationException, so the indexing
     * callbacks below only expect put record orders.
     */
    public IndexingOrderToRecordTransformer() {
    }

    @Override
    public Record visit(DeleteRecordOrder order, Void context) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Record visit(PutRecordOrder order, Void context) {
      return order.getRecord();
    }

    @Override
    public Record visit(TransactionOrder order, Void context) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Record visit(PutDataModelClassOrder order, Void context) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Record visit(DeleteDataModelClassOrder order, Void context) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Record visit(NotificationOrder order, Void context) {
      throw new UnsupportedOperationException();
    }
  };

  /**
   * Dependent kinds are never written to the success or error partitions; only records that are
   * not dependent go into the state.
   */
  private static final boolean isLoadableRecordKind(RecordKind kind) {
    return !kind.isDependent();
  }

  private static final boolean isLoadableRecord(Record record) {
    return isLoadableRecordKind(record.getKind());
  }

  @Nonnull
  private final Logger logger;

  @Nonnull
  private final PartitionWriter<String> successPartitionWriter;

  @Nonnull
  private final PartitionWriter<CrawlError> errorPartitionWriter;

  @Nonnull
  private final IndexingOrderToRecordTransformer indexingOrderToRecordTransformer = new IndexingOrderToRecordTransformer();

  /**
   * Both writers get the same maximum number of values per partition, and this builder listens on
   * both so it can log each partition written.
   */
  public InitialCrawlStatePartitionsBuilder(Logger logger, CrawlDataSet dataSet) throws IOException {
    this.logger = Objects.requireNonNull(logger, "logger");
    // create the partition writer
    this.successPartitionWriter =
        Objects.requireNonNull(dataSet, "dataSet").openSuccessPartitionWriter(CrawlerVariable.IntVariable.DATASET_PARTITION_MAX_VALUES.getValue());
    successPartitionWriter.registerEventListener(this);

    // create the partition writer for errors
    this.errorPartitionWriter = dataSet.openErrorPartitionWriter(CrawlerVariable.IntVariable.DATASET_PARTITION_MAX_VALUES.getValue());
    errorPartitionWriter.registerEventListener(this);
  }

  /**
   * Closes the success and error partition writers and unregisters this listener from them.
   * One must not write on state partitions after having invoked this method.
   */
  @Override
  public void close() throws IOException {
    // Each writer is unregistered only after its close returns, so notifications for partitions
    // flushed during close are still logged; the error writer is closed even if the success
    // writer's close throws.
    try {
      successPartitionWriter.close();
      successPartitionWriter.unregisterEventListener(this);
    } finally {
      errorPartitionWriter.close();
      errorPartitionWriter.unregisterEventListener(this);
    }
  }

  /**
   * A record is written to the success partition only once its order has been sent, so the success
   * set lists what was actually indexed.
   */
  @Override
  public void onIndexingOrderSent(IIndexingOrder indexingOrder, int chunkCount) {
    // get the record associated to the order
    Record record = indexingOrder.accept(indexingOrderToRecordTransformer);
    // if the record found is not loadable then skip this function
    if(!isLoadableRecord(record)) {
      return;
    }

    try {
      successPartitionWriter.write(
          DataSetHelper.createDataSetPartitionEntryStringKey(record), DataSetHelper.createDataSetPartitionEntryStringValue(record)
      );
    } catch (IOException exception) {
      // The listener methods can't throw IOException, so write failures are rethrown unchecked to
      // the caller that fired the event.
      throw new RuntimeException(exception);
    }
  }

  /**
   * A failed chunk send writes the record to the error partition under the same key it would have
   * had on success.
   */
  @Override
  public void onIndexingOrderChunkSendFailure(IIndexingOrder indexingOrder, int chunkId, int chunkCount, Exception exception) {
    // get the record associated to the order
    Record record = indexingOrder.accept(indexingOrderToRecordTransformer);
    // if the record found is not loadable then skip this function
    if(!isLoadableRecord(record)) {
      return;
    }

    try {
      // The CrawlError is built from the record itself plus the send exception.
      CrawlError crawlError = DataSetHelper.createDataSetPartitionEntryCrawlErrorValue(record, exception);
      errorPartitionWriter.write(
          DataSetHelper.createDataSetPartitionEntryStringKey(record),
          crawlError
      );
    } catch (IOException exception2) {
      throw new RuntimeException(exception2);
    }
  }

  /**
   * The dataset name is not used; the log line shows the partition name, its type description, the
   * absolute path and the size in readable units.
   */
  public void onNewPartitionWritten(
      @SuppressWarnings("unused") String partitionedSetName,
      String partitionName,
      String description,
      Path file,
      int writtenValues,
      long fileSize
  ) {
    logger.info(
        "New partition '{}' of type '{}' has been successfully written [path='{}', writtenValues='{}', writtenBytes='{}']",
        partitionName,
        description,
        file.toAbsolutePath().toString(),
        writtenValues,
        StringUtils.bytesToString(fileSize)
    );
  }

  @Override
  public void onRecordDataLoadingFailure(String tenant, RecordKind kind, RecordDescription recordDescription, Throwable exception) {
    // if the record kind is not loadable then skip this function
    if(!isLoadableRecordKind(kind)) {
      return;
    }

    try {
      // No Record exists when loading fails, so the error is built from the description's id and
      // physical id plus the full stack trace text.
      CrawlError crawlError = new CrawlError(
          recordDescription.getId(),
          Throwables.getStackTraceAsString(exception),
          recordDescription.getPhysicalId()
      );
      errorPartitionWriter.write(
          DataSetHelper.createDataSetPartitionEntryStringKey(recordDescription, kind),
          crawlError
      );
    } catch (IOException exception2) {
      throw new RuntimeException(exception2);
    }
  }

  /**
   * The kind is checked once here and again for each entry inside the call; an empty list writes
   * nothing.
   */
  @Override
  public void onRecordDataLoadingFailure(String tenant, RecordKind kind, List<RecordDescription> list, Throwable exception) {
    // if the record kind is not loadable then skip this function
    if(!isLoadableRecordKind(kind)) {
      return;
    }

    // Each description gets its own error entry, all sharing the one exception.
    for(RecordDescription recordDescription : list) {
      onRecordDataLoadingFailure(tenant, kind, recordDescription, exception);
    }
  }

  /**
   * Successful loads leave no trace here; the success partition is only written once the indexing
   * order has been sent.
   */
  @Override
  public void onRecordDataLoaded(String tenant, List<Record> list) {
    // nothing to do here
  }

  @Override
  public void onDependentRecordsLoaded(String tenant, List<Record> list) {
    // nothing to do here
  }

  @Override
  public void onPartitionRecordsProcessed(List<RecordDescription> list) {
    // nothing to do here
  }
}
