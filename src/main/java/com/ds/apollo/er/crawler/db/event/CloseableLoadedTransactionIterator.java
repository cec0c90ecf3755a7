/*
 * Turns an ordered set of transaction details into a blocking stream of fully loaded transactions.
 * The constructor starts a background producer that fills a bounded promise queue. hasNext and
 * next pull one promise at a time through loadNextOrder, which waits for the promised records,
 * loads the connection ends and paths of the loaded business objects and connections as a second
 * round of promises, and merges everything into one LoadedTransaction. A poison entry in the queue
 * ends the iteration, registered listeners hear of every loaded batch and every loading failure,
 * and close terminates the producer.
 */
package com.ds.apollo.er.crawler.db.event;

import static com.ds.apollo.er.crawler.CrawlerVariable.IntVariable.RECORDS_PROMISE_SIZE;
import static com.ds.apollo.er.crawler.data.RecordKind.BUSINESS_OBJECT;
import static com.ds.apollo.er.crawler.data.RecordKind.CONNECTION;
import static com.google.common.base.Throwables.getRootCause;
import static java.util.Objects.requireNonNull;

import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.IRecordIteratorEventListener;
import com.ds.apollo.er.crawler.db.IRecordsPromise;
import com.ds.apollo.er.crawler.db.RecordDataLoaderException;
import com.ds.apollo.er.crawler.db.RecordDataLoaderService;
import com.ds.apollo.er.crawler.db.RecordHelper;
import com.ds.apollo.er.crawler.db.RecordsPromiseHelper;
import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseContextsProvider;
import com.ds.apollo.er.crawler.util.AsyncTaskExecutor;
import com.google.common.collect.Iterables;
import com.google.common.collect.Streams;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.MDC;

/**
 * Single-consumer iterator: done and loadedResult are plain fields, so hasNext and next are meant
 * to be called from one thread while the producer runs on its own.
 */
public class CloseableLoadedTransactionIterator implements Closeable, Iterator<LoadedTransaction> {

	private static final String PROMISE_PRODUCER_THREAD_NAME = "TransactionPromiseProducer";
	/**
	 * Only records of these two kinds get their connection ends and dependent paths looked up
	 * after the first load; any other kind is kept as loaded.
	 */
	private static final EnumSet<RecordKind> RECORD_KINDS_WITH_PATHS = EnumSet.of(BUSINESS_OBJECT, CONNECTION);

	@Nonnull
	private final CopyOnWriteArraySet<IRecordIteratorEventListener> eventListeners = new CopyOnWriteArraySet<>();

	@Nonnull
	private final Logger logger;
	@Nonnull
	private final TransactionPromiseQueue promisesQueue;
	@Nonnull
	private final RecordDataLoaderService recordDataLoaderSvc;
	@Nonnull
	private final AsyncTaskExecutor promisesProducerExecutor;

	/**
	 * Becomes true once the poison promise has been read, after which hasNext stays false and next
	 * throws.
	 */
	private boolean done = false;
	@Nullable
	private LoadedTransaction loadedResult;

	/**
	 * The queue is created before the producer task because the task is handed that same queue,
	 * and queueCapacity is passed to both.
	 */
	public CloseableLoadedTransactionIterator(final Logger logger, final String originatorId, final SortedSet<TransactionDetails> orderedTransDetails,
			final ITenantDatabaseContextsProvider tenantDbCtxProvider, final RecordDataLoaderService recordDataLoaderSvc,
			final int queueCapacity) {
		this.logger = requireNonNull(logger, "logger");
		promisesQueue = new TransactionPromiseQueue(queueCapacity);
		this.recordDataLoaderSvc = requireNonNull(recordDataLoaderSvc, "recordDataLoaderSvc");
		promisesProducerExecutor = new AsyncTaskExecutor(logger,
				new ProduceTransactionPromisesTask(originatorId, orderedTransDetails, tenantDbCtxProvider, recordDataLoaderSvc, promisesQueue,
						queueCapacity),
				PROMISE_PRODUCER_THREAD_NAME);
		// Production starts right away, so transactions may already be loading before the first
		// hasNext call.
		promisesProducerExecutor.execute();
	}

	@Override
	public void close() throws IOException {
		// Stops the producer thread; a consumer blocked in take is not woken by this method
		// itself.
		promisesProducerExecutor.terminate();
	}

	@Override
	public boolean hasNext() {
		if (done) {
			return false;
		}

		// A transaction read ahead by an earlier hasNext is kept here and handed out by the
		// following next, so repeated hasNext calls never consume more than one promise.
		if (loadedResult != null) {
			return true;
		}

		// May block until the producer queues the next promise or the poison.
		loadedResult = loadNextOrder();
		if (loadedResult == null) {
			done = true;
			return false;
		}

		return true;
	}

