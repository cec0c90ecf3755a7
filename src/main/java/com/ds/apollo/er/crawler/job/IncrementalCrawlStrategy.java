/*
 * Runs an incremental crawl in five steps. It lists pending transactions for each started tenant
 * from a named event monitor, loads their records through a closeable iterator, optionally batches
 * them per tenant, turns each into a transaction order sent to the tenant's crawl endpoint, and
 * finally purges sent transactions from the event monitor. Per-tenant crawl statuses live in two
 * caches guarded by one ReentrantLock. startTenantCrawl must add a tenant before crawl will pick
 * it up, and stopTenantCrawl moves its status to the stopped list so its pending transactions are
 * skipped. Per-run counters sit in a CrawlStats local to each crawl call and are logged at its
 * end.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.CrawlerVariable;
import com.ds.apollo.er.crawler.bus.TransactionOrder;
import com.ds.apollo.er.crawler.bus.TransactionOrderStats;
import com.ds.apollo.er.crawler.db.RecordDataLoaderService;
import com.ds.apollo.er.crawler.db.event.CloseableLoadedTransactionIterator;
import com.ds.apollo.er.crawler.db.event.EventMonitorFacade;
import com.ds.apollo.er.crawler.db.event.LoadedTransaction;
import com.ds.apollo.er.crawler.db.event.TransactionDetails;
import com.ds.apollo.er.crawler.db.event.TransactionStatusManager;
import com.ds.apollo.er.crawler.db.event.UnknownEventMonitorException;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.job.status.ICrawlStatus;
import com.ds.apollo.er.crawler.job.status.ICrawlStatusProvider;
import com.ds.apollo.er.crawler.job.status.IIncrementalCrawlStatus;
import com.ds.apollo.er.crawler.job.status.MutableIncrementalCrawlStatus;
import com.ds.apollo.er.crawler.util.StringUtils;
import com.ds.apollo.er.crawler.util.Strings;

import java.io.IOException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * 
 * Crawl tenants incrementally from an event monitor. This strategy
 * does following steps :
 * <ol>
 * <li>Acquire physical transactions from an event monitor</li>
 * <li>Acquire records from tenant dataset for each physical transaction</li>
 * <li>Process acquired records, aggregating them in logical transactions</li>
 * <li>Build indexing orders to be executed</li>
 * <li>Execute indexing orders in each corresponding tenant data model</li>
 * </ol>
 * <p>
 * The input of this strategy is an event monitor of the tenant dataset.
 * </p>
 */
@ThreadSafe
public class IncrementalCrawlStrategy implements ICrawlStrategy, ICrawlStatusProvider<MutableIncrementalCrawlStatus>
{
    /**
     * Minimum gap in seconds between two purges triggered from sendLoadedTransaction; getSeconds
     * truncates, so a gap of 59.9 seconds does not yet purge.
     */
    private static final int PURGE_INTERVAL_IN_SECONDS = 60;

    /**
     * Orders transactions by timestamp, then by tenant and transaction id, so two transactions with
     * equal timestamps (of different tenants) are both kept in the TreeSet built from it.
     */
    @Nonnull
    private static final Comparator<TransactionDetails> TRANSACTION_DETAILS_TIMESTAMP_PRIORITY_COMPARATOR = Comparator
            .comparingLong(TransactionDetails::getTimestamp).thenComparing(TransactionDetails::getTenant)
            .thenComparing(TransactionDetails::getTransactionId);

    // UTILITIES
    @Nonnull
    protected final Logger logger;

    // SERVICES
    @Nonnull
    private final RecordDataLoaderService recordDataLoaderSvc;

    /**
     * The name of the event-monitor used to know which records have changed.
     */
    @Nonnull
    private final String eventMonitorName;

    /**
     * When greater than 1, crawl groups each tenant's loaded transactions until their accumulated
     * event count reaches this value; at 1 every loaded transaction is sent on its own. The
     * constructor rejects 0 and negative values.
     */
    private final int minEventsPerBatchedTransactions;

    /**
     * Handed to the CloseableLoadedTransactionIterator of every crawl; the constructor rejects
     * values below 1.
     */
    private final int maxEventsPerTransaction;

    /**
     * One instance for the strategy's whole lifetime: it goes to every sendIndexingOrders call and
     * is later asked to purge, so it carries state across crawl runs.
     */
    @Nonnull
    private final TransactionStatusManager transactionStatusManager;

