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

/**
 * Runs admin record loads and ownership vector updates on one private worker thread, so calls from
 * many threads are serialized and each caller blocks until its own task finishes.
 */
public class AdminRecordLoaderService implements Closeable {
	/**
	 * Matches the literal 256 used as both the partition size and the query page size in
	 * updateOwnershipVectors; this constant itself is not read there, so a change here alone does
	 * nothing.
	 */
	private static final int MAX_PHYSICAL_ID_PER_QUERY = 256;
	private static final Logger LOGGER;

	static {
		LOGGER = LoggerFactory.getLogger(AdminRecordLoaderService.class);
	}

	@Nonnull
	private final ITenantDatabaseContextsProvider tenantDbContextsProvider;
	@Nonnull
	private final ExecutorService executorSvc;
	private final boolean enableOwnershipVectorsUpdates;

	@Nonnull
	private final Object closeLock = new Object();
	private volatile boolean closed = false;

	public AdminRecordLoaderService(ITenantDatabaseContextsProvider tenantDbContextsProvider, boolean enableOwnershipVectorsUpdates) {
		this.enableOwnershipVectorsUpdates = enableOwnershipVectorsUpdates;

		final ThreadFactoryBuilder _localThreadFactoryBuilder = new ThreadFactoryBuilder();
		_localThreadFactoryBuilder.setNameFormat("AdminRecordLoaderService-%d");
		_localThreadFactoryBuilder
				.setUncaughtExceptionHandler(new LogUncaughtExceptionHandler(LOGGER, new Class[] {}));

		this.tenantDbContextsProvider = Objects.requireNonNull(tenantDbContextsProvider,
				"tenantDbContextsProvider");
		// A single thread means batches submitted by updateOwnershipVectors run one after another,
		// never concurrently.
		this.executorSvc = Executors.newSingleThreadExecutor(_localThreadFactoryBuilder.build());

		LOGGER.info("Admin Record Loader service started [enableOwnershipVectorsUpdates='{}']",
				Boolean.valueOf(this.enableOwnershipVectorsUpdates));
	}

	/**
	 * Idempotent: only the first call shuts the executor down. The flag is set under the lock, so
	 * a second concurrent close returns at once.
	 */
	public void close() throws IOException {
		synchronized (this.closeLock) {
			if (this.closed)
				return;
			this.closed = true;
		}
		// A zero timeout means close does not wait for queued or running tasks to finish.
		ExecutorServiceHelper.shutdown(LOGGER, this.executorSvc, 0L, TimeUnit.SECONDS);

		LOGGER.info("Admin Record Loader service stopped");
	}

	/**
	 * Loads every described admin record in one task and requires exactly one loaded record per
	 * description. An empty list returns an empty list without a kind check or a closed check.
	 */
	public List<Record> loadAdminRecords(final RecordKind _localRecordKind, final List<RecordDescription> _localRecordDescriptionList,
			final TenantDatabaseLoadContext _loadContext, final SelectableSet _selectables,
			final DateTimeFormatter _outputDateTimeFormat, Optional<String> _transactionOptional) {
		Objects.requireNonNull(_localRecordKind, "kind");
		Objects.requireNonNull(_localRecordDescriptionList, "descs");
		Objects.requireNonNull(_loadContext, "loadContext");
		Objects.requireNonNull(_selectables, "selectableSet");
		Objects.requireNonNull(_outputDateTimeFormat, "outputDateTimeFormatter");
		Objects.requireNonNull(_transactionOptional, "optTransactionId");
		if (_localRecordDescriptionList.isEmpty()) {
			return Collections.emptyList();
		}
		// Only admin kinds that are not dependent are accepted; other kinds fail before any work
		// is queued.
		if ((!_localRecordKind.isAdmin()) || (_localRecordKind.isDependent())) {
			throw new UnsupportedOperationException(_localRecordKind.toString());
		}
		// The closed check happens after validation, so calls that return early still succeed on a
		// closed service.
		assertNotClosed();
		Future<List<Record>> _localFuture = this.executorSvc.submit(new Callable<List<Record>>() {
			public List<Record> call() throws Exception {
				// Ids are deduplicated here, but the count check below compares against the
				// original list size. Duplicate ids therefore load fewer records than descriptions
				// and fail; for example, 3 descriptions with 2 distinct ids give expected 3,
				// loaded 2.
				Set<String> _localIdentifiers = _localRecordDescriptionList.stream().map(rd -> rd.getId())
						.collect(Collectors.toSet());

				AdminRecordLoader.Builder _localBuilder = new AdminRecordLoader.Builder();
				_localBuilder.withSelectStmts(_selectables.getSelectables());
				_localBuilder.withOutputDateTimeFormatter(_outputDateTimeFormat);

				AdminRecordLoader _localAdminRecordLoader = _localBuilder.build(_localRecordKind);

				// The callback may be called several times with batches; all of them append into
				// this list on the worker thread.
				List<Record> _localRecordEntries = new ArrayList(_localIdentifiers.size());
				_localAdminRecordLoader.load(_loadContext.getTenantDatabaseContext(), _localIdentifiers,
						_transactionOptional, records -> {
							for (Record _localRecord : records) {
								if (AdminRecordLoaderService.LOGGER.isTraceEnabled()) {
									AdminRecordLoaderService.LOGGER.trace("Loaded '{}'", _localRecord.toString());
								}
								_localRecordEntries.add(_localRecord);
							}
						});

				// Any mismatch, whether records are missing or extra, fails the whole call, and no
				// partial result is returned.
				if (_localRecordEntries.size() != _localRecordDescriptionList.size()) {
					throw new RuntimeException(
							"Invalid number of loaded data returned, please ensure you are trying to load the correct identifiers [expected='"
									+ _localRecordDescriptionList.size() + "', loaded='" + _localRecordEntries.size()
									+ "']");
				}
				return Collections.unmodifiableList(_localRecordEntries);
			}
		});
		try {
			// Blocks the caller until the worker finishes, with no timeout.
			return (List) _localFuture.get();
		} catch (InterruptedException e) {
			// Restores the interrupt flag so the caller's thread still sees that it was
			// interrupted.
			Thread.currentThread().interrupt();
			throw new RuntimeException("interrupted", e);
		} catch (ExecutionException e) {
			throw new RuntimeException(
					new StringBuilder().append("An error happened while loading admin records: '")
							.append(e.getMessage()).append("'").toString(),
					e);
		}
	}

