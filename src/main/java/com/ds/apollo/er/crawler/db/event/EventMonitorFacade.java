/*
 * Reads, counts, loads and purges the transactions recorded by a named event monitor on a tenant
 * database. Each read hands an ObjectEventMonitor.processObjectEvents scan to a dedicated
 * processor (count, list, load one, load many), which keeps the result for the caller to fetch
 * once the context is closed. count and list always call assertEventMonitorPresence first, and the
 * loads call it unless told to skip it. The reads then obtain a frame context, which the load
 * paths can take from a cache, run the scan, and close any context they opened themselves in a
 * finally block. Instance methods only resolve a tenant name through the injected provider and
 * delegate to the static ones.
 */
package com.ds.apollo.er.crawler.db.event;

import com.ds.apollo.er.crawler.CrawlerVariable;
import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.db.FrameContextLocalCache;
import com.ds.apollo.er.crawler.db.MatrixApiVersion;
import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseContextsProvider;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.util.Strings;

import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import matrix.db.Context;
import matrix.db.ObjectEventMonitor;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventMonitorFacade
	{

	//
	// Static
	//

	private static final Set<String> LOAD_BO_SELECTS;
	/**
	 * Selects for connected objects during loads; it is filled as an exact copy of
	 * LOAD_BO_SELECTS, so the two sets always hold the same entries.
	 */
	private static final Set<String> LOAD_CO_SELECTS;
	private static final Logger LOGGER = LoggerFactory.getLogger(EventMonitorFacade.class);

	/**
	 * Runs once when the class loads, so the API version check fixes the selects for the whole
	 * JVM: before R2020x both sets are {id}, and from R2020x on both are {id, hasinvaliddov,
	 * hasinvalidiov}.
	 */
	static
		{
		final Set<String> loadBOSelects = new HashSet<>();
		loadBOSelects.add("id");

		// The invalid DOV/IOV selects are only requested from R2020x on.
		if (MatrixApiVersion.get().isGreaterThanOrEqualsTo(MatrixApiVersion.R2020X)) {
			loadBOSelects.add("hasinvaliddov");
			loadBOSelects.add("hasinvalidiov");
		}

		// Wrapped unmodifiable because every load call shares this set and turns it into an array.
		LOAD_BO_SELECTS = Collections.unmodifiableSet(loadBOSelects);

		final Set<String> loadCOSelects = new HashSet<>();
		loadCOSelects.addAll(LOAD_BO_SELECTS);

		LOAD_CO_SELECTS = Collections.unmodifiableSet(loadCOSelects);
		}

	//
	// Members
	//

	private final ITenantDatabaseContextsProvider tenantDbContextsProvider;

	//
	// Constructors
	//

	public EventMonitorFacade(final ITenantDatabaseContextsProvider tenantDbContextsProvider)
		{
		// Failing at construction lets the tenant-name overloads use the provider without further
		// checks.
		this.tenantDbContextsProvider = Objects.requireNonNull(tenantDbContextsProvider, "tenantDbContextsProvider");
		}

	//
	// Public methods
	//

	public int countTransactions(final String tenantName, final String eventMonitorName) throws UnknownEventMonitorException {
		// Resolves the tenant name through the provider, then reuses the static overload, which
		// does the null checks, the presence check and the scan.
		return countTransactions(this.tenantDbContextsProvider.getTenantDatabaseContext(tenantName), eventMonitorName);
		}

	public List<TransactionDetails> listTransactions(final String tenantName, final String eventMonitorName) throws UnknownEventMonitorException {
		// Integer.MAX_VALUE is passed to the list processor as its limit; how the limit caps the
		// result is up to that processor.
		return listTransactions(tenantName, eventMonitorName, Integer.MAX_VALUE);
		}

	public List<TransactionDetails> listTransactions(final String tenantName, final String eventMonitorName, final int limit) throws UnknownEventMonitorException {
		return listTransactions(this.tenantDbContextsProvider.getTenantDatabaseContext(tenantName), eventMonitorName, limit);
		}

	public Transaction loadTransaction(final String tenantName, final String eventMonitorName, final String transactionId) throws UnknownEventMonitorException {
		return loadTransaction(this.tenantDbContextsProvider.getTenantDatabaseContext(tenantName), eventMonitorName, transactionId);
		}

	//
	// Static utility methods
	//

	public static void assertEventMonitorPresence(final TenantDatabaseContext tenantDbContext, final String eventMonitorName) throws UnknownEventMonitorException, MatrixException {
		// hasEventMonitor does more than look: when the monitor exists it also removes unsupported
		// event types (clearing their events) and adds missing supported ones, so this assertion
		// can modify the monitor.
		if (!EventMonitorManagementHelper.hasEventMonitor(tenantDbContext, eventMonitorName)) {
			throw new UnknownEventMonitorException(tenantDbContext.getTenant(), eventMonitorName);
			}
		}

	/**
	 * Logs every identifier before purging; for {t1, t2} the log reads Purge '2' transaction(s)
	 * ..., followed by each identifier on its own tab-indented line inside braces. Unlike the
	 * reads, it does no presence check, and it wraps any Exception into a RuntimeException that
	 * names the tenant.
	 */
	public static void purgeTransactions(final TenantDatabaseContext tenantDbContext, final String eventMonitorName, final Set<String> completed) {
		try {
			final Context cont = tenantDbContext.getDatabaseContext().getFrameContext("PurgeTransaction-" + tenantDbContext.getTenant());
			try {
				// Started with true, unlike the reads that pass false, and ended by
				// commitWithCheck after the purge; the finally closes the context whether or not
				// the commit was reached.
				cont.start(true);

				final StringBuilder istr = new StringBuilder();

				istr.append("Purge '").append(completed.size()).append("' transaction(s) on event monitor '").append(eventMonitorName)
					.append("' of tenant '").append(tenantDbContext.getTenant()).append("', identifier(s) {");

				for (String tid : completed) {
					istr.append(System.lineSeparator());
					istr.append("\t").append(tid);
					}

				istr.append(System.lineSeparator()).append("}");

				LOGGER.info(istr.toString());

				ObjectEventMonitor.purge(cont, eventMonitorName, completed);
				cont.commitWithCheck();
				}
			finally {
				cont.close();
				}
			}
		catch (Exception e) {
			throw new RuntimeException("Failed to purge transactions for tenant '" + tenantDbContext.getTenant() + "'", e);
			}
		}

	/**
	 * Counts without loading objects: empty select arrays are passed and the processor only
	 * tallies what the scan calls back with. It uses the same limits, depths and page size
	 * variable as listTransactions.
	 */
	public static int countTransactions(final TenantDatabaseContext tenantDbContext, final String eventMonitorName) throws UnknownEventMonitorException {
		Objects.requireNonNull(tenantDbContext, "tenantDbContext");
		Objects.requireNonNull(eventMonitorName, "eventMonitorName");

		try {
			assertEventMonitorPresence(tenantDbContext, eventMonitorName);
			}
		catch (MatrixException e) {
			// A database error during the presence check does not mean the monitor is unknown, so
			// it is rethrown unchecked, while UnknownEventMonitorException passes through as
			// declared.
			throw new RuntimeException(e);
			}

		LOGGER.debug("Count transactions from event monitor '{}' of tenant '{}'...", eventMonitorName, tenantDbContext.getTenant());

		final CountTransactionsEventMonitorProcessor processor = new CountTransactionsEventMonitorProcessor(tenantDbContext.getTenant(), eventMonitorName);

		final int[] limits = new int[] { 512 };
		final int[] depths = new int[] { 10 };
		final String[] boSelects = ERCrawlerConstants.EMPTY_STRING_ARRAY;
		final String[] coSelects = ERCrawlerConstants.EMPTY_STRING_ARRAY;

		// Two catch levels: the inner one adds the monitor and the tenant to errors from start or
		// from the scan, and the outer one wraps a MatrixException thrown outside the inner try,
		// such as by getFrameContext.
		try {
			final Context cont = tenantDbContext.getDatabaseContext().getFrameContext("CountTransactions-" + tenantDbContext.getTenant());
	
			try {
				cont.start(false);
				ObjectEventMonitor.processObjectEvents(cont, eventMonitorName, "*", limits, depths, boSelects, coSelects, true, true, false,
					CrawlerVariable.IntVariable.LIST_EVENT_MONITOR_TRANSACTIONS_PAGE_SIZE.getValue(), processor);
				}
			catch (MatrixException e) {
				throw new RuntimeException("An error happened while counting transactions from event monitor '" + eventMonitorName + "' of tenant '" + tenantDbContext.getTenant() + "': '" + e.getMessage() + "'", e);
				}
			finally {
				cont.close();
				}
			}
		catch (MatrixException e) {
			throw new RuntimeException(e);
			}
		
		// The processor keeps its tally after the context is closed, so the count is read only
		// here.
		return processor.getNbTransactions();
		}

	public static List<TransactionDetails> listTransactions(final TenantDatabaseContext tenantDbContext, final String eventMonitorName) throws UnknownEventMonitorException {
		return listTransactions(tenantDbContext, eventMonitorName, Integer.MAX_VALUE);
		}

	public static List<TransactionDetails> listTransactions(final TenantDatabaseContext tenantDbContext, final String eventMonitorName, final int limit) throws UnknownEventMonitorException {
		Objects.requireNonNull(tenantDbContext, "tenantDbContext");
		Objects.requireNonNull(eventMonitorName, "eventMonitorName");

		try {
			assertEventMonitorPresence(tenantDbContext, eventMonitorName);
			}
		catch (MatrixException e) {
			throw new RuntimeException(e);
			}

		LOGGER.debug("List transactions from event monitor '{}' of tenant '{}'...", eventMonitorName, tenantDbContext.getTenant());

		// The processor gets the limit and collects TransactionDetails as the scan calls back;
		// getReadTransactions at the end returns what it gathered.
		final ListTransactionsEventMonitorProcessor processor = new ListTransactionsEventMonitorProcessor(tenantDbContext.getTenant(), eventMonitorName, limit);

		final int[] limits = new int[] { 512 };
		final int[] depths = new int[] { 10 };
		final String[] boSelects = ERCrawlerConstants.EMPTY_STRING_ARRAY;
		final String[] coSelects = ERCrawlerConstants.EMPTY_STRING_ARRAY;

		try {
			final Context cont = tenantDbContext.getDatabaseContext().getFrameContext("ListTransactions-" + tenantDbContext.getTenant());
	
			try {
				cont.start(false);
				ObjectEventMonitor.processObjectEvents(cont, eventMonitorName, "*", limits, depths, boSelects, coSelects, true, true, false,
					CrawlerVariable.IntVariable.LIST_EVENT_MONITOR_TRANSACTIONS_PAGE_SIZE.getValue(), processor);
				}
			catch (MatrixException e) {
				throw new RuntimeException("An error happened while listing transactions from event monitor '" + eventMonitorName + "' of tenant '" + tenantDbContext.getTenant() + "': '" + e.getMessage() + "'", e);
				}
			finally {
				cont.close();
				}
			}
		catch (MatrixException e) {
			throw new RuntimeException(e);
			}
		
		return processor.getReadTransactions();
		}

	public static Transaction loadTransaction(final TenantDatabaseContext tenantDbContext, final String eventMonitorName, final String transactionId) throws UnknownEventMonitorException {
		return loadTransaction(tenantDbContext, eventMonitorName, transactionId, false);
		}

	public static Transaction loadTransaction(final TenantDatabaseContext tenantDbContext, final String eventMonitorName, final String transactionId, final boolean skipPresenceCheck) throws UnknownEventMonitorException {
		return loadTransaction(tenantDbContext, eventMonitorName, transactionId, skipPresenceCheck, null);
		}

	/**
	 * Loads one transaction with LOAD_BO_SELECTS and LOAD_CO_SELECTS and with -1 for limits and
	 * depths, where count and list use 512 and 10. Dates are parsed with a java.time formatter
	 * built from the pattern of the tenant's generic database date format. With a cache, the
	 * context comes from cache.getOrCreate and is neither started nor closed here, so its
	 * lifecycle stays with the cache; without one, a fresh context is opened, started and closed.
	 */
	public static Transaction loadTransaction(final TenantDatabaseContext tenantDbContext, final String eventMonitorName, final String transactionId, final boolean skipPresenceCheck, @Nullable final FrameContextLocalCache cache) throws UnknownEventMonitorException {
		Objects.requireNonNull(tenantDbContext, "tenantDbContext");
		Objects.requireNonNull(eventMonitorName, "eventMonitorName");
		Objects.requireNonNull(transactionId, "transactionId");

		// Passing true skips assertEventMonitorPresence, and with it the query and any event type
		// changes that hasEventMonitor makes.
		if (!skipPresenceCheck) {
			try {
				assertEventMonitorPresence(tenantDbContext, eventMonitorName);
				}
			catch (MatrixException e) {
				throw new RuntimeException(e);
				}
			}

		LOGGER.debug("Load transaction '{}' from the event monitor '{}' of tenant '{}'...", transactionId, eventMonitorName, tenantDbContext.getTenant());

		final LoadTransactionEventMonitorProcessor processor = new LoadTransactionEventMonitorProcessor(tenantDbContext.getTenant(),
																										eventMonitorName,
																										transactionId,
																										DateTimeFormatter.ofPattern(tenantDbContext.getGenericDatabaseDateFormat().toPattern()));

		final int[] limits = new int[] { -1 };
		final int[] depths = new int[] { -1 };
		// Converted to arrays on every call; the order follows HashSet iteration and is not fixed.
		final String[] boSelects = LOAD_BO_SELECTS.toArray(new String[LOAD_BO_SELECTS.size()]);
		final String[] coSelects = LOAD_CO_SELECTS.toArray(new String[LOAD_CO_SELECTS.size()]);

		try {
			// Reuse the cached frame context when one is given instead of creating a new one.
			final Context cont;
			if (cache == null) {
				cont = tenantDbContext.getDatabaseContext().getFrameContext("LoadTransaction-" + tenantDbContext.getTenant());
				}
			else {
				cont = cache.getOrCreate(tenantDbContext);
				}
	
			try {
				// Started inside the try, so the finally closes a context that fails to start.
				if (cache == null) {
					cont.start(false);
					}
				ObjectEventMonitor.processObjectEvents(cont, eventMonitorName, "*", limits, depths, boSelects, coSelects, true, true, false,
					CrawlerVariable.IntVariable.LOAD_EVENT_MONITOR_TRANSACTION_PAGE_SIZE.getValue(), processor);
				}
			catch (MatrixException e) {
				throw new RuntimeException("An error happened while loading transaction '" + transactionId + "' from event monitor '" + eventMonitorName + "' of tenant '" + tenantDbContext.getTenant() + "': '" + e.getMessage() + "'", e);
				}
			finally {
				if (cache == null) {
					cont.close();
					}
				}
			}
		catch (MatrixException e) {
			throw new RuntimeException(e);
			}

		// Returns whatever the processor captured for transactionId; the processor decides what
		// comes back when no event matched.
		return processor.getLoadedTransaction();
		}

	public static List<Transaction> loadTransactions(final TenantDatabaseContext tenantDbContext, final String eventMonitorName, final Collection<String> transactionIds) throws UnknownEventMonitorException {
		return loadTransactions(tenantDbContext, eventMonitorName, transactionIds, false, null);
		}

	public static List<Transaction> loadTransactions(final TenantDatabaseContext tenantDbContext, final String eventMonitorName, final Collection<String> transactionIds, final boolean skipPresenceCheck) throws UnknownEventMonitorException {
		return loadTransactions(tenantDbContext, eventMonitorName, transactionIds, skipPresenceCheck, null);
		}

	/**
	 * Same flow as the single load, but one scan feeds a processor that tracks every requested
	 * identifier, so several transactions cost a single processObjectEvents call. The frame
	 * context name uses the same LoadTransaction- prefix as the single load.
	 */
	public static List<Transaction> loadTransactions(final TenantDatabaseContext tenantDbContext, final String eventMonitorName, final Collection<String> transactionIds, final boolean skipPresenceCheck, @Nullable final FrameContextLocalCache cache) throws UnknownEventMonitorException {
		Objects.requireNonNull(tenantDbContext, "tenantDbContext");
		Objects.requireNonNull(eventMonitorName, "eventMonitorName");
		Objects.requireNonNull(transactionIds, "transactionIds");

		if (!skipPresenceCheck) {
			try {
				assertEventMonitorPresence(tenantDbContext, eventMonitorName);
				}
			catch (MatrixException e) {
				throw new RuntimeException(e);
				}
			}

		// The identifiers are joined with commas, so [a, b] logs a,b; the join is evaluated
		// eagerly, even when debug logging is off.
		LOGGER.debug("Load transactions '{}' from the event monitor '{}' of tenant '{}'...", transactionIds.stream().collect(Collectors.joining(",")), eventMonitorName, tenantDbContext.getTenant());

		final LoadTransactionsEventMonitorProcessor processor = new LoadTransactionsEventMonitorProcessor(tenantDbContext.getTenant(),
																										eventMonitorName,
																										transactionIds,
																										DateTimeFormatter.ofPattern(tenantDbContext.getGenericDatabaseDateFormat().toPattern()));

		final int[] limits = new int[] { -1 };
		final int[] depths = new int[] { -1 };
		final String[] boSelects = LOAD_BO_SELECTS.toArray(new String[LOAD_BO_SELECTS.size()]);
		final String[] coSelects = LOAD_CO_SELECTS.toArray(new String[LOAD_CO_SELECTS.size()]);

		try {
			// Reuse the cached frame context when one is given instead of creating a new one.
			final Context cont;
			if (cache == null) {
				cont = tenantDbContext.getDatabaseContext().getFrameContext("LoadTransaction-" + tenantDbContext.getTenant());
				}
			else {
				cont = cache.getOrCreate(tenantDbContext);
				}
	
			try {
				// Started inside the try, so the finally closes a context that fails to start.
				if (cache == null) {
					cont.start(false);
					}
				ObjectEventMonitor.processObjectEvents(cont, eventMonitorName, "*", limits, depths, boSelects, coSelects, true, true, false,
					CrawlerVariable.IntVariable.LOAD_EVENT_MONITOR_TRANSACTION_PAGE_SIZE.getValue(), processor);
				}
			catch (MatrixException e) {
				throw new RuntimeException("An error happened while loading transactions '" + transactionIds.stream().collect(Collectors.joining(",")) + "' from event monitor '" + eventMonitorName + "' of tenant '" + tenantDbContext.getTenant() + "': '" + e.getMessage() + "'", e);
				}
			finally {
				if (cache == null) {
					cont.close();
					}
				}
			}
		catch (MatrixException e) {
			throw new RuntimeException(e);
			}

		// The result follows the iteration order of transactionIds, one entry per element: a
		// duplicate identifier gives a repeated entry, and an empty collection gives an empty list
		// after a scan that still runs.
		final List<Transaction> transactions = new ArrayList<>();
		for (String transactionId : transactionIds) {
			transactions.add(processor.getLoadedTransaction(transactionId));
			}
		
		return transactions;
		}

	public static void waitUntilAllTransactionsProcessed(final TenantDatabaseContext tenantDbContext, final String eventMonitorName) throws UnknownEventMonitorException {
		waitUntilAllTransactionsProcessed(tenantDbContext, eventMonitorName, Duration.of(5, ChronoUnit.MINUTES));
		}

	/**
	 * Polls listTransactions once per second until the monitor holds no transaction and throws
	 * once the elapsed time exceeds timeoutDuration while transactions remain; the two-argument
	 * overload uses five minutes. Each poll reruns the presence check, so it may adjust the
	 * monitor's event types.
	 */
	public static void waitUntilAllTransactionsProcessed(final TenantDatabaseContext tenantDbContext, final String eventMonitorName, final Duration timeoutDuration) throws UnknownEventMonitorException {
		Objects.requireNonNull(tenantDbContext, "tenantDbContext");
		Strings.requireNotNullOrEmpty(eventMonitorName, "eventMonitorName");
		Objects.requireNonNull(timeoutDuration, "timeoutDuration");

		final Instant started = Instant.now();
	
		List<TransactionDetails> transactions;

		// The emptiness test comes first, so an empty monitor returns at once even after the
		// deadline; only a non-empty list is compared with the timeout.
		while ((transactions = listTransactions(tenantDbContext, eventMonitorName)).size() > 0) {
			final Duration elapsedDuration = Duration.between(started, Instant.now());
			// With the default timeout, a poll at 301 s with 3 transactions left throws timeout
			// after '301000ms': remaining transactions count is '3'; at exactly 300 s compareTo
			// gives 0 and the loop sleeps once more.
			if (timeoutDuration.compareTo(elapsedDuration) < 0) {
				throw new RuntimeException("timeout after '" + elapsedDuration.toMillis() + "ms': remaining transactions count is '" + transactions.size() + "'");
				}

			LOGGER.info("Wait for transactions to be processed, still '{}' transactions in event monitor '{}'...", transactions.size(), eventMonitorName);

			try {
				Thread.sleep(1000);
				}
			catch (InterruptedException e) {
				// Restores the interrupt flag before wrapping, so callers further up can still see
				// the interruption.
				Thread.currentThread().interrupt();
				throw new RuntimeException("interrupted", e);
				}
			}
		}

	}
