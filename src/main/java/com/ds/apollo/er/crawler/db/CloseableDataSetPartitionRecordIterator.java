/*
 * Streams the records of one data-set partition by turning its entries into batched loads on a
 * RecordDataLoaderService and draining their completed results from a bounded queue. On first use,
 * createRecordsPromises splits each package#type key, maps the values through the transformer into
 * RecordDescriptions, and submits one load per batch; each load's callback queues the finished
 * promise. loadNextRecords then takes results one at a time until as many have been taken as were
 * submitted. It notifies listeners of processed, failed, loaded and dependent records, and returns
 * each non-empty batch, which hasNext and next walk by position.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dset.Partition;
import com.ds.apollo.er.crawler.util.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Streams;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.SortedSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

import org.slf4j.Logger;

@NotThreadSafe
public class CloseableDataSetPartitionRecordIterator<PartitionValueType>
		implements Iterator<Record>, Closeable {

	/**
	 * Copy-on-write, so listeners can be added or removed while loadNextRecords iterates them;
	 * adding one already present returns false.
	 */
	@Nonnull
	private final CopyOnWriteArraySet<IDataSetPartitionRecordIteratorEventListener> eventListeners = new CopyOnWriteArraySet<>();

	@Nonnull
	private final Logger logger;
	@Nonnull
	private final String originatorId;
	@Nonnull
	private final String tenant;
	@Nonnull
	private final BlockingQueue<IRecordsPromise> completedPromisesQueue;
	@Nonnull
	private final RecordDataLoaderService dataLoaderSvc;
	@Nonnull
	private final Partition<PartitionValueType> partition;
	/**
	 * At least the processor count: asking for 4 with 8 processors gives batches of 8.
	 */
	private final int recordsPromiseSize;
	@Nonnull
	private final IPartitionValueToIdentifierTransformer<PartitionValueType> partitionValueToRecordIdTransformer;
	/**
	 * Integer.MIN_VALUE marks that no loads have been submitted yet; the first loadNextRecords
	 * call replaces it with the submitted count.
	 */
	private int totalProducedPromises = Integer.MIN_VALUE;
	/**
	 * Counts every taken result, including failed and empty ones, so it can reach
	 * totalProducedPromises.
	 */
	private int totalConsumedPromises = 0;

	private int currentPosition;

	/**
	 * Set once no batch remains; afterwards hasNext returns false and next throws
	 * NoSuchElementException.
	 */
	private boolean done = false;

	private List<Record> resultRecords;

	@Nonnull
	private final Object closeLock = new Object();

	private volatile boolean closed = false;

	public CloseableDataSetPartitionRecordIterator(Logger logger, String originatorId,
			String tenant, Partition<PartitionValueType> partition,
			IPartitionValueToIdentifierTransformer<PartitionValueType> partitionValueToRecordIdTransformer,
			RecordDataLoaderService dataLoaderSvc, int recordsPromiseSize) {

		this.logger = Objects.requireNonNull(logger, "logger");
		this.originatorId = Strings.requireNotNullOrEmpty(originatorId, "originatorId");
		this.tenant = Objects.requireNonNull(tenant, "tenant");

		this.completedPromisesQueue = new ArrayBlockingQueue<>(
				Runtime.getRuntime().availableProcessors() * 2);
		this.dataLoaderSvc = Objects.requireNonNull(dataLoaderSvc, "dataLoaderSvc");
		this.partition = Objects.requireNonNull(partition, "partition");
		this.partitionValueToRecordIdTransformer = Objects
				.requireNonNull(partitionValueToRecordIdTransformer,
						"partitionValueToRecordIdTransformer");
		this.recordsPromiseSize = Math.max(Runtime.getRuntime().availableProcessors(),
				recordsPromiseSize);
	}

	/**
	 * Only sets the flag. Loads already submitted are not cancelled, waiting callbacks stop
	 * offering and drop their result, and a later loadNextRecords call throws
	 * IllegalStateException.
	 */
	public void close() throws IOException {
		synchronized (this.closeLock) {
			if (this.closed)
				return;
			this.closed = true;
		}
	}

	/**
	 * May block while the next batch loads. Returning true after a reload holds because
	 * loadNextRecords only returns null or a non-empty list.
	 */
	public boolean hasNext() {

		if (this.done) {
			return false;
		}
		if ((this.resultRecords != null) && (this.currentPosition < this.resultRecords.size())) {
			return true;
		}

		this.resultRecords = loadNextRecords();
		this.currentPosition = 0;
		if (this.resultRecords == null) {
			this.done = true;
			return false;
		}
		return true;
	}

	/**
	 * Works without a prior hasNext call by loading the next batch itself; after the last record
	 * it throws NoSuchElementException.
	 */
	public Record next() {

		Record record = null;
		if ((this.resultRecords != null) && (this.currentPosition < this.resultRecords.size())) {
			record = this.resultRecords.get(this.currentPosition++);
		} else if (!this.done) {
			this.resultRecords = loadNextRecords();
			this.currentPosition = 0;
			if (this.resultRecords == null) {
				this.done = true;
			} else {
				record = this.resultRecords.get(this.currentPosition++);
			}
		}
		if (record == null) {
			throw new NoSuchElementException();
		}
		return record;
	}

	public boolean registerEventListener(IDataSetPartitionRecordIteratorEventListener listener) {
		return this.eventListeners.add(listener);
	}

	public boolean unregisterEventListener(IDataSetPartitionRecordIteratorEventListener listener) {
		return this.eventListeners.remove(listener);
	}

	/**
	 * Submits one load per batch for each package#type entry and returns how many were submitted.
	 * The counter rises only after loadRecordsData returns, so an entry that fails midway still
	 * counts exactly the loads it queued. Other exceptions are logged and that entry is skipped,
	 * while an interrupt aborts everything.
	 */
	private int createRecordsPromises() {

		int loadTaskCount = 0;

		for (Map.Entry<String, SortedSet<PartitionValueType>> entry : this.partition.getData()
				.entrySet()) {
			try {
				// Splits at the first '#': "pkg#Part" gives package "pkg" and type "Part". A key
				// without '#' gives -1, and the substring call throws, which the catch below logs.
				int idx = entry.getKey().indexOf("#");
				String packageName = entry.getKey().substring(0, idx);
				String type = entry.getKey().substring(idx + 1);
				RecordKind recordKind = RecordKind.fromPackageAndType(packageName, type);

				List<RecordDescription> descriptions = entry.getValue()
						.stream()
						.map(valuePartition -> {
							return new RecordDescription(
									this.partitionValueToRecordIdTransformer
											.transformPartitionValueToRecordId(valuePartition),
									type,
									this.partitionValueToRecordIdTransformer
											.transformPartitionValueToRecordPhysicalId(valuePartition),
									this.partitionValueToRecordIdTransformer
											.transformPartitionValueToHasInvalidOwnershipVectors(
													valuePartition));
						}).collect(Collectors.toList());

				// Each batch holds at most recordsPromiseSize descriptions: 20 descriptions with
				// size 8 give 8, 8 and 4.
				for (List<RecordDescription> partitionedDescriptions : Lists
						.partition(descriptions, this.recordsPromiseSize)) {

					this.dataLoaderSvc.loadRecordsData(this.originatorId, recordKind, this.tenant,
							partitionedDescriptions, true, e -> {
								try {
									// Retries the one-second offer until it succeeds or the
									// iterator closes; once closed, the loop exits and this result
									// is dropped.
									while ((!this.closed) && (!this.completedPromisesQueue
											.offer(e, 1L, TimeUnit.SECONDS))) {
									}
								} catch (InterruptedException ex) {
									Thread.currentThread().interrupt();
									throw new RuntimeException("interrupted");
								}
							});

					loadTaskCount++;
				}
			} catch (InterruptedException e1) {
				Thread.currentThread().interrupt();
				throw new RuntimeException("interrupted", e1);
			} catch (Exception e) {
				this.logger.error(e.getMessage(), e);
			}
		}
		return loadTaskCount;
	}

	/**
	 * Returns the next non-empty batch, or null when every queued result has been consumed. A
	 * result that loads no records is skipped like a failed one.
	 */
	private final List<Record> loadNextRecords() {

		while (!this.closed) {
			try {
				// Loads are submitted lazily, on the first hasNext or next call.
				if (this.totalProducedPromises == Integer.MIN_VALUE) {
					this.totalProducedPromises = createRecordsPromises();
				}
				// With zero submitted loads this returns null at once; otherwise it does so only
				// after every submitted result has been taken.
				if (this.totalConsumedPromises == this.totalProducedPromises) {
					return null;
				}

				// Blocks until a callback has queued a result; results are taken in the order the
				// callbacks offered them.
				IRecordsPromise completedPromise = this.completedPromisesQueue.take();
				this.totalConsumedPromises += 1;
				for (IDataSetPartitionRecordIteratorEventListener eventListener : this.eventListeners) {
					eventListener.onPartitionRecordsProcessed(
							completedPromise.getPromisedRecords());
				}
				IRecordsPromise.Result completedPromiseResult;
				try {

					completedPromiseResult = completedPromise.getResult();

					for (Throwable loadingFailure : completedPromiseResult
							.getLoadingFailures()) {

						// Errors are rethrown and escape the iterator. Other failures are reported
						// to listeners, and whatever did load is still returned below.
						if ((loadingFailure instanceof Error)) {
							throw ((Error) loadingFailure);
						}
						List<RecordDescription> failedRecordDescriptions;

						RecordKind failedRecordsKind;

						// A RecordDataLoaderException names its own kind and descriptions; any
						// other failure is charged to the whole promised batch.
						if ((loadingFailure instanceof RecordDataLoaderException)) {
							this.logger.warn(loadingFailure.getMessage());


							RecordDataLoaderException recordDataLoaderException = (RecordDataLoaderException) loadingFailure;
							failedRecordsKind = recordDataLoaderException.getRecordDescriptionsKind();
							failedRecordDescriptions = recordDataLoaderException
									.getRecordDescriptions();
						} else {
							this.logger.error("An error happened while loading data: '"
									+ loadingFailure.getMessage() + "'", loadingFailure);
							failedRecordDescriptions = completedPromise.getPromisedRecords();
							failedRecordsKind = completedPromise.getPromisedRecordsKind();
						}

						for (IRecordIteratorEventListener eventListener : this.eventListeners) {
							eventListener.onRecordDataLoadingFailure(
									completedPromise.getTenant(), failedRecordsKind,
									failedRecordDescriptions, loadingFailure);
						}

					}

				} catch (ExecutionException unmanagedException) {

					// When getResult itself fails, the whole batch is reported with the root cause
					// and the loop moves on to the next result.
					Throwable unmanagedExceptionCause = Throwables
							.getRootCause(unmanagedException);

					for (IRecordIteratorEventListener eventListener : this.eventListeners) {
						eventListener.onRecordDataLoadingFailure(completedPromise.getTenant(),
								completedPromise.getPromisedRecordsKind(),
								completedPromise.getPromisedRecords(), unmanagedExceptionCause);
					}

					RecordsPromiseHelper.logPromiseProcessingExceptionAsWarning(this.logger,
							completedPromise, unmanagedExceptionCause);

					continue;
				}

				List<Record> loadedRecords = completedPromiseResult.getLoadedRecords();
				// An empty result is skipped, so callers never receive an empty batch.
				if (loadedRecords.isEmpty()) {
					continue;
				}

				for (IRecordIteratorEventListener eventListener : this.eventListeners) {
					eventListener.onRecordDataLoaded(completedPromise.getTenant(),
							loadedRecords);
				}

				List<Record> loadedDependentRecords = completedPromiseResult
						.getLoadedDependentRecords();
				if (loadedDependentRecords.size() > 0) {

					for (IRecordIteratorEventListener eventListener : this.eventListeners) {
						eventListener.onDependentRecordsLoaded(
								completedPromise.getTenant(), loadedDependentRecords);
					}

					// Dependent records follow the main records in one list.
					return Streams.concat(loadedRecords.stream(),
							loadedDependentRecords.stream())
							.collect(Collectors.toList());
				}

				return loadedRecords;
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new RuntimeException("interrupted");
			}
		}

		throw new IllegalStateException("closed");
	}
}
