/*
 * Accepts batches of record-load requests, queues each one as a promise, and has a fixed pool of
 * worker tasks load them through RecordDataLoader instances, one per task, while Dropwizard
 * metrics track volume, failures and latency. The constructor builds the shared tenant context
 * cache, the admin loader service and one loader per thread, then submits one LoadRecordsTask per
 * thread; every task gets the same request queue and optional record cache. Every loadRecordsData
 * overload funnels into the eight-argument form. That form wraps any caller listener in
 * LoadRequestsMetricUpdater and enqueues the promise under closeLock. When onPromiseDone fires,
 * the updater records timing and counts before forwarding to the caller's listener, and close
 * flips the closed flag under the same lock before shutting things down.
 */
package com.ds.apollo.er.crawler.db;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.ds.apollo.er.crawler.CrawlerVariable;
import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.data.CachedRecord;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseLoadContextsTLCache;
import com.ds.apollo.er.crawler.util.ExecutorServiceHelper;
import com.ds.apollo.er.crawler.util.LogUncaughtExceptionHandler;
import com.ds.apollo.er.crawler.util.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.Closeable;
import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread safety rests on three things: closeLock for the open-to-closed transition, the blocking
 * queue for the hand-off to workers, and Dropwizard counters, histograms and timers, which accept
 * concurrent updates.
 */