    /**
     * Statuses of tenants currently crawled, keyed by tenant. The presence of a key is what makes
     * crawl, isCrawlingTenant and sendLoadedTransaction treat a tenant as active. Read and written
     * only while crawlStatusesLock is held.
     */
    @Nonnull
    private final Map<String, MutableIncrementalCrawlStatus> startedCrawlStatusCachePerTenant;

    /**
     * Filled by stopTenantCrawl and never trimmed. A tenant stopped, restarted and stopped again
     * appears twice, each time with its own status object.
     */
    @Nonnull
    private final List<IIncrementalCrawlStatus> stoppedCrawlStatusCache;

    /**
     * Guards both status caches; it is held only around map access and never across event-monitor,
     * loading or endpoint calls.
     */
    private final ReentrantLock crawlStatusesLock;

    // INTERNAL STATE
    private static class CrawlStats
    {
        /**
         * One CrawlStats exists per crawl call and only the thread running that call touches it,
         * so the fields need no locking; all counters start at zero.
         */
        public int nbTransactionProcessed = 0;

        public long nbEventsProcessed = 0;

        public long nbPutRecord = 0;

        public long nbPutRecordLoadingFailure = 0;

        public long nbDeleteRecord = 0;

        public long nbPutDataModelClass = 0;

        public long nbPutDataModelClassLoadingFailure = 0;

        public long nbDeleteDataModelClass = 0;

        public int nbTransactionsPurged = 0;

        /**
         * Set at construction, so the first periodic purge comes at least
         * PURGE_INTERVAL_IN_SECONDS after the crawl began; crawl still purges once more at the
         * end.
         */
        public Instant lastPurgeInstant = Instant.now();
    }

    /**
     * Throws IllegalArgumentException when either count is below 1 and NullPointerException when
     * the loader service or monitor name is null. Both status caches start empty, so no tenant is
     * crawled until startTenantCrawl is called.
     */
    public IncrementalCrawlStrategy(//
            RecordDataLoaderService recordDataLoaderSvc, //
            String eventMonitorName, //
            int minEventsPerBatchedTransactions, //
            int maxEventsPerTransaction)
    {
        super();

        if (minEventsPerBatchedTransactions <= 0) {
            throw new IllegalArgumentException("minEventsPerBatchedTransactions MUST BE greater than 0");
        }
        if (maxEventsPerTransaction <= 0) {
            throw new IllegalArgumentException("maxEventsPerTransaction MUST BE greater than 0");
        }

        // UTILITIES
        this.crawlStatusesLock = new ReentrantLock();
        this.logger = LoggerFactory.getLogger(getClass());

        // SERVICES
        this.recordDataLoaderSvc = Objects.requireNonNull(recordDataLoaderSvc, "recordDataLoaderSvc");

        this.eventMonitorName = Objects.requireNonNull(eventMonitorName, "eventMonitorName");

        // INTERNAL STATE
        transactionStatusManager = new TransactionStatusManager();

        startedCrawlStatusCachePerTenant = new HashMap<>();
        stoppedCrawlStatusCache = new ArrayList<>();

        this.minEventsPerBatchedTransactions = minEventsPerBatchedTransactions;
        this.maxEventsPerTransaction = maxEventsPerTransaction;
    }