	/**
	 * Does nothing unless enabled at construction, and also returns early for an empty list or a
	 * kind other than business object or connection. The tenant must be non-empty.
	 */
	public void updateOwnershipVectors(String _tenant, RecordKind _localRecordKind, List<RecordDescription> _localRecordDescriptionList) {
		if (!this.enableOwnershipVectorsUpdates) {
			return;
		}
		Strings.requireNotNullOrEmpty(_tenant, "tenant");
		Objects.requireNonNull(_localRecordKind, "kind");
		Objects.requireNonNull(_localRecordDescriptionList, "descs");
		if (_localRecordDescriptionList.isEmpty()) {
			return;
		}
		assertNotClosed();
		switch (_localRecordKind) {
		case BUSINESS_OBJECT:
		case CONNECTION:
			List<Future<?>> _localFutures = new ArrayList();
			// Splits the work into queries of at most 256 physical ids each; for example, 600
			// descriptions give batches of 256, 256 and 88.
			for (List<RecordDescription> _localRecordDescription : Iterables.partition(_localRecordDescriptionList, 256)) {

				QueryContext.Builder _queryContextBuilder = new QueryContext.Builder();
				_queryContextBuilder.withQueryPageSize(256);
				// Each query is built to update access control data for the matched physical ids.
				// It is given no result handler, so it is run only for that effect.
				_queryContextBuilder.withUpdateACL(true);
				_queryContextBuilder.withQueryWhereClause(QueryHelper
						.generateWhereExpressionWithMatchListForPhysicalIDs(
								listPhysicalIdsFromRecordDescriptions(_localRecordDescription)));

				QueryTask _localQueryTask = new QueryTask(LOGGER, this.tenantDbContextsProvider,
						_queryContextBuilder.build(_tenant, _localRecordKind), null);

				// All batches are queued before any wait, then awaited in order. The first failure
				// throws, and later batches already queued are not waited for.
				Future<?> _localFuture = this.executorSvc.submit(_localQueryTask);
				_localFutures.add(_localFuture);
			}
			for (Future _localFuture : _localFutures) {
				try {
					_localFuture.get();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					throw new RuntimeException("interrupted", e);
				} catch (ExecutionException e) {
					throw new RuntimeException(new StringBuilder()
							.append("An error happened while computing ownership vectors: '").append(e.getMessage())
							.append("'").toString(), e);
				}
			}
			break;
		default:
			break;
		}
	}

	private static List<String> listPhysicalIdsFromRecordDescriptions(List<RecordDescription> descs) {
		return (List) descs.stream().map(rd -> rd.getPhysicalId()).collect(Collectors.toList());
	}

	private void assertNotClosed() {
		if (this.closed)
			throw new IllegalStateException("closed");
	}
}
