/*
 * Runs admin-record loads and ownership-vector updates on one single-threaded executor, so
 * submitted work runs one task at a time in submission order while the calling thread blocks on
 * the resulting futures. loadAdminRecords builds an AdminRecordLoader from the selectable set and
 * date formatter, collects every record it reports, and rejects a result whose size differs from
 * the request. updateOwnershipVectors splits descriptions into physical-id batches and queues one
 * ACL-updating QueryTask per batch, then waits for all of them. close shuts the executor down
 * once; calls that reach assertNotClosed afterwards throw IllegalStateException.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.query.QueryContext;
import com.ds.apollo.er.crawler.db.query.QueryHelper;
import com.ds.apollo.er.crawler.db.query.QueryTask;
import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseContextsProvider;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseLoadContext;
import com.ds.apollo.er.crawler.util.ExecutorServiceHelper;
import com.ds.apollo.er.crawler.util.LogUncaughtExceptionHandler;
import com.ds.apollo.er.crawler.util.Strings;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.Closeable;
import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminRecordLoaderService implements Closeable {
	/**
	 * Both the partition size and the query page size of updateOwnershipVectors.
	 */
	private static final int MAX_PHYSICAL_ID_PER_QUERY = 256;
	private static final Logger LOGGER = LoggerFactory.getLogger(AdminRecordLoaderService.class);

	@Nonnull
	private final ITenantDatabaseContextsProvider tenantDbContextsProvider;
	@Nonnull
	private final ExecutorService executorSvc;
	/**
	 * When false, updateOwnershipVectors returns at once, before it even validates its arguments.
	 */
	private final boolean enableOwnershipVectorsUpdates;

	/**
	 * Guards the check-and-set of closed so only the first close call shuts the executor down.
	 */
	@Nonnull
	private final Object closeLock = new Object();
	/**
	 * Volatile so assertNotClosed can read it on any thread without taking closeLock.
	 */
	private volatile boolean closed = false;

	public AdminRecordLoaderService(ITenantDatabaseContextsProvider tenantDbContextsProvider, boolean enableOwnershipVectorsUpdates) {
		this.enableOwnershipVectorsUpdates = enableOwnershipVectorsUpdates;

		final ThreadFactoryBuilder threadFactoryBuilder = new ThreadFactoryBuilder();
		threadFactoryBuilder.setNameFormat("AdminRecordLoaderService-%d");
		threadFactoryBuilder.setUncaughtExceptionHandler(new LogUncaughtExceptionHandler(LOGGER));

		this.tenantDbContextsProvider = Objects.requireNonNull(tenantDbContextsProvider,
				"tenantDbContextsProvider");
		// A single worker thread: tasks queue behind each other, so a caller running on this
		// thread that blocked on a new task's future would wait forever.
		this.executorSvc = Executors.newSingleThreadExecutor(threadFactoryBuilder.build());

		LOGGER.info("Admin Record Loader service started [enableOwnershipVectorsUpdates='{}']",
				this.enableOwnershipVectorsUpdates);
	}

	/**
	 * Idempotent; later calls return without touching the executor. The flag is set before
	 * shutdown, so calls arriving after this point fail in assertNotClosed.
	 */
	public void close() throws IOException {
		synchronized (this.closeLock) {
			if (this.closed)
				return;
			this.closed = true;
		}
		ExecutorServiceHelper.shutdown(LOGGER, this.executorSvc, 0L, TimeUnit.SECONDS);

		LOGGER.info("Admin Record Loader service stopped");
	}

	/**
	 * Loads the admin records named by descs and blocks until the executor task finishes. An empty
	 * descs returns an empty list before the kind and closed checks. Only admin kinds that are not
	 * dependent are accepted. Any failure inside the task surfaces as a RuntimeException wrapping
	 * the ExecutionException.
	 */
	public List<Record> loadAdminRecords(final RecordKind kind, final List<RecordDescription> descs,
			final TenantDatabaseLoadContext loadContext, final SelectableSet selectableSet,
			final DateTimeFormatter outputDateTimeFormatter, Optional<String> optTransactionId) {
		Objects.requireNonNull(kind, "kind");
		Objects.requireNonNull(descs, "descs");
		Objects.requireNonNull(loadContext, "loadContext");
		Objects.requireNonNull(selectableSet, "selectableSet");
		Objects.requireNonNull(outputDateTimeFormatter, "outputDateTimeFormatter");
		Objects.requireNonNull(optTransactionId, "optTransactionId");
		if (descs.isEmpty()) {
			return Collections.emptyList();
		}
		if ((!kind.isAdmin()) || (kind.isDependent())) {
			throw new UnsupportedOperationException(kind.toString());
		}
		assertNotClosed();
		Future<List<Record>> future = this.executorSvc.submit(new Callable<List<Record>>() {
			public List<Record> call() throws Exception {
				// Duplicate ids collapse here. Three descriptions sharing two ids request two
				// records, then fail the size check below, which compares against descs.size() of
				// 3.
				Set<String> identifiers = descs.stream().map(rd -> rd.getId())
						.collect(Collectors.toSet());

				AdminRecordLoader.Builder builder = new AdminRecordLoader.Builder();
				builder.withSelectStmts(selectableSet.getSelectables());
				builder.withOutputDateTimeFormatter(outputDateTimeFormatter);

				AdminRecordLoader adminRecordLoader = builder.build(kind);

				List<Record> loadedRecords = new ArrayList<>(identifiers.size());
				// The callback appends every record it is handed, in the order it is handed them.
				adminRecordLoader.load(loadContext.getTenantDatabaseContext(), identifiers,
						optTransactionId, records -> {
							for (Record record : records) {
								if (LOGGER.isTraceEnabled()) {
									LOGGER.trace("Loaded '{}'", record.toString());
								}
								loadedRecords.add(record);
							}
						});

				// Rejects missing or extra records: for example, 10 descriptions yielding 9
				// records throw here, and the caller sees this wrapped again by the
				// ExecutionException handler.
				if (loadedRecords.size() != descs.size()) {
					throw new RuntimeException(
							"Invalid number of loaded data returned, please ensure you are trying to load the correct identifiers [expected='"
									+ descs.size() + "', loaded='" + loadedRecords.size()
									+ "']");
				}
				return Collections.unmodifiableList(loadedRecords);
			}
		});
		try {
			return future.get();
		} catch (InterruptedException e) {
			// Restores the interrupt flag before converting to an unchecked exception, so callers
			// further up can still see the interrupt.
			Thread.currentThread().interrupt();
			throw new RuntimeException("interrupted", e);
		} catch (ExecutionException e) {
			throw new RuntimeException(
					"An error happened while loading admin records: '" + e.getMessage() + "'",
					e);
		}
	}

	/**
	 * Only BUSINESS_OBJECT and CONNECTION kinds cause work; every other kind returns after
	 * validation. Disabled updates and an empty descs return without touching the executor.
	 */
	public void updateOwnershipVectors(String tenant, RecordKind kind, List<RecordDescription> descs) {
		if (!this.enableOwnershipVectorsUpdates) {
			return;
		}
		Strings.requireNotNullOrEmpty(tenant, "tenant");
		Objects.requireNonNull(kind, "kind");
		Objects.requireNonNull(descs, "descs");
		if (descs.isEmpty()) {
			return;
		}
		assertNotClosed();
		switch (kind) {
		case BUSINESS_OBJECT:
		case CONNECTION:
			// All batches are submitted before any wait, then waited on in order. The first
			// failing batch throws, while batches still queued are not cancelled and keep running.
			List<Future<?>> futures = new ArrayList<>();
			// Splits the work into queries of at most MAX_PHYSICAL_ID_PER_QUERY (256) physical ids
			// each; for example, 600 descriptions give batches of 256, 256 and 88.
			for (List<RecordDescription> descsPartition : Iterables.partition(descs, MAX_PHYSICAL_ID_PER_QUERY)) {

				QueryContext.Builder queryContextBuilder = new QueryContext.Builder();
				// The page size equals the batch size, so one batch's ids fit within a single
				// query page.
				queryContextBuilder.withQueryPageSize(MAX_PHYSICAL_ID_PER_QUERY);
				queryContextBuilder.withUpdateACL(true);
				queryContextBuilder.withQueryWhereClause(QueryHelper
						.generateWhereExpressionWithMatchListForPhysicalIDs(
								listPhysicalIdsFromRecordDescriptions(descsPartition)));

				QueryTask queryTask = new QueryTask(LOGGER, this.tenantDbContextsProvider,
						queryContextBuilder.build(tenant, kind), null);

				futures.add(this.executorSvc.submit(queryTask));
			}
			for (Future<?> future : futures) {
				try {
					future.get();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new RuntimeException("interrupted", e);
				} catch (ExecutionException e) {
					throw new RuntimeException(
							"An error happened while computing ownership vectors: '" + e.getMessage() + "'", e);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Keeps the descriptions' order, including any duplicate or null physical ids.
	 */
	private static List<String> listPhysicalIdsFromRecordDescriptions(List<RecordDescription> descs) {
		return descs.stream().map(rd -> rd.getPhysicalId()).collect(Collectors.toList());
	}

	private void assertNotClosed() {
		if (this.closed)
			throw new IllegalStateException("closed");
	}
}