    /**
     * Runs one pass. It returns at once when the context has no tenants or no transaction is
     * listed; otherwise it processes what was listed and purges sent transactions. Any exception
     * from sending propagates out and skips the final purge and summary log. An IOException raised
     * inside the try-with-resources, including on close, is rethrown wrapped in a
     * RuntimeException.
     */
    @Override
    public void crawl(final CrawlContext crawlContext)
    {
        Objects.requireNonNull(crawlContext, "crawlContext");

        if (crawlContext.getTenants().isEmpty()) {
            return;
        }

        final long startTimeInNs = System.nanoTime();

        final int maxTransactionsToProcess = CrawlerVariable.IntVariable.INCREMENTAL_CRAWL_MAX_TRANSACTIONS.getValue();
        logger.info("Started incremental crawl [maxTransactionsToProcess='{}', tenants='{}']", //
                maxTransactionsToProcess, //
                crawlContext.getTenants().stream().collect(Collectors.joining(",")));

        // The set is ordered by timestamp, then tenant, then id, so transactions of different
        // tenants are interleaved by time instead of grouped per tenant.
        final SortedSet<TransactionDetails> transactionsToProcess = computeTransactionsToProcess(crawlContext, maxTransactionsToProcess);

        if (transactionsToProcess.isEmpty()) {
            return;
        }

        final CrawlStats stats = new CrawlStats();

        // ACCUMULATES A MINIMUM TO TRANSACTION EVENT PER TENANT
        final Map<String, LoadedTransactionAccumulator> tenantTransactionAccumulators;
        // Batching is enabled only when the minimum is above 1; a null map selects the unbatched
        // path in the loop below.
        if (minEventsPerBatchedTransactions > 1) {
            tenantTransactionAccumulators = new HashMap<>();
        } else {
            tenantTransactionAccumulators = null;
        }

        // The iterator is closed when this block exits, whether normally or by exception.
        try (final CloseableLoadedTransactionIterator loadedTransactionsIterator = new CloseableLoadedTransactionIterator(logger, //
                crawlContext.getCrawlJobId(), //
                transactionsToProcess, crawlContext, //
                recordDataLoaderSvc, maxEventsPerTransaction)) //
        {
            // The listener receives this strategy and is unregistered in the finally below, so it
            // is removed even when sending throws.
            final IncrementalCrawlEventListener incrementalCrawlEventListener = new IncrementalCrawlEventListener(this);
            loadedTransactionsIterator.registerEventListener(incrementalCrawlEventListener);

            try {
                // CRAWL EACH TRANSACTION
                while (loadedTransactionsIterator.hasNext()) {
                    final LoadedTransaction currentLoadedTransaction = loadedTransactionsIterator.next();

                    if (tenantTransactionAccumulators != null) {
                        // Accumulators are created lazily, one per tenant, so tenants are batched
                        // independently and a sent transaction never mixes tenants.
                        final LoadedTransactionAccumulator accumulator = tenantTransactionAccumulators.computeIfAbsent(//
                                currentLoadedTransaction.getTenant(), //
                                tenant -> new LoadedTransactionAccumulator());
                        accumulator.accumulate(currentLoadedTransaction);

                        // ACCUMULATES A MINIMUM TO TRANSACTION EVENT PER TENANT
                        if (accumulator.getAccumulatedEventCount() >= minEventsPerBatchedTransactions) {
                            // Example with a minimum of 100: a tenant's loads of 30, 50 and 40
                            // events give accumulated counts of 30, 80 and 120, so one combined
                            // transaction is sent after the third load.
                            sendLoadedTransaction(crawlContext, stats, accumulator.getThenReset());
                        } // ELSE WAIT FOR NEXT RECORD
                    } else {
                        // Unbatched path: each loaded transaction is sent as soon as it is loaded.
                        sendLoadedTransaction(crawlContext, stats, currentLoadedTransaction);
                    }
                } // END WHILE HAS NEXT TRANSACTION

                // PROCESS LEFTOVER TRANSACTIONS
                if (tenantTransactionAccumulators != null) {
                    // Runs only after the iterator is exhausted. Tenants whose accumulated events
                    // never reached the minimum are still sent here, so a short tail is not left
                    // unsent; accumulators holding no transactions are skipped.
                    for (LoadedTransactionAccumulator accumulator : tenantTransactionAccumulators.values()) {
                        if (accumulator.getAccumulatedTransactions() > 0) {
                            sendLoadedTransaction(crawlContext, stats, accumulator.getThenReset());
                        }
                    }
                }

            } finally {
                loadedTransactionsIterator.unregisterEventListener(incrementalCrawlEventListener);
            }
        } catch (IOException ioException) {
            // TODO HANDLE
            throw new RuntimeException(ioException.getMessage(), ioException);
        }

        // PURGE SENT TRANSACTIONS
        stats.nbTransactionsPurged += purgeSentTransactionsFromEventMonitor(crawlContext);

        // Summary of the run; each value sits on its own tab-indented line, and the elapsed time
        // comes from System.nanoTime differences.
        logger.info("Incremental crawl of '{}' transaction(s) done in '{}' {{}\ttotalEventsProcessed='{}'{}\ttotalPurged='{}'{}\ttotalPutRecord='{}'{}\ttotalPutRecordLoadingFailure='{}'{}\ttotalDeleteRecord='{}'{}\ttotalPutDataModelClass='{}'{}\ttotalPutDataModelClassLoadingFailure='{}'{}\ttotalDeleteDataModelClass='{}'{}}", stats.nbTransactionProcessed, //
                StringUtils.nanosecondsToString(System.nanoTime() - startTimeInNs), //
                System.lineSeparator(), stats.nbEventsProcessed, //
                System.lineSeparator(), stats.nbTransactionsPurged, //
                System.lineSeparator(), stats.nbPutRecord, //
                System.lineSeparator(), stats.nbPutRecordLoadingFailure, //
                System.lineSeparator(), stats.nbDeleteRecord, //
                System.lineSeparator(), stats.nbPutDataModelClass, //
                System.lineSeparator(), stats.nbPutDataModelClassLoadingFailure, //
                System.lineSeparator(), stats.nbDeleteDataModelClass, //
                System.lineSeparator());
    }