	@Override
	public LoadedTransaction next() {
		LoadedTransaction nextResult = null;

		// Uses the read-ahead value if present, otherwise loads one itself, so next works without
		// a preceding hasNext.
		if (loadedResult != null) {
			nextResult = loadedResult;
		} else if (!done) {
			// read the next order
			loadedResult = loadNextOrder();
			if (loadedResult == null) {
				done = true;
			} else {
				nextResult = loadedResult;
			}
		}

		// prepare next call
		loadedResult = null;

		// Reached when the poison was just read or done was already set, matching the Iterator
		// contract.
		if (nextResult == null) {
			throw new NoSuchElementException();
		}

		// success
		return nextResult;
	}

	public boolean registerEventListener(IRecordIteratorEventListener listener) {
		// Returns false when the listener was already registered.
		return eventListeners.add(listener);
	}

	public boolean unregisterEventListener(IRecordIteratorEventListener listener) {
		return eventListeners.remove(listener);
	}

	/**
	 * Returns null only for the poison; an interrupt while waiting restores the flag and surfaces
	 * as an unchecked exception, so callers of hasNext and next must expect it.
	 */
	private final LoadedTransaction loadNextOrder() {
		try {
			// The take() operation will block until there is an element in the Queue to return.
			final ITransactionPromise promise = promisesQueue.take();
			// The poison is compared through the queue, not by the promise's contents.
			if (promisesQueue.isPoison(promise)) {
				// the poison marks the end of the transactions
				return null;
			}

			// set log thread context
			MDC.put("tenant", promise.getTenant());

			try {
				// The events are copied so that adding put events for dependent records does not
				// change the promise's own map.
				final HashMap<String, ITransactionEvent> events = new HashMap<>(promise.getEvents());
				final Map<String, Record> records = new HashMap<>();

				// First round: these records are not added to events, because the promise's events
				// already cover them.
				for (final IRecordsPromise recordsPromise : promise.getRecordsPromises()) {
					// they are loaded data for BO and CONNECTIONs that have been modified
					readRecordsPromiseResult(recordsPromise, records, events, false);
				}

				// collect the connection ends and paths to load for the loaded records
				final Map<RecordKind, Set<RecordDescription>> pathRecDescsByKind = new HashMap<>();
				// Each BO or connection contributes its own dependent path descriptions;
				// connections also contribute up to four end descriptions, two business objects
				// and two connections.
				records.values().stream()
						.filter(rec -> RECORD_KINDS_WITH_PATHS.contains(rec.getKind()))
						.forEach(rec -> {
							// computeIfAbsent runs even if no end gets added, so an empty set may
							// remain; partitioning an empty set yields no load, so it costs
							// nothing.
							if (rec.getKind() == CONNECTION) {
								// Collect the connection's ends
								createConnectionsEndRecordDescFromConnectionEvent(rec, BUSINESS_OBJECT,
										"from.id", "from.type",
										"from.physicalid", "from.hasinvalidiov",
										"from.hasinvaliddov", records,
										pathRecDescsByKind.computeIfAbsent(BUSINESS_OBJECT, kind -> new HashSet<>()), promise);
								createConnectionsEndRecordDescFromConnectionEvent(rec, BUSINESS_OBJECT,
										"to.id", "to.type",
										"to.physicalid", "to.hasinvalidiov",
										"to.hasinvaliddov", records,
										pathRecDescsByKind.computeIfAbsent(BUSINESS_OBJECT, kind -> new HashSet<>()), promise);
								createConnectionsEndRecordDescFromConnectionEvent(rec, CONNECTION,
										"fromrel.id", "fromrel.type",
										"fromrel.physicalid", "fromrel.hasinvalidiov",
										"fromrel.hasinvaliddov", records,
										pathRecDescsByKind.computeIfAbsent(CONNECTION, kind -> new HashSet<>()), promise);
								createConnectionsEndRecordDescFromConnectionEvent(rec, CONNECTION,
										"torel.id", "torel.type",
										"torel.physicalid",
										"torel.hasinvalidiov",
										"torel.hasinvaliddov", records,
										pathRecDescsByKind.computeIfAbsent(CONNECTION, kind -> new HashSet<>()), promise);
							}

							// The path type is unknown here, and its third field is built from the
							// owning record's id and the path id.
							for (String pathId : RecordHelper.getDependentPathIds(rec)) {
								final RecordDescription pathRecDesc = new RecordDescription(pathId, "__UNKNOWN__",
										com.ds.apollo.er.crawler.data.RecordHelper.createPathExternalId(rec.getId(), pathId), false,
										promise.getTransactionId(), promise.getTransactionInstant());
								pathRecDescsByKind.computeIfAbsent(RecordKind.PATH, kind -> new HashSet<>()).add(pathRecDesc);
							}
						});

				final List<IRecordsPromise> dependentRecPromises = new ArrayList<>();
				for (final Entry<RecordKind, Set<RecordDescription>> entry : pathRecDescsByKind.entrySet()) {
					// Each kind's descriptions are split into chunks of RECORDS_PROMISE_SIZE; with
					// a size of 100 and 250 BO ends, three promises of 100, 100 and 50 are
					// requested.
					final Iterable<List<RecordDescription>> recsDescPartitionLoads = Iterables.partition(entry.getValue(),
							RECORDS_PROMISE_SIZE.getValue());
					for (final List<RecordDescription> recsDescPartitionLoad : recsDescPartitionLoads) {
						final IRecordsPromise recPromise;
						try {
							// All chunks are requested before any result is read, so the loads can
							// run side by side.
							recPromise = recordDataLoaderSvc.loadRecordsData(promise.getOriginatorId(), entry.getKey(), promise.getTenant(),
									promise.getTransactionId(), recsDescPartitionLoad, true, true);
						} catch (InterruptedException e) {
							// restore the interrupted status, since we're not handling InterruptedException
							Thread.currentThread().interrupt();
							throw new RuntimeException("interrupted", e);
						}
						dependentRecPromises.add(recPromise);
					}
				}

				// Second round: every record loaded here also gets a put event, keyed by its
				// external id, replacing any event already under that key.
				for (final IRecordsPromise dependentRecPromise : dependentRecPromises) {
					// They are loaded data (Connections end, Path) of BOs and CONNECTIONs that have been modified
					readRecordsPromiseResult(dependentRecPromise, records, events, true);
				}
				final LoadedTransaction loadedTransaction = new LoadedTransaction(promise.getTransactionId(), promise.getTransactionInstant(),
						promise.getTenant(), events, records);

				// return the valid LoadedTransaction to handle it
				return loadedTransaction;
			} finally {
				// clear the log thread context
				MDC.remove("tenant");
			}
		} catch (InterruptedException e) {
			// restore the interrupted status, since we're not handling InterruptedException
			Thread.currentThread().interrupt();
			throw new RuntimeException("interrupted");
		}
	}