@ThreadSafe
public class RecordDataLoaderService
        implements
        Closeable
{
    /**
     * Completion listener attached to every promise this service creates; it must be constructed
     * only once metrics is set, because its constructor starts the load-request timer immediately.
     */
    private class LoadRequestsMetricUpdater
            implements
            IRecordsPromiseCompletionListener
    {
        /**
         * The caller's own listener, notified after the metrics are updated; null when the caller
         * passed none.
         */
        @Nullable
        private final IRecordsPromiseCompletionListener   adaptee;

        /**
         * Started when the promise is built in loadRecordsData, before it is queued, so the
         * recorded time covers waiting in the queue as well as the load itself.
         */
        @Nonnull
        private final com.codahale.metrics.Timer.Context  timerCtx;

        /**
         * Used when the caller gave no listener, so only metrics are updated on completion.
         */
        public LoadRequestsMetricUpdater()
        {
            this(null);
        }

        public LoadRequestsMetricUpdater(IRecordsPromiseCompletionListener adaptee)
        {
            this.adaptee = adaptee;
            this.timerCtx = metrics.timeLoadRequest();
        }

        @Override
        public void onPromiseDone(
                IRecordsPromise promise)
        {
            // Timing and request size are recorded for every outcome; the histogram gets the
            // number of records requested, not the number loaded.
            timerCtx.stop();
            metrics.storeLoadRequestSize(promise.getPromisedRecords()
                                                .size());
            if (promise.isSuccess())
            {
                IRecordsPromise.Result result;
                try
                {
                    // isSuccess was already true here. An interrupt restores the thread's
                    // interrupt flag before rethrowing unchecked, and either exception propagates
                    // out before the adaptee is called.
                    result = promise.getResult();
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread()
                          .interrupt();
                    throw new RuntimeException("interrupted",
                                               e);
                }
                catch (ExecutionException e)
                {
                    throw new RuntimeException(e);
                }
                // Per-kind counters exist only for kinds that are not dependent; a dependent kind
                // updates the totals alone.
                if (!promise.getPromisedRecordsKind()
                            .isDependent())
                {
                    metrics.loadedCounterPerKind.get(promise.getPromisedRecordsKind())
                                                .inc(result.getLoadedRecords()
                                                           .size());
                    metrics.loadingFailuresCounterPerKind.get(promise.getPromisedRecordsKind())
                                                         .inc(result.getLoadingFailures()
                                                                    .size());
                }
                // Example: 10 records requested, with 8 loaded and 2 failed, adds 8 to loaded and
                // 2 to loading failures overall and, for a non-dependent kind, also for that kind.
                metrics.loadedCounter.inc(result.getLoadedRecords()
                                                .size());
                metrics.loadingFailuresCounter.inc(result.getLoadingFailures()
                                                         .size());
            }
            else
            {
                // On a failed promise no result is read and every promised record counts as a
                // failure, so a failed request of 10 adds 10 to the failure counters and nothing
                // to loaded.
                if (!promise.getPromisedRecordsKind()
                            .isDependent())
                {
                    metrics.loadingFailuresCounterPerKind.get(promise.getPromisedRecordsKind())
                                                         .inc(promise.getPromisedRecords()
                                                                     .size());
                }
                metrics.loadingFailuresCounter.inc(promise.getPromisedRecords()
                                                          .size());
            }
            // Forwarding comes last, so the caller's listener runs after the metrics for this
            // promise are already updated.
            if (adaptee != null)
            {
                adaptee.onPromiseDone(promise);
            }
        }
    }

    /**
     * Holds one MetricRegistry containing a queue-size gauge, a request-size histogram, a request
     * timer, two overall counters, and per-kind counters for the kinds whose isDependent is false.
     */
    private class Metrics
            implements
            IRecordDataLoaderServiceMetrics
    {
        private final MetricRegistry         metrics                   = new MetricRegistry();

        private final Histogram              loadRequestsSizesHistogram;

        private final Timer                  loadRequestsTimer;

        private final Counter                loadingFailuresCounter;

        private final Counter                loadedCounter;

        /**
         * Keys are only non-dependent kinds; a lookup for any other kind returns null, which the
         * per-kind getters turn into an exception.
         */
        private final Map<RecordKind, Counter> loadingFailuresCounterPerKind   = new HashMap<>();

        private final Map<RecordKind, Counter> loadedCounterPerKind            = new HashMap<>();

        public Metrics()
        {
            // The gauge reads the outer queue on every report, so it shows the current backlog
            // rather than a stored value.
            metrics.register(ERCrawlerConstants.Crawler.RecordDataLoaderService.Metric.LOAD_REQUESTS_QUEUE_SIZE.getRegistryName(),
                             (Gauge<Integer>) () -> getLoadRequestsQueueSize());
            loadRequestsSizesHistogram = metrics.histogram(ERCrawlerConstants.Crawler.RecordDataLoaderService.Metric.LOAD_REQUESTS_SIZES.getRegistryName());
            loadRequestsTimer = metrics.timer(ERCrawlerConstants.Crawler.RecordDataLoaderService.Metric.LOAD_REQUESTS.getRegistryName());
            loadedCounter = metrics.counter(ERCrawlerConstants.Crawler.RecordDataLoaderService.Metric.LOADED.getRegistryName());
            loadingFailuresCounter = metrics.counter(ERCrawlerConstants.Crawler.RecordDataLoaderService.Metric.LOADING_FAILURE.getRegistryName());
            for (RecordKind kind : RecordKind.values())
            {
                if (!kind.isDependent())
                {
                    // Per-kind counter names come from the base metric's registry name plus the
                    // lower-cased enum constant name.
                    loadingFailuresCounterPerKind.put(kind,
                                                      metrics.counter(ERCrawlerConstants.Crawler.RecordDataLoaderService.Metric.LOADING_FAILURE.getRegistryName(kind.name()
                                                                                                                                                                    .toLowerCase())));
                    loadedCounterPerKind.put(kind,
                                             metrics.counter(ERCrawlerConstants.Crawler.RecordDataLoaderService.Metric.LOADED.getRegistryName(kind.name()
                                                                                                                                                  .toLowerCase())));
                }
            }
        }

        @Override
        public MetricSet asMetricSet()
        {
            // The registry itself is the MetricSet, so a consumer that registers it sees every
            // metric created in the constructor.
            return metrics;
        }

        @Override
        public long getLoadedCount()
        {
            return loadedCounter.getCount();
        }

        @Override
        public long getLoadedCount(
                RecordKind kind)
        {
            // A dependent kind has no counter, so it raises UnsupportedOperationException naming
            // the kind instead of returning zero.
            Counter counter = loadedCounterPerKind.get(kind);
            if (counter == null)
            {
                throw new UnsupportedOperationException(kind.toString());
            }
            return counter.getCount();
        }

        @Override
        public long getLoadingFailureCount()
        {
            return loadingFailuresCounter.getCount();
        }

        @Override
        public long getLoadingFailureCount(
                RecordKind kind)
        {
            Counter counter = loadingFailuresCounterPerKind.get(kind);
            if (counter == null)
            {
                throw new UnsupportedOperationException(kind.toString());
            }
            return counter.getCount();
        }

        @Override
        public int getLoadRequestsQueueSize()
        {
            // Reads the live outer queue, so the count reflects requests not yet taken by a
            // worker.
            return loadRequestsQueue.size();
        }

        @Override
        public Snapshot getLoadRequestsSizesSnapshot()
        {
            return loadRequestsSizesHistogram.getSnapshot();
        }

        @Override
        public Snapshot getLoadRequestsSnapshot()
        {
            // Dropwizard timer snapshots hold durations in nanoseconds, here measured from promise
            // creation to completion.
            return loadRequestsTimer.getSnapshot();
        }

        public void storeLoadRequestSize(
                int size)
        {
            loadRequestsSizesHistogram.update(size);
        }

        /**
         * The returned context must be stopped to record a duration; LoadRequestsMetricUpdater
         * does this in onPromiseDone.
         */
        public Timer.Context timeLoadRequest()
        {
            return loadRequestsTimer.time();
        }
    }

    private static final Logger                      LOGGER                                                  = LoggerFactory.getLogger(RecordDataLoaderService.class);

    /**
     * Unbounded FIFO shared with every LoadRecordsTask; loadRecordsData is the only producer in
     * this class.
     */
    @Nonnull
    protected final LinkedBlockingQueue<IRecordsPromise>    loadRequestsQueue;

    @Nonnull
    private final TenantDatabaseLoadContextsTLCache  tenantDatabaseLoadContextsTLCache;

    /**
     * One loader per worker: the loader at index i goes to the i-th submitted task, so no two
     * tasks share a loader.
     */
    @Nonnull
    private final RecordDataLoader[]                 recordDataLoaders;

    @Nonnull
    private final ExecutorService                    executor;

    @Nonnull
    private final AdminRecordLoaderService           adminRecordLoaderSvc;

    @Nonnull
    private final DateTimeFormatter                  outputDateTimeFormatter;

    @Nonnull
    private final Metrics                            metrics;

    /**
     * Guards the closed flag so that closing and enqueueing cannot interleave.
     */
    @Nonnull
    private final Object                             closeLock = new Object();

    private volatile boolean                         closed                                                  = false;

    /**
     * Uses the crawler's default index date-time formatter.
     */
    public RecordDataLoaderService(
            TenantDatabaseContextFactory contextFactory,
            SelectableSets selectableSets,
            int concurrentLevel,
            boolean adminEnabled)
    {
        this(contextFactory,
             selectableSets,
             concurrentLevel,
             adminEnabled,
             ERCrawlerConstants.INDEX_DEFAULT_DATE_TIME_FORMATTER);
    }

    public RecordDataLoaderService(
            TenantDatabaseContextFactory contextFactory,
            SelectableSets selectableSets,
            int concurrentLevel,
            boolean adminEnabled,
            DateTimeFormatter outputDateTimeFormatter)
    {
        // Default record cache: entries expire five minutes after last access, values are soft
        // references the garbage collector may clear under memory pressure, and at most 256
        // entries are kept. The raw concurrentLevel reaches CacheBuilder before the clamping
        // below, and CacheBuilder rejects a non-positive level with its own
        // IllegalArgumentException.
        this(contextFactory,
             selectableSets,
             concurrentLevel,
             adminEnabled,
             outputDateTimeFormatter,
             CacheBuilder.newBuilder()
                         .concurrencyLevel(concurrentLevel)
                         .expireAfterAccess(5,
                                            TimeUnit.MINUTES)
                         .softValues()
                         .maximumSize(256)
                         .<String, CachedRecord> build());
    }

    public RecordDataLoaderService(
            TenantDatabaseContextFactory contextFactory,
            SelectableSets selectableSets,
            int concurrentLevel,
            boolean adminEnabled,
            DateTimeFormatter outputDateTimeFormatter,
            Cache<String, CachedRecord> cache)
    {
        // A non-positive level is an error. A level above MAX_CONCURRENCY_LEVEL_LIMIT is only
        // warned about and then lowered to the limit by the clamp, while a level at or under the
        // limit passes unchanged.
        if (concurrentLevel <= 0)
        {
            throw new IllegalArgumentException("concurrentLevel MUST BE > 0");
        }
        if (concurrentLevel > ERCrawlerConstants.Crawler.RecordDataLoaderService.MAX_CONCURRENCY_LEVEL_LIMIT)
        {
            LOGGER.warn("The provided concurrency level configuration is too high ('{}'), it will be forced to max limit ('{}')",
                        concurrentLevel,
                        ERCrawlerConstants.Crawler.RecordDataLoaderService.MAX_CONCURRENCY_LEVEL_LIMIT);
        }
        concurrentLevel = Math.max(1,
                                   Math.min(ERCrawlerConstants.Crawler.RecordDataLoaderService.MAX_CONCURRENCY_LEVEL_LIMIT,
                                            concurrentLevel));
        // Shared by the admin service, every loader and every task; its size and its expiry after
        // last access, in seconds, come from crawler variables read once here.
        tenantDatabaseLoadContextsTLCache = new TenantDatabaseLoadContextsTLCache(contextFactory,
                                                                                  selectableSets,
                                                                                  CrawlerVariable.IntVariable.DATABASE_CONTEXT_CACHE_SIZE_PER_THREAD.getValue(),
                                                                                  CrawlerVariable.IntVariable.DATABASE_CONTEXT_CACHE_EXPIRATION_TIME_AFTER_LAST_ACCESS_IN_SECONDS.getValue());
        // Capacity Integer.MAX_VALUE makes the queue effectively unbounded, so producers are never
        // held back by worker speed.
        loadRequestsQueue = new LinkedBlockingQueue<>(Integer.MAX_VALUE);
        this.adminRecordLoaderSvc = new AdminRecordLoaderService(tenantDatabaseLoadContextsTLCache,
                                                                 adminEnabled);
        // Worker threads are named RecordDataLoader-0, RecordDataLoader-1 and so on, and an
        // exception escaping a task is logged through LOGGER.
        ThreadFactoryBuilder tfb = new ThreadFactoryBuilder();
        tfb.setNameFormat("RecordDataLoader-%d");
        tfb.setUncaughtExceptionHandler(new LogUncaughtExceptionHandler(LOGGER));
        // The fixed pool has exactly as many threads as tasks submitted below, so each task holds
        // a thread of its own while it runs.
        executor = Executors.newFixedThreadPool(concurrentLevel,
                                                tfb.build());
        recordDataLoaders = new RecordDataLoader[concurrentLevel];
        this.outputDateTimeFormatter = Objects.requireNonNull(outputDateTimeFormatter,
                                                              "outputDateTimeFormatter");
        // All loaders are built before any task starts; a MatrixException from any of them aborts
        // construction as an unchecked exception.
        for (int i = 0; i < concurrentLevel; i++)
        {
            try
            {
                recordDataLoaders[i] = new RecordDataLoader(tenantDatabaseLoadContextsTLCache,
                                                            adminRecordLoaderSvc,
                                                            selectableSets,
                                                            outputDateTimeFormatter);
            }
            catch (MatrixException e)
            {
                throw new RuntimeException(e);
            }
        }
        // One task per pool thread, each with its own loader; Optional.ofNullable turns a null
        // cache argument into an empty Optional, which lets the service run without a record
        // cache.
        for (int i = 0
                ; i < concurrentLevel
                ; i++)
        {
            executor.execute(new LoadRecordsTask(LOGGER,
                                                 tenantDatabaseLoadContextsTLCache,
                                                 recordDataLoaders[i],
                                                 loadRequestsQueue,
                                                 Optional.ofNullable(cache)));
        }
        LOGGER.info("Record data loader service started - Concurrency level set to '{}'",
                    concurrentLevel);
        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug(selectableSets.toString());
        }
        // Assigned last, after the workers are running. LoadRequestsMetricUpdater dereferences
        // this field, but it is only created from loadRecordsData, after construction returns.
        metrics = new Metrics();
    }

    @Override
    public void close()
            throws IOException
    {
        // The lock makes close idempotent, so only the first caller performs the shutdown, and
        // loadRecordsData checks the flag under the same lock before it enqueues.
        synchronized (closeLock)
        {
            if (closed)
            {
                return;
            }
            closed = true;
        }
        // Runs outside the lock, so a concurrent loadRecordsData waits only for the flag flip. The
        // executor is shut down with a zero timeout before the admin service and context cache
        // given to its tasks are closed.
        ExecutorServiceHelper.shutdown(LOGGER,
                                       executor,
                                       0,
                                       TimeUnit.SECONDS);
        adminRecordLoaderSvc.close();
        tenantDatabaseLoadContextsTLCache.close();
        LOGGER.info("Record data loader service stopped");
    }

    /**
     * Returns the live Metrics instance, so readings change as requests complete.
     */
    public IRecordDataLoaderServiceMetrics getMetrics()
    {
        return metrics;
    }

    public DateTimeFormatter getOutputDateTimeFormatter()
    {
        return outputDateTimeFormatter;
    }

    public IRecordsPromise loadRecordsData(
            RecordKind recordsKind,
            String tenant,
            List<RecordDescription> recordsDescriptions,
            boolean mustLoadDependents)
            throws InterruptedException
    {
        // These overloads fill in the actor name "UNK", no transaction id, useCache false and
        // no listener.
        return loadRecordsData("UNK",
                               recordsKind,
                               tenant,
                               null,
                               recordsDescriptions,
                               mustLoadDependents,
                               false,
                               null);
    }

    public IRecordsPromise loadRecordsData(
            RecordKind recordsKind,
            String tenant,
            List<RecordDescription> recordsDescriptions,
            boolean mustLoadDependents,
            boolean useCache)
            throws InterruptedException
    {
        return loadRecordsData("UNK",
                               recordsKind,
                               tenant,
                               null,
                               recordsDescriptions,
                               mustLoadDependents,
                               useCache,
                               null);
    }

    public IRecordsPromise loadRecordsData(
            String actorName,
            RecordKind recordsKind,
            String tenant,
            String transactionId,
            List<RecordDescription> recordsDescriptions,
            boolean mustLoadDependents,
            boolean useCache)
            throws InterruptedException
    {
        // Unlike the other overloads, this one passes transactionId through
        // Strings.requireNotNullOrEmpty before delegating.
        return loadRecordsData(actorName,
                               recordsKind,
                               tenant,
                               Strings.requireNotNullOrEmpty(transactionId,
                                                             "transactionId"),
                               recordsDescriptions,
                               mustLoadDependents,
                               useCache,
                               null);
    }

    /**
     * Same defaults as the first overloads, but with the given actor name.
     */
    public IRecordsPromise loadRecordsData(
            String actorName,
            RecordKind recordsKind,
            String tenant,
            List<RecordDescription> recordsDescriptions,
            boolean mustLoadDependents)
            throws InterruptedException
    {
        return loadRecordsData(actorName,
                               recordsKind,
                               tenant,
                               null,
                               recordsDescriptions,
                               mustLoadDependents,
                               false,
                               null);
    }

    /**
     * The listener passed here is wrapped, not replaced, so metrics still update before it runs.
     */
    public IRecordsPromise loadRecordsData(
            String actorName,
            RecordKind recordsKind,
            String tenant,
            List<RecordDescription> recordsDescriptions,
            boolean mustLoadDependents,
            IRecordsPromiseCompletionListener completedPromiseListener)
            throws InterruptedException
    {
        return loadRecordsData(actorName,
                               recordsKind,
                               tenant,
                               null,
                               recordsDescriptions,
                               mustLoadDependents,
                               false,
                               completedPromiseListener);
    }

    /**
     * Every overload ends here; the promise is built first, so its timer starts before the request
     * takes its place in the queue.
     */
    public IRecordsPromise loadRecordsData(
            String actorName,
            RecordKind recordsKind,
            String tenant,
            String transactionId,
            List<RecordDescription> recordsDescriptions,
            boolean mustLoadDependents,
            boolean useCache,
            IRecordsPromiseCompletionListener completedPromiseListener)
            throws InterruptedException
    {
        // A null or empty list is rejected before any promise or timer is created, so it leaves no
        // trace in the metrics.
        if ((recordsDescriptions == null) || recordsDescriptions.isEmpty())
        {
            throw new IllegalArgumentException("descs is null or empty");
        }
        RecordsPromise promise;
        // Both branches wrap a metrics updater around the listener; the first gives it no adaptee.
        if (completedPromiseListener == null)
        {
            promise = new RecordsPromise(actorName,
                                         recordsKind,
                                         tenant,
                                         transactionId,
                                         recordsDescriptions,
                                         mustLoadDependents,
                                         useCache,
                                         new LoadRequestsMetricUpdater());
        }
        else
        {
            promise = new RecordsPromise(actorName,
                                         recordsKind,
                                         tenant,
                                         transactionId,
                                         recordsDescriptions,
                                         mustLoadDependents,
                                         useCache,
                                         new LoadRequestsMetricUpdater(completedPromiseListener));
        }
        // The check and the put hold the close lock, so no request is enqueued once close has
        // begun. Since the queue is unbounded, put does not block in practice, although it is
        // still declared to throw InterruptedException.
        synchronized (closeLock)
        {
            if (closed)
            {
                throw new IllegalStateException("stopped");
            }
            loadRequestsQueue.put(promise);
        }
        // The caller gets the same promise object that was queued, and a worker completes it.
        return promise;
    }
}