    /**
     * Returns a copy taken under the lock, so later start or stop calls do not change the returned
     * set.
     */
    public Set<String> getCrawledTenants()
    {
        crawlStatusesLock.lock();
        try {
            return new HashSet<>(startedCrawlStatusCachePerTenant.keySet());
        } finally {
            crawlStatusesLock.unlock();
        }
    }

    /**
     * Throws IllegalStateException for a tenant never started or already stopped, because stopped
     * statuses are no longer in the started map.
     */
    @Override
    public MutableIncrementalCrawlStatus getCrawlStatus(final String tenant)
    {
        crawlStatusesLock.lock();
        try {
            MutableIncrementalCrawlStatus crawlStatus = startedCrawlStatusCachePerTenant.get(tenant);
            if (crawlStatus == null) {
                throw new IllegalStateException("Crawl not started for tenant '" + tenant + "'");
            }
            return crawlStatus;
        } finally {
            crawlStatusesLock.unlock();
        }
    }

    /**
     * Copies started statuses, then stopped ones, into a new list under the lock. The status
     * objects themselves are shared, so started ones keep changing after return.
     */
    @Override
    public Collection<ICrawlStatus> getCrawlStatuses()
    {
        final List<ICrawlStatus> crawlStatusList = new ArrayList<>();
        crawlStatusesLock.lock();
        try {
            crawlStatusList.addAll(startedCrawlStatusCachePerTenant.values());
            crawlStatusList.addAll(stoppedCrawlStatusCache);
        } finally {
            crawlStatusesLock.unlock();
        }

        return crawlStatusList;
    }

    public String getEventMonitorName()
    {
        return eventMonitorName;
    }

    /**
     * Null or empty tenant names are rejected before the lock is taken.
     */
    public boolean isCrawlingTenant(String tenant)
    {
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        crawlStatusesLock.lock();
        try {
            return startedCrawlStatusCachePerTenant.get(tenant) != null;
        } finally {
            crawlStatusesLock.unlock();
        }
    }

    public boolean isCrawlingTenants()
    {
        crawlStatusesLock.lock();
        try {
            return startedCrawlStatusCachePerTenant.size() > 0;
        } finally {
            crawlStatusesLock.unlock();
        }
    }

    /**
     * Idempotent: a second call for a started tenant keeps the existing status and its original
     * start time. Creation and start times come from one Instant, so they are equal.
     */
    public void startTenantCrawl(final String tenant)
    {
        crawlStatusesLock.lock();
        try {
            startedCrawlStatusCachePerTenant.computeIfAbsent(tenant, (missingTenant) -> {
                // CREATE IECRAWL STATUS
                final MutableIncrementalCrawlStatus lazyIeCrawlStatus = new MutableIncrementalCrawlStatus(missingTenant);

                // SET IECRAWL STATUS DATES
                final Instant now = Instant.now();
                lazyIeCrawlStatus.setCrawlCreationTimeInEpochMilli(now.toEpochMilli());
                lazyIeCrawlStatus.setCrawlStartTimeInEpochMilli(now.toEpochMilli());

                return lazyIeCrawlStatus;
            });
        } finally {
            crawlStatusesLock.unlock();
        }
    }