	private final void createConnectionsEndRecordDescFromConnectionEvent(final Record connectionRecord,
			final RecordKind endRecordKind, final String endRecordExternalIdHeader, final String endRecordTypeHeader,
			final String endRecordObjectIdHeader, final String endRecordHasInvalidIovHeader, final String endRecordHasInvalidDovHeader,
			final Map<String, Record> loadedRecByExternalId, final Set<RecordDescription> pathRecRefsToLoad,
			final ITransactionPromise transactionPromise) {
		// An end with no id value in the connection is absent, so it is skipped silently; a
		// missing physical id or type is logged as a warning instead.
		final String endRecordExternalId = connectionRecord.getAttributeValue(endRecordExternalIdHeader);
		if (endRecordExternalId == null || endRecordExternalId.length() <= 0) {
			return;
		}
		final String endRecordObjectId = connectionRecord.getAttributeValue(endRecordObjectIdHeader);
		if (endRecordObjectId == null || endRecordObjectId.isEmpty()) {
			logger.warn("Can't generate connection's end '{}' record event with id '{}', '{}' selectable value is null or empty", //
					connectionRecord.getId(), endRecordExternalId, endRecordObjectIdHeader);
			return;
		}
		// Skipped when the records map already holds an entry under the physical id value, so the
		// first round's record is not loaded again.
		if (loadedRecByExternalId.containsKey(endRecordObjectId)) {
			// The end record is already loaded
			return;
		}
		final String endRecordType = connectionRecord.getAttributeValue(endRecordTypeHeader);
		if (endRecordType == null || endRecordType.isEmpty()) {
			logger.warn("Can't generate connection's end '{}' record event with id '{}', '{}' selectable value is null or empty", //
					connectionRecord.getId(), endRecordExternalId, endRecordTypeHeader);
			return;
		}
		final String hasInvalidIOV = connectionRecord.getAttributeValue(endRecordHasInvalidIovHeader);
		final String hasInvalidDOV = connectionRecord.getAttributeValue(endRecordHasInvalidDovHeader);
		// Fully loaded only if both columns read "false" in any case: "FALSE" and "false" give
		// true, while a null or any other value gives false.
		final boolean connectedFullyLoaded = ((Boolean.FALSE.toString().equalsIgnoreCase(hasInvalidIOV))
				&& (Boolean.FALSE.toString().equalsIgnoreCase(hasInvalidDOV)));
		// The fourth argument is the negation, so an end with an invalid or unknown IOV or DOV is
		// flagged.
		pathRecRefsToLoad.add(new RecordDescription(endRecordExternalId, endRecordType, endRecordObjectId, !connectedFullyLoaded,
				transactionPromise.getTransactionId(), transactionPromise.getTransactionInstant()));
	}

