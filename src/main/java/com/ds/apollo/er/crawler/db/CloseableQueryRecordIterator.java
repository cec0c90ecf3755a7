/*
 * Iterates the records of a query while a background thread loads them. The constructor starts an
 * AsyncTaskExecutor running ProduceRecordsPromisesFromQueryTask, which fills a RecordsPromiseQueue
 * with record promises. hasNext and next take one promise at a time through loadNextRecords, block
 * on its result and hand its batch out record by record. Listener events fire on the iterating
 * thread, not the producer thread. The queue's poison promise ends iteration, and close terminates
 * the producer thread, which has been running since construction.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.query.QueryContext;
import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseContextsProvider;
import com.ds.apollo.er.crawler.util.AsyncTaskExecutor;
import com.google.common.base.Throwables;
import com.google.common.collect.Streams;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

import org.slf4j.Logger;

@NotThreadSafe
public class CloseableQueryRecordIterator implements Iterator<Record>, Closeable {
	private static final String PROMISE_PRODUCER_THREAD_NAME = "RecordsPromiseProducer";

	/*
	 * --------------------------------------------------------------------------------------------
	 * Instance fields.
	 * --------------------------------------------------------------------------------------------
	 */
	@Nonnull
	private final CopyOnWriteArraySet<IRecordIteratorEventListener> eventListeners = new CopyOnWriteArraySet<>();
	@Nonnull
	private final Logger logger;
	@Nonnull
	private final String tenant;
	@Nonnull
	private final RecordsPromiseQueue promisesQueue;
	@Nonnull
	private final RecordDataLoaderService dataLoaderSvc;
	@Nonnull
	private final AsyncTaskExecutor promisesProducerExecutor;
	/**
	 * Index of the next unread record in resultRecords; reset to 0 whenever a new batch is loaded.
	 */
	private int currentPosition;
	/**
	 * Set once the poison promise has been taken; from then on hasNext returns false without
	 * touching the queue.
	 */
	private boolean done = false;
	/**
	 * Current batch; null before the first load and after the poison promise.
	 */
	private List<Record> resultRecords;

	/*
	 * --------------------------------------------------------------------------------------------
	 * Constructors.
	 * --------------------------------------------------------------------------------------------
	 */
	public CloseableQueryRecordIterator(Logger logger, String originatorId, ITenantDatabaseContextsProvider dbContextsSvc,
			String tenant, RecordDataLoaderService dataLoaderSvc, QueryContext queryCtx) {
		this.logger = Objects.requireNonNull(logger, "logger");
		this.tenant = Objects.requireNonNull(tenant, "tenant");
		// Queue sized from twice the processor count, so how far the producer can run ahead
		// depends on the host.
		this.promisesQueue = new RecordsPromiseQueue(Runtime.getRuntime().availableProcessors() * 2);
		this.dataLoaderSvc = Objects.requireNonNull(dataLoaderSvc, "dataLoaderSvc");
		this.promisesProducerExecutor = new AsyncTaskExecutor(logger, new ProduceRecordsPromisesFromQueryTask(logger,
				originatorId, queryCtx, dbContextsSvc, dataLoaderSvc, this.promisesQueue), PROMISE_PRODUCER_THREAD_NAME);
		// Loading starts here, before any hasNext call; listeners registered before the first
		// hasNext or next still see every event, because events are fired while consuming.
		this.promisesProducerExecutor.execute();
	}

	/*
	 * --------------------------------------------------------------------------------------------
	 * Lifecycle implementation methods.
	 * --------------------------------------------------------------------------------------------
	 */
	@Override
	public void close() throws IOException {
		this.promisesProducerExecutor.terminate();
	}

	/*
	 * --------------------------------------------------------------------------------------------
	 * Iterator implementation methods.
	 * --------------------------------------------------------------------------------------------
	 */
	@Override
	public boolean hasNext() {
		if (this.done) {
			return false;
		}
		// Unread records remain in the current batch, so no queue access is needed.
		if (this.resultRecords != null && this.currentPosition < this.resultRecords.size()) {
			return true;
		} else {
			// Blocks until a promise yields a non-empty batch or the poison arrives;
			// loadNextRecords never returns an empty list, so true here guarantees next has a
			// record.
			this.resultRecords = loadNextRecords();
			this.currentPosition = 0;
			// Null comes only from the poison promise, and it ends iteration for good.
			if (this.resultRecords == null) {
				this.done = true;
				return false;
			}
			return true;
		}
	}

	@Override
	public Record next() {
		Record nextRecord = null;
		// next may be called without hasNext; it then takes the same loading path itself.
		if (this.resultRecords != null && this.currentPosition < this.resultRecords.size()) {
			nextRecord = this.resultRecords.get(this.currentPosition++);
		} else if (!this.done) {
			this.resultRecords = loadNextRecords();
			this.currentPosition = 0;
			if (this.resultRecords == null) {
				this.done = true;
			} else {
				nextRecord = this.resultRecords.get(this.currentPosition++);
			}
		}
		// Reached after iteration has ended, including the call that consumed the poison promise.
		if (nextRecord == null) {
			throw new NoSuchElementException();
		}
		return nextRecord;
	}

	/*
	 * --------------------------------------------------------------------------------------------
	 * Service methods.
	 * --------------------------------------------------------------------------------------------
	 */
	public boolean registerEventListener(IRecordIteratorEventListener eventListener) {
		// Backed by a CopyOnWriteArraySet: adding a listener already present returns false, and
		// listeners can change while events are being dispatched.
		return this.eventListeners.add(eventListener);
	}

	public boolean unregisterEventListener(IRecordIteratorEventListener eventListener) {
		return this.eventListeners.remove(eventListener);
	}

	/*
	 * --------------------------------------------------------------------------------------------
	 * Private logic methods.
	 * --------------------------------------------------------------------------------------------
	 */
	private final List<Record> loadNextRecords() {
		// Loops past promises that failed as a whole or loaded no records; any other outcome
		// returns a batch, and the poison promise null.
		try {
			while (true) {
				// Blocks until the producer supplies a promise.
				IRecordsPromise promise = this.promisesQueue.take();
				if (this.promisesQueue.isPoison(promise)) {
					return null;
				}
				final IRecordsPromise.Result result;
				try {
					result = promise.getResult();
					// Failures listed in a successful Result are per-record; the records that did
					// load are still returned below.
					for (Throwable loadingFailure : result.getLoadingFailures()) {
						if (loadingFailure instanceof Error) {
							// An Error is rethrown and propagates out of hasNext or next rather
							// than being reported to listeners.
							throw (Error) loadingFailure;
						}
						final List<RecordDescription> recordDesc;
						final RecordKind recordsKind;
						// A RecordDataLoaderException names the kind and descriptions of the
						// records that failed; any other failure is reported against all records
						// the promise covered.
						if (loadingFailure instanceof RecordDataLoaderException) {
							this.logger.warn(loadingFailure.getMessage());
							RecordDataLoaderException loadingException = (RecordDataLoaderException) loadingFailure;
							recordsKind = loadingException.getRecordDescriptionsKind();
							recordDesc = loadingException.getRecordDescriptions();
						} else {
							this.logger.error("An error happened while loading data: '"+loadingFailure.getMessage()+"'",loadingFailure);
							recordDesc = promise.getPromisedRecords();
							recordsKind = promise.getPromisedRecordsKind();
						}
						for (IRecordIteratorEventListener eventListener : this.eventListeners) {
							eventListener.onRecordDataLoadingFailure(promise.getTenant(), recordsKind, recordDesc,
									loadingFailure);
						}
					}
				} catch (ExecutionException loadingException) {
					// The whole promise failed: listeners get the root cause with every promised
					// record, and the loop moves on to the next promise.
					Throwable rootCause = Throwables.getRootCause(loadingException);
					for (IRecordIteratorEventListener eventListener : this.eventListeners) {
						eventListener.onRecordDataLoadingFailure(promise.getTenant(), promise.getPromisedRecordsKind(),
								promise.getPromisedRecords(), rootCause);
					}
					RecordsPromiseHelper.logPromiseProcessingExceptionAsWarning(this.logger, promise, rootCause);
					continue;
				}
				List<Record> loadedRecords = result.getLoadedRecords();
				// An empty batch is skipped; the later promises in the queue are still read.
				if (!loadedRecords.isEmpty()) {
					for (IRecordIteratorEventListener eventListener : this.eventListeners) {
						eventListener.onRecordDataLoaded(promise.getTenant(), loadedRecords);
					}
				} else {
					continue;
				}
				List<Record> loadedDependentRecords = result.getLoadedDependentRecords();
				// Without dependent records, the loaded list is handed out as is.
				if (loadedDependentRecords.size() == 0) {
					return loadedRecords;
				}
				for (IRecordIteratorEventListener eventListener : this.eventListeners) {
					eventListener.onDependentRecordsLoaded(promise.getTenant(), loadedDependentRecords);
				}
				// Dependent records follow the loaded records in one new list, so they are
				// iterated after them.
				return Streams.concat(loadedRecords.stream(), loadedDependentRecords.stream()).collect(Collectors.toList());
			}
		} catch (InterruptedException ex) {
			// The interrupt flag is restored, and an unchecked exception is thrown because
			// Iterator methods cannot throw InterruptedException.
			Thread.currentThread().interrupt();
			throw new RuntimeException("interrupted");
		}
	}
}