    /**
     * Returns false when the tenant is not started. Otherwise the status gets an end time and
     * moves to the stopped list. A running crawl then skips the tenant's later transactions in
     * sendLoadedTransaction, but a transaction already past that check is still sent.
     */
    public boolean stopTenantCrawl(final String tenantToStop)
    {
        crawlStatusesLock.lock();
        try {
            MutableIncrementalCrawlStatus crawlStatus = startedCrawlStatusCachePerTenant.remove(tenantToStop);
            if (crawlStatus == null) {
                return false;
            }

            final Instant now = Instant.now();
            crawlStatus.setCrawlEndTimeInEpochMilli(now.toEpochMilli());

            stoppedCrawlStatusCache.add(crawlStatus);

            return true;
        } finally {
            crawlStatusesLock.unlock();
        }
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();
        builder.append("IncrementalCrawlStrategy [");
        builder.append("eventMonitorName='").append(eventMonitorName).append("', ");
        builder.append("maxEventsPerTransaction='").append(maxEventsPerTransaction).append("']");
        builder.append(" {").append(System.lineSeparator());

        builder.append("}");
        return builder.toString();
    }

    /**
     * Sends one loaded, possibly batched, transaction to its tenant's endpoint and flushes it,
     * adding its counters to stats only after the flush returns. The started-status check happens
     * once, under the lock, before any work; after that the local reference is used even if the
     * tenant is stopped meanwhile.
     */
    private void sendLoadedTransaction(final CrawlContext crawlContext, //
            final CrawlStats stats, //
            final LoadedTransaction loadedTransaction)
    {
        final MutableIncrementalCrawlStatus currentTransactionCrawlStatus;

        // GET CURRENT TENANT CRAWL STATUS AND CHECK IF STOPPED
        crawlStatusesLock.lock();
        try {
            currentTransactionCrawlStatus = startedCrawlStatusCachePerTenant.get(loadedTransaction.getTenant());
        } finally {
            crawlStatusesLock.unlock();
        }

        if (currentTransactionCrawlStatus == null) {
            logger.debug("Skip transaction '{}' processing: crawl stopped for tenant '{}'", //
                    loadedTransaction.getTransactionId(), //
                    loadedTransaction.getTenant());
            return;
        }

        // The tenant stays in the logging MDC while this transaction is processed and is removed
        // in the outer finally, so log lines written on this thread in between carry it.
        MDC.put("tenant", currentTransactionCrawlStatus.getTenant());
        try {
            // Paired with endTransactionProcessing in the finally below, so the status is closed
            // out even when building, sending or flushing fails; the count passed is the size of
            // the events map.
            currentTransactionCrawlStatus.startTransactionProcessing(loadedTransaction.getEvents().size());

            final TransactionOrderStats transactionOrderStats;
            try {
                final TransactionOrder transactionOrder = makeTransactionOrder(loadedTransaction);
                transactionOrderStats = transactionOrder.getStats().get();//

                final ICrawlEndPoint sdmClient = crawlContext.getContext(transactionOrder.getTenant()).getCrawlEndPoint();
                // Sent as a single-element list together with the shared transactionStatusManager,
                // the same object that purging later uses.
                sdmClient.sendIndexingOrders(Collections.singletonList(transactionOrder), transactionStatusManager);

                // EXECUTE TRANSACTION
                sdmClient.flush();

                // UPDATE STATS
                stats.nbTransactionProcessed += 1;
                stats.nbEventsProcessed += transactionOrderStats.getNbEvents();
                stats.nbPutRecord += transactionOrderStats.getNbPutRecord();
                stats.nbPutRecordLoadingFailure += transactionOrderStats.getNbPutRecordLoadingFailure();
                stats.nbDeleteRecord += transactionOrderStats.getNbDeleteRecord();
                stats.nbPutDataModelClass += transactionOrderStats.getNbPutDataModelClass();
                stats.nbPutDataModelClassLoadingFailure += transactionOrderStats.getNbPutDataModelClassLoadingFailure();
                stats.nbDeleteDataModelClass += transactionOrderStats.getNbDeleteDataModelClass();

            } finally {
                // UPDATE CRAWL STATUS
                currentTransactionCrawlStatus.endTransactionProcessing();
            }

            // LOG INFO
            logger.info("Processed transaction '{}' ({}) {{}\tphysicalTransactionIds={{}{}{}\t}{}\ttimestamp='{}'{}\tnbEvents='{}'{}\tnbPutRecord='{}'{}\tnbPutRecordLoadingFailure='{}'{}\tnbDeleteRecord='{}'{}\tnbPutDataModelClass='{}'{}\tnbPutDataModelClassLoadingFailure='{}'{}\tnbDeleteDataModelClass='{}'{}}", loadedTransaction.getTransactionId(), stats.nbTransactionProcessed, //
                    System.lineSeparator(), System.lineSeparator(), //
                    loadedTransaction.getPhysicalTransactionsIds().stream().map(t -> "\t\t" + t).collect(Collectors.joining(System.lineSeparator())), //
                    System.lineSeparator(), System.lineSeparator(), loadedTransaction.getTransactionInstant(), System.lineSeparator(), //
                    transactionOrderStats.getNbEvents(), System.lineSeparator(), //
                    transactionOrderStats.getNbPutRecord(), System.lineSeparator(), //
                    transactionOrderStats.getNbPutRecordLoadingFailure(), System.lineSeparator(), //
                    transactionOrderStats.getNbDeleteRecord(), System.lineSeparator(), //
                    transactionOrderStats.getNbPutDataModelClass(), System.lineSeparator(), //
                    transactionOrderStats.getNbPutDataModelClassLoadingFailure(), //
                    System.lineSeparator(), //
                    transactionOrderStats.getNbDeleteDataModelClass(), System.lineSeparator());

        } catch (Throwable throwable) {
            // Any failure is recorded on the tenant's status and rethrown unchanged, so it leaves
            // crawl without the final purge.
            currentTransactionCrawlStatus.setExecutionError(throwable);
            throw throwable;
        } finally {
            MDC.remove("tenant");
        }

        // PURGE PROCESSED TRANSACTIONS
        if (Duration.between(stats.lastPurgeInstant, Instant.now()).getSeconds() >= PURGE_INTERVAL_IN_SECONDS) {
            stats.lastPurgeInstant = Instant.now();
            stats.nbTransactionsPurged += purgeSentTransactionsFromEventMonitor(crawlContext);
        }
    }