	/**
	 * Waits for one promise, tells listeners about failures and loaded batches, optionally records
	 * put events, and merges the loaded records into the map by external id.
	 */
	private void readRecordsPromiseResult(final IRecordsPromise recordsPromise, final Map<String, Record> loadedRecByExternalId,
			final Map<String, ITransactionEvent> events, final boolean includeDependentRecordsInEvents) throws InterruptedException {

		try {
			final IRecordsPromise.Result recordsLoadingResult = recordsPromise.getResult();
			RecordKind promisedRecordKindOnFailure;
			List<RecordDescription> promisedRecordsOnFailure;
			// A result may hold failures and loaded records together; failures are reported and
			// the loaded part is still used.
			for (final Throwable t : recordsLoadingResult.getLoadingFailures()) {
				// Errors are rethrown right away and skip the remaining failures and all loaded
				// records of this promise.
				if (t instanceof Error) {
					throw (Error) t;
				}

				// log the error, but do not stop the record load process
				if (t instanceof RecordDataLoaderException) {
					logger.warn(t.getMessage());
					final RecordDataLoaderException recDataLoadExecException = (RecordDataLoaderException) t;
					promisedRecordKindOnFailure = recDataLoadExecException.getRecordDescriptionsKind();
					promisedRecordsOnFailure = recDataLoadExecException.getRecordDescriptions();
				} else {
					logger.error("An error happened while loading data: '" + t.getMessage() + "'", t);
					// The failure doesn't tell which records failed
					// As such we use the kind and records initially promised
					promisedRecordKindOnFailure = recordsPromise.getPromisedRecordsKind();
					promisedRecordsOnFailure = recordsPromise.getPromisedRecords();
				}

				// notify failure listeners
				for (IRecordIteratorEventListener listener : eventListeners) {
					listener.onRecordDataLoadingFailure(recordsPromise.getTenant(), promisedRecordKindOnFailure, promisedRecordsOnFailure, t);
				}

			}

			// add loaded records to the result
			final List<Record> loadedRecords = recordsLoadingResult.getLoadedRecords();
			if (!loadedRecords.isEmpty()) {
				for (IRecordIteratorEventListener listener : eventListeners) {
					listener.onRecordDataLoaded(recordsPromise.getTenant(), loadedRecords);
				}

				// First-round records get no event here; dependent records below always do.
				if (includeDependentRecordsInEvents) {
					for (Record loadedRec : loadedRecords) {
						final String recExternalId = com.ds.apollo.er.crawler.data.RecordHelper.createExternalId(loadedRec);
						events.put(recExternalId,
								new PutRecordEvent(loadedRec.getId(), loadedRec.getKind(), loadedRec.getAttributeValue("type"),
										recExternalId));
					}
				}
			}

			// add loaded dependent records to the result
			final List<Record> loadedDpRecords = recordsLoadingResult.getLoadedDependentRecords();
			if (!loadedDpRecords.isEmpty()) {
				for (IRecordIteratorEventListener listener : eventListeners) {
					listener.onRecordDataLoaded(recordsPromise.getTenant(), loadedDpRecords);
				}

				for (Record loadedDpRec : loadedDpRecords) {
					final String recExternalId = com.ds.apollo.er.crawler.data.RecordHelper.createExternalId(loadedDpRec);
					events.put(recExternalId, new PutRecordEvent(loadedDpRec.getId(), loadedDpRec.getKind(),
							loadedDpRec.getAttributeValue("type"), recExternalId));
				}
			}

			// Within one promise the first record for an external id wins, loaded before
			// dependent; across promises putAll lets a later promise's record replace an earlier
			// one.
			loadedRecByExternalId.putAll(Streams
					.concat(loadedRecords.stream(), loadedDpRecords.stream())
					.collect(Collectors.toMap(r -> com.ds.apollo.er.crawler.data.RecordHelper.createExternalId(r), Function.identity(), (r1, r2) -> r1)));

		} catch (ExecutionException e) {
			// A failed promise contributes no records; listeners get the root cause for the full
			// promised batch, and only a warning is logged, so the transaction is still built.
			final Throwable t = getRootCause(e);
			// notify failure listeners
			for (IRecordIteratorEventListener listener : eventListeners) {
				listener.onRecordDataLoadingFailure(recordsPromise.getTenant(), recordsPromise.getPromisedRecordsKind(), recordsPromise.getPromisedRecords(),
						t);
			}
			RecordsPromiseHelper.logPromiseProcessingExceptionAsWarning(logger, recordsPromise, t);
		}
	}

}
