/*
 * Worker loop that takes promises from a blocking queue and completes each one on the current
 * thread. For each promise, it resolves the tenant database context and serves records from the
 * optional cache when a cached copy is new enough. The remaining records are loaded in one
 * RecordDataLoader call and cached, dependent records are derived if requested, and setSuccess is
 * called. If the batch load throws a RecordDataLoaderException for more than one record, each
 * record is retried alone so the broken ones can be singled out. Other failures go to setFailure.
 * The loop ends when the thread is interrupted.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.data.CachedRecord;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseContextsProvider;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.util.MDCAwareRunnable;
import com.google.common.cache.Cache;
import com.google.common.collect.Iterables;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;

class LoadRecordsTask extends MDCAwareRunnable
{
    /*
     * --------------------------------------------------------------------------------------------
     * Instance fields.
     * --------------------------------------------------------------------------------------------
     */
    @Nonnull
    private final Logger logger;

    @Nonnull
    private final ITenantDatabaseContextsProvider dbContextsProvider;

    @Nonnull
    private final RecordDataLoader recordDataLoader;

    @Nonnull
    private final BlockingQueue<IRecordsPromise> loadRequestsQueue;

    @Nonnull
    private final Optional<Cache<String, CachedRecord>> optRecordCache;

    /*
     * --------------------------------------------------------------------------------------------
     * Constructors.
     * --------------------------------------------------------------------------------------------
     */
    public LoadRecordsTask(
            final Logger logger,
            final ITenantDatabaseContextsProvider dbContextsProvider,
            final RecordDataLoader recordDataLoader,
            final BlockingQueue<IRecordsPromise> loadRequestsQueue,
            final Optional<Cache<String, CachedRecord>> optRecordCache)
    {
        this.logger = Objects.requireNonNull(logger, "logger");
        this.dbContextsProvider = Objects.requireNonNull(dbContextsProvider, "dbContextsProvider");
        this.recordDataLoader = Objects.requireNonNull(recordDataLoader, "recordDataLoader");
        this.loadRequestsQueue = Objects.requireNonNull(loadRequestsQueue, "loadRequestsQueue");
        this.optRecordCache = Objects.requireNonNull(optRecordCache, "optRecordCache");
    }

    /*
     * --------------------------------------------------------------------------------------------
     * Overrides/Implementations.
     * --------------------------------------------------------------------------------------------
     */
    @Override
    public void _run()
    {
        Thread th = Thread.currentThread();
        try
        {
            // The interrupt flag is checked before each take, so an interrupt set during loading
            // stops the loop after the current promise.
            while (!th.isInterrupted())
            {
                final IRecordsPromise promise;
                try
                {
                    promise = this.loadRequestsQueue.take();
                }
                catch (InterruptedException iex)
                {
                    // take cleared the flag when throwing, so it is set again for code further up
                    // the thread.
                    th.interrupt();
                    this.logger.debug("LoadRecordsTask has been interrupted");
                    break;
                }

                // loadRecords catches Throwable itself, so one failing promise does not stop this
                // loop.
                LoadRecordsTask.loadRecords(
                        this.logger,
                        this.dbContextsProvider,
                        this.recordDataLoader,
                        this.optRecordCache,
                        promise);
            }
        }
        catch (Exception ex)
        {
            // Any Exception still escaping, for example from a promise's setFailure, is logged and
            // ends the loop.
            this.logger.error(ex.getMessage(), ex);
        }
    }

    /*
     * --------------------------------------------------------------------------------------------
     * Private logic methods.
     * --------------------------------------------------------------------------------------------
     */
    private static final void loadRecords(
            final Logger logger,
            final ITenantDatabaseContextsProvider dbContextsProvider,
            final RecordDataLoader recordDataLoader,
            final Optional<Cache<String, CachedRecord>> optRecordCache,
            final IRecordsPromise promise)
    {
        // Left null until the cache step finishes; the catch block uses null here to tell that the
        // failure came too early for a one-by-one retry.
        List<RecordDescription> promisedRecords = null;
        DateTimeFormatter dbDateTimeFormatter = null;
        final List<Record> loadedRecords = new ArrayList<>();

        try
        {
            if (logger.isTraceEnabled())
            {
                logger.trace("Processing promise '{}'", promise.getId());
            }

            final TenantDatabaseContext dbContext = dbContextsProvider.getTenantDatabaseContext(promise.getTenant());

            // Turns the tenant database's date format pattern into a java.time formatter, used for
            // cache copies and dependent records.
            dbDateTimeFormatter = DateTimeFormatter.ofPattern(dbContext.getDatabaseDateFormat().toPattern());

            // The cache is used only when one is configured and the promise allows it; the result
            // lists the descriptions still to be loaded, and cache hits are already added to
            // loadedRecords.
            if (optRecordCache.isPresent() && promise.useCache())
            {
                promisedRecords = LoadRecordsTask.loadRecordsFromCache(
                        logger,
                        optRecordCache.get(),
                        promise.getTenant(),
                        promise.getPromisedRecords(),
                        loadedRecords,
                        dbDateTimeFormatter,
                        recordDataLoader.getOutputDateTimeFormatter());
            }
            else
            {
                promisedRecords = promise.getPromisedRecords();
            }

            // When the cache served every record, the loader is not called at all.
            if (promisedRecords.size() > 0)
            {
                LoadRecordsTask.loadPromisedRecords(
                        dbContext,
                        recordDataLoader,
                        optRecordCache,
                        promise,
                        promisedRecords,
                        loadedRecords);
            }

            final List<Record> loadedDependentRecords;
            if (promise.mustLoadDependents())
            {
                loadedDependentRecords = LoadRecordsTask.computeDependentRecords(
                        logger,
                        loadedRecords,
                        dbDateTimeFormatter,
                        recordDataLoader.getOutputDateTimeFormatter());
            }
            else
            {
                loadedDependentRecords = new ArrayList<>();
            }

            promise.setSuccess(loadedRecords, loadedDependentRecords);
        }
        catch (Throwable ex)
        {
            // A retry happens only when the failure is a RecordDataLoaderException raised after
            // the cache step and covers more than one record; a single record cannot be narrowed
            // down further.
            final boolean attemptOneByOneLoading = (promisedRecords != null
                    && dbDateTimeFormatter != null &&
                    promisedRecords.size() > 1 &&
                    (ex instanceof RecordDataLoaderException));

            if (attemptOneByOneLoading)
            {
                //
                // We'll attempt to load the records sequentially as to identify which is/are really broken.
                //
                final List<Throwable> loadingFailures = new ArrayList<>();

                // Each remaining description is loaded on its own; for example, of 5 records, 3
                // may load and 2 may fail, giving a success with 3 records plus any cache hits,
                // and 2 failures.
                for (RecordDescription r : promisedRecords)
                {
                    try
                    {
                        recordDataLoader
                                .load(
                                        promise.getTenant(),
                                        promise.getPromisedRecordsKind(),
                                        Arrays.asList(r),
                                        promise.getTransactionId())
                                .forEach(l -> loadedRecords.add(l));
                    }
                    catch (Throwable loadingFailure)
                    {
                        loadingFailures.add(loadingFailure);
                    }
                }

                // Any loaded record, including those served from cache earlier, makes the promise
                // a success that carries the individual failures.
                if (loadedRecords.size() > 0)
                {
                    final List<Record> loadedDependentRecords;
                    if (promise.mustLoadDependents())
                    {
                        loadedDependentRecords = LoadRecordsTask.computeDependentRecords(
                                logger,
                                loadedRecords,
                                dbDateTimeFormatter,
                                recordDataLoader.getOutputDateTimeFormatter());
                    }
                    else
                    {
                        loadedDependentRecords = Collections.emptyList();
                    }
                    promise.setSuccess(loadedRecords, loadedDependentRecords, loadingFailures);
                }
                else if (loadingFailures.size() > 0)
                {
                    // Nothing loaded: only the last failure is reported, and the earlier ones are
                    // dropped.
                    promise.setFailure(Iterables.getLast(loadingFailures));
                }
                else
                {
                    // Reached when every single-record load returned no records without throwing.
                    promise.setFailure(
                            new IllegalStateException(
                                    "No loading failures available, but something went wrong while loading records"));
                }
            }
            else
            {
                promise.setFailure(ex);
            }
        }
    }

    /**
     * Builds dependent records for each loaded record in order; an exception for one record is
     * logged and skipped, so the other records' dependents are kept.
     */
    private static List<Record> computeDependentRecords(
            final Logger logger,
            final List<Record> loadedRecords,
            final DateTimeFormatter dbDateTimeFormatter,
            final DateTimeFormatter outputDateTimeFormatter)
    {
        final List<Record> loadedDependentRecords = new ArrayList<>();

        //
        // Now fetch results dependent records.
        //
        for (Record result : loadedRecords)
        {
            try
            {
                final List<Record> pdRecords = RecordFactory.makeDependentRecords(
                        logger,
                        result,
                        dbDateTimeFormatter,
                        outputDateTimeFormatter);

                loadedDependentRecords.addAll(pdRecords);
            }
            catch (Exception ex)
            {
                logger.error(
                        "An error happened while loading '{}' of kind '{}' dependent records: '{}'",
                        result.getId(),
                        result.getKind().name(),
                        ex.getMessage(), ex);
            }
        }

        return loadedDependentRecords;
    }

    /**
     * Loads all remaining descriptions in one loader call, caches each result when caching
     * applies, and appends it to loadedRecords; a RecordDataLoaderException propagates to trigger
     * the one-by-one retry.
     */
    private static final void loadPromisedRecords(
            final TenantDatabaseContext dbContext,
            final RecordDataLoader recordDataLoader,
            final Optional<Cache<String, CachedRecord>> optRecordCache,
            final IRecordsPromise promise,
            final List<RecordDescription> promisedRecords,
            final List<Record> loadedRecords)
            throws RecordDataLoaderException
    {
        //
        // Load records...
        //
        final List<Record> loadedRecs = recordDataLoader.load(
                promise.getTenant(),
                promise.getPromisedRecordsKind(),
                promisedRecords,
                promise.getTransactionId());

        // Ahora cacheo los records que traje si y solo si estoy usando el cache.
        loadedRecs.forEach(l -> {

            if (optRecordCache.isPresent() && promise.useCache())
            {
                // The cache key uses the same tenant_id format as the lookup in
                // loadRecordsFromCache, so later promises can find this record.
                final CachedRecord cachedRecord = new CachedRecord(l);
                optRecordCache.get().put(LoadRecordsTask.getRecordCacheIdentifier(dbContext.getTenant(), l), cachedRecord);
            }

            loadedRecords.add(l);
        });
    }

    /**
     * Only descriptions with a cache minimal instant are looked up, using getAllPresent, which
     * never loads missing keys. A hit is used when its cached instant is equal to or after that
     * minimal instant. For example, with A (t5), B (no instant) and C (t5) requested, and A cached
     * at t7 and C at t3, A is served and [B, C] is returned.
     */
    private static final List<RecordDescription> loadRecordsFromCache(
            final Logger logger,
            final Cache<String, CachedRecord> recordCache,
            final String tenant,
            final List<RecordDescription> promisedRecords,
            final List<Record> loadedRecords,
            final DateTimeFormatter dbDateTimeFormatter,
            final DateTimeFormatter outputDateTimeFormatter)
    {
        final List<RecordDescription> currentPromisedRecords;

        final List<String> cachedRecIds = promisedRecords
                .stream()
                .filter(r -> r.getCacheMinimalInstant().isPresent())
                .map(r -> LoadRecordsTask.getRecordCacheIdentifier(tenant, r))
                .collect(Collectors.toList());

        if (cachedRecIds.size() > 0)
        {
            // The list is copied, so removing served descriptions does not change the promise's
            // own list.
            currentPromisedRecords = new ArrayList<>(promisedRecords);
            // OK, those promised records that I need to resolve are cacheables, so, try to get them from there.
            final Map<String, CachedRecord> cachedRecords = recordCache.getAllPresent(cachedRecIds);
            if (cachedRecords.size() > 0)
            {
                // Check if each record has to be served from cache.
                for (final Iterator<RecordDescription> i = currentPromisedRecords.iterator(); i.hasNext();)
                {
                    final RecordDescription r = i.next();
                    final CachedRecord cached = cachedRecords.get(LoadRecordsTask.getRecordCacheIdentifier(tenant, r));
                    r.getCacheMinimalInstant().ifPresent(cachedInstant -> {
                        if (cached != null && (cached.getCachedInstant().equals(cachedInstant)
                                || cached.getCachedInstant().isAfter(cachedInstant)))
                        {
                            // El record en memoria es el mismo o mas nuevo que el que estoy necesitando, lo cargo de aqui y elimino en la lista de records para cargar desde el data loader.
                            i.remove();
                            // A new Record built from the cached one is handed out, not the cached
                            // instance itself.
                            final Record dupRecord = new Record(cached.getRecord());
                            loadedRecords.add(dupRecord);
                        }
                    });
                }
            }
        }
        else
        {
            // With no cacheable descriptions, the promise's list is returned unchanged.
            currentPromisedRecords = promisedRecords;
        }

        return currentPromisedRecords;
    }

    /**
     * Both overloads must build the key the same way, as tenant_id, so records cached after
     * loading match descriptions looked up later.
     */
    private static final String getRecordCacheIdentifier(final String tenant, final Record record)
    {
        return (tenant + "_" + record.getId());
    }

    private static final String getRecordCacheIdentifier(final String tenant, final RecordDescription r)
    {
        return (tenant + "_" + r.getId());
    }
}