    /**
     * Computes all transactions to process across all tenants.
     */
    private SortedSet<TransactionDetails> computeTransactionsToProcess(final CrawlContext crawlContext, //
            final int maxTransactionsToProcess)
    {
        final EventMonitorFacade eventMonitorFacade = new EventMonitorFacade(crawlContext);

        // LIST PHYSICAL TRANSACTIONS PER TENANT
        final SortedSet<TransactionDetails> transactionsToProcess = new TreeSet<>(TRANSACTION_DETAILS_TIMESTAMP_PRIORITY_COMPARATOR);

        // Decremented exactly once per tenant on every path (not started, unknown monitor,
        // success), so it is at least 1 whenever it divides the quota below.
        int nbTenantsRemaining = crawlContext.getTenants().size();
        int remainingTransactionsQuota = maxTransactionsToProcess;

        // FETCH EACH TENANT'S TRANSACTIONS, USING A FAIR USE ALGORITHM
        for (final String tenant : crawlContext.getTenants()) {
            try {
                // CHECK IF THE TENANT WAS STOPPED MEANWHILE (IN ANOTHER THREAD)
                final MutableIncrementalCrawlStatus currentTransactionCrawlStatus;
                crawlStatusesLock.lock();
                try {
                    currentTransactionCrawlStatus = startedCrawlStatusCachePerTenant.get(tenant);
                } finally {
                    crawlStatusesLock.unlock();
                }

                if (currentTransactionCrawlStatus == null) {
                    // TENANT IS NOT CRAWLED
                    logger.debug("Skip tenant '{}': crawl not started", tenant);
                    --nbTenantsRemaining;
                    continue;
                }

                // FETCH A QUOTA OF TRANSACTIONS FOR CURRENT TENANT
                final List<TransactionDetails> transactionsFound;
                try {
                    // Fair share: each tenant asks for the unused quota divided by the tenants
                    // still to visit, so quota one tenant leaves unused passes to later ones.
                    // Example with 100 and three tenants: the first asks 33 and gets 10, leaving
                    // 90 for two, so the second asks 45; if it gets 45, the third asks 45.
                    // Math.max keeps each request at 1 or more, so once the quota is spent each
                    // later tenant still gets one and the total can exceed the maximum.
                    final int nextQuota = Math.max(1, remainingTransactionsQuota / nbTenantsRemaining);
                    transactionsFound = eventMonitorFacade.listTransactions(//
                            tenant, //
                            eventMonitorName, //
                            nextQuota);
                    remainingTransactionsQuota -= transactionsFound.size();
                } catch (UnknownEventMonitorException unknownEventMonitor) {
                    // An unknown event monitor skips only this tenant; the remaining tenants are
                    // still listed.
                    logger.error("Unknown event monitor '{}' for tenant '{}', did you run an initial crawl ?", //
                            unknownEventMonitor.getEventMonitorName(), //
                            unknownEventMonitor.getTenant());
                    --nbTenantsRemaining;
                    continue;
                }

                // The tenant's status counts transactions as soon as they are listed, before any
                // of them is processed.
                currentTransactionCrawlStatus.addNbTransactionsAndGet(transactionsFound.size());

                if (logger.isInfoEnabled()) {
                    if (transactionsFound.isEmpty()) {
                        logger.info("No transactions available on event monitor '{}' of tenant '{}'", //
                                eventMonitorName, tenant);
                    } else {

                        logger.info(" Found '{}' transaction(s) on event monitor '{}' of tenant '{}' {{}{}{}}", transactionsFound.size(), eventMonitorName, tenant, System.lineSeparator(),
                                transactionsFound.stream().map((transactionDetails) -> {
                                    // The timestamp is divided by 1000 before
                                    // Instant.ofEpochMilli, so this log reads it as microseconds
                                    // since the epoch and shows it in the system default zone.
                                    return "\t" + transactionDetails.getTransactionId() + " [nbEvents='" + transactionDetails.getNbEvents() + "', timestamp='" + DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
                                            ZonedDateTime.ofInstant(Instant.ofEpochMilli(transactionDetails.getTimestamp() / 1000), ZoneId.systemDefault())) + "']";
                                }).collect(Collectors.joining(System.lineSeparator())), System.lineSeparator());
                    }
                }

                // Entries the comparator finds equal (same timestamp, tenant and id) collapse into
                // one.
                transactionsToProcess.addAll(transactionsFound);

                --nbTenantsRemaining;
            } catch (Throwable e) {
                // Any other failure while listing aborts the whole computation and propagates to
                // crawl, so no transaction is processed in this run.
                --nbTenantsRemaining;
                throw e;
            }
        }
        return transactionsToProcess;
    }

    /**
     * Delegates to the shared transactionStatusManager with this strategy's monitor name and
     * returns the count it reports, which callers add to nbTransactionsPurged.
     */
    private int purgeSentTransactionsFromEventMonitor(final CrawlContext crawlContext)
    {
        return transactionStatusManager.purgeSentTransactionsFromEventMonitor(crawlContext, eventMonitorName);
    }

    /**
     * Conversion of a loaded transaction into a transaction order.
     *
     * @param loadedTransaction the loaded transaction whose events are converted
     *
     * @return transaction order built from the events
     */
    private static final TransactionOrder makeTransactionOrder(final LoadedTransaction loadedTransaction)
    {
        // Each event visits the processor with the shared order list, so the processor both adds
        // indexing orders and counts events by kind. Events are visited in the iteration order of
        // the events map.
        final TransactionEventProcessor transactionEventProcessor = new TransactionEventProcessor(loadedTransaction.getRecords(), loadedTransaction.getTenant());
        final IndexingOrderList indexingOrderList = new IndexingOrderList(loadedTransaction.getTenant(), loadedTransaction.getTransactionId());
        loadedTransaction.getEvents().values().forEach((abstractEvent) -> {
            abstractEvent.accept(transactionEventProcessor, indexingOrderList);
        });

        // Counters are read only after every event has been visited, so the stats cover the whole
        // transaction.
        final TransactionOrderStats transactionOrderStats = new TransactionOrderStats(//
                transactionEventProcessor.getNbEvents(), //
                transactionEventProcessor.getNbPutRecord(), //
                transactionEventProcessor.getNbPutRecordLoadingFailure(), //
                transactionEventProcessor.getNbDeleteRecord(), //
                transactionEventProcessor.getNbPutDataModelClass(), //
                transactionEventProcessor.getNbPutDataModelClassLoadingFailure(), //
                transactionEventProcessor.getNbDeleteDataModelClass());

        return new TransactionOrder(loadedTransaction.getTenant(), //
                loadedTransaction.getTransactionId(), //
                loadedTransaction.getPhysicalTransactionsIds(), //
                indexingOrderList.getOrders(), //
                transactionOrderStats);
    }
}
