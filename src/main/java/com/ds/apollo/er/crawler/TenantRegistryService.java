/*
 * Tracks which tenants are registered for one activity and hands out each tenant's crawl resource
 * and crawl end points. The status cache holds one TenantStatus per tenant. A background task
 * refreshes it every second, and registerTenant and unregisterTenant rewrite entries atomically
 * through compute, keeping the CrawlResource and flipping only the registered flag. An optional
 * second task fills the stats cache from the status cache. close shuts both updaters down, and the
 * getters guarded by assertNotClosed fail after that.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextsTLCache;
import com.ds.apollo.er.crawler.db.tenant.TenantStats;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.util.ExecutorServiceHelper;
import com.ds.apollo.er.crawler.util.LogUncaughtExceptionHandler;
import com.ds.apollo.er.crawler.util.Reference;
import com.ds.apollo.er.crawler.util.Strings;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
public class TenantRegistryService
implements
    Closeable,
    ITenantRegistryService
{

    private static final Logger LOGGER = LoggerFactory.getLogger(TenantRegistryService.class);

    /**
     * Logs any exception that escapes a thread of either updater executor.
     */
    private static final LogUncaughtExceptionHandler UNCAUGHT_EXCEPTION_HANDLER =
        new LogUncaughtExceptionHandler(LOGGER);

    /**
     * Used in the updater thread names and stamped on new status entries created by
     * registerTenant.
     */
    @Nonnull
    private final String activity;

    @Nonnull
    private final TenantDatabaseContextsTLCache tenantDbContextsTLCache;

    @Nonnull
    private final UpdateTenantStatusCacheTask updateTenantStatusCacheTask;

    /**
     * Null when stats are disabled; refresh requests then skip the forced stats pass and only read
     * the cache.
     */
    @Nullable
    private final UpdateTenantStatsCacheTask updateTenantStatsCacheTask;

    @Nonnull
    private final ScheduledExecutorService tenantStatusCacheUpdaterSvc;

    /**
     * Created even when stats are disabled, so close can shut it down without a check.
     */
    @Nonnull
    private final ScheduledExecutorService tenantStatsCacheUpdaterSvc;

    @Nonnull
    private final TenantAwareObjectCache<TenantStats> tenantStatsCache;

    @Nonnull
    private final TenantAwareObjectCache<TenantStatus> tenantStatusCache;

    @Nonnull
    private final CrawlEndPointPool crawlEndPointPool;


    /**
     * Only the first caller of close gets past the lock; later calls return at once.
     */
    @Nonnull
    private final Object closeLock = new Object();

    /**
     * Volatile because assertNotClosed reads it without taking closeLock.
     */
    private volatile boolean closed = false;

    public TenantRegistryService(
        final TenantDatabaseContextFactory tenantDbContextFactory,
        final String activity,
        final String eventMonitorName,
        final boolean statsEnabled
    ) {
        // A random UUID serves as the crawler id when none is given.
        this(UUID.randomUUID().toString(), tenantDbContextFactory, activity, eventMonitorName, statsEnabled);
    }

    public TenantRegistryService(
        final String crawlerId,
        final TenantDatabaseContextFactory tenantDbContextFactory,
        final String activity,
        final String eventMonitorName,
        final boolean statsEnabled
    ) {
        Strings.requireNotNullOrEmpty(crawlerId, "crawlerId");
        this.activity = Strings.requireNotNullOrEmpty(activity, "activity");
        // One contexts cache is shared by the status task and the stats task.
        tenantDbContextsTLCache = new TenantDatabaseContextsTLCache(tenantDbContextFactory);
        crawlEndPointPool = new CrawlEndPointPool(crawlerId);
        tenantStatusCache = new TenantAwareObjectCache<>();
        tenantStatsCache = new TenantAwareObjectCache<>();
        final ThreadFactoryBuilder statusUpdaterThreadFactoryBuilder = new ThreadFactoryBuilder();
        statusUpdaterThreadFactoryBuilder.setNameFormat("TenantStatusCacheUpdater-" + activity + "-%d");
        statusUpdaterThreadFactoryBuilder.setDaemon(true);
        statusUpdaterThreadFactoryBuilder.setUncaughtExceptionHandler(UNCAUGHT_EXCEPTION_HANDLER);
        tenantStatusCacheUpdaterSvc =
            Executors.newSingleThreadScheduledExecutor(statusUpdaterThreadFactoryBuilder.build());
        // The callback can reach unregisterTenant during the first run below, so the end point
        // pool and both caches are assigned before this point.
        updateTenantStatusCacheTask =
            new UpdateTenantStatusCacheTask(
                tenantDbContextsTLCache,
                activity,
                eventMonitorName,
                tenantStatusCache,
                tenant -> {
                    // A TenantNotRegisteredException means the tenant has no status entry; it is
                    // ignored because the goal is only that the tenant ends up unregistered.
                    try {
                        // Make sure tenant is unregistered
                        unregisterTenant(tenant);
                    } catch (final TenantNotRegisteredException e) {
                        // swallow exception
                    }
                }
            );
        // The first pass runs on the constructing thread, before any scheduled pass starts.
        updateTenantStatusCacheTask.run();
        // With a fixed delay, each pass starts one second after the previous one ends, so passes
        // on this single thread never overlap.
        tenantStatusCacheUpdaterSvc.scheduleWithFixedDelay(
            updateTenantStatusCacheTask,
            1L, // initial delay
            1L, // delay
            TimeUnit.SECONDS
        );

        final ThreadFactoryBuilder statsUpdaterThreadFactoryBuilder = new ThreadFactoryBuilder();
        statsUpdaterThreadFactoryBuilder.setNameFormat("TenantStatsCacheUpdater-" + activity + "-%d");
        statsUpdaterThreadFactoryBuilder.setDaemon(true);
        statsUpdaterThreadFactoryBuilder.setUncaughtExceptionHandler(UNCAUGHT_EXCEPTION_HANDLER);
        tenantStatsCacheUpdaterSvc =
            Executors.newSingleThreadScheduledExecutor(statsUpdaterThreadFactoryBuilder.build());
        if (statsEnabled) {
            updateTenantStatsCacheTask =
                new UpdateTenantStatsCacheTask(
                    tenantDbContextsTLCache,
                    tenantStatusCache,
                    tenantStatsCache
                );
            // The first pass runs after one second, and each later pass starts 60 seconds after
            // the previous one ends; the task also skips passes by interval and by hour of day.
            tenantStatsCacheUpdaterSvc.scheduleWithFixedDelay(
                updateTenantStatsCacheTask,
                1L, // initial delay
                60L, // delay
                TimeUnit.SECONDS
            );
        } else {
            updateTenantStatsCacheTask = null;
        }
    }

    @Override
    public String getActivity() {
        return activity;
    }

    @Override
    public AcquiredCrawlResource acquireCrawlResource(
        String requester,
        final String tenant
    ) throws
        InterruptedException,
        TenantNotRegisteredException
    {
        // The tenant is validated by the cache. Only a missing entry or a missing resource counts
        // as not registered here; the registered flag is not read.
        final TenantStatus status = tenantStatusCache.get(tenant);
        if (status == null) {
            throw new TenantNotRegisteredException(tenant);
        }
        final CrawlResource crawlResource = status.getCrawlResource();
        if (crawlResource == null) {
            throw new TenantNotRegisteredException(tenant);
        }
        // This call may wait, which is why the method declares InterruptedException.
        return crawlResource.acquire(requester);
    }

    @Override
    public void assertTenantRegistered(final String tenant) throws TenantNotRegisteredException {
        if (!isTenantRegistered(tenant)) {
            throw new TenantNotRegisteredException(tenant);
        }
    }

    @Override
    public void close() throws IOException {
        // Setting the flag under the lock ensures the shutdown steps below run only once.
        synchronized (closeLock) {
            if (closed) {
                return;
            }
            closed = true;
        }
        // A zero timeout means a pass that is already running is not waited for; shutdown only
        // stops further scheduled passes.
        ExecutorServiceHelper.shutdown(
            LOGGER,
            tenantStatusCacheUpdaterSvc,
            0L, // Do not wait for updater thread if it is running
            TimeUnit.SECONDS
        );
        ExecutorServiceHelper.shutdown(
            LOGGER,
            tenantStatsCacheUpdaterSvc,
            0L, // Do not wait for updater thread if it is running
            TimeUnit.SECONDS
        );
        // The executors are shut down first, so no new update pass starts on the contexts cache or
        // pool after they are closed.
        tenantDbContextsTLCache.close();
        crawlEndPointPool.close();
    }

    public TenantStats getTenantStats(final String tenant) {
        return getTenantStats(tenant, false);
    }

    public TenantStats getTenantStats(
        final String tenant,
        final boolean refresh
    ) {
        assertNotClosed();
        // forceRun runs a stats pass on the calling thread. It waits for any running pass because
        // updateStats is synchronized, and it still skips between 7am and 8pm.
        if (refresh && (updateTenantStatsCacheTask != null)) {
            updateTenantStatsCacheTask.forceRun();
        }
        return tenantStatsCache.get(tenant);
    }

    @Override
    public Map<String, TenantStats> getTenantStats(final boolean refresh) {
        assertNotClosed();
        if (refresh && (updateTenantStatsCacheTask != null)) {
            updateTenantStatsCacheTask.forceRun();
        }
        // The unmodifiable wrapper is placed over a fresh snapshot, so later cache changes do not
        // show in the result.
        return Collections.unmodifiableMap(tenantStatsCache.asMap());
    }

    public ITenantStatus getTenantStatus(final String tenant) {
        return getTenantStatus(tenant, false);
    }

    public ITenantStatus getTenantStatus(
        final String tenant,
        final boolean refresh
    ) {
        assertNotClosed();
        if (refresh) {
            // Runs a status pass on the calling thread before the read.
            updateTenantStatusCacheTask.forceRun();
        }
        return tenantStatusCache.get(tenant);
    }

    @Override
    public Map<String, ITenantStatus> getTenantStatuses(final boolean refresh) {
        assertNotClosed();
        if (refresh) {
            updateTenantStatusCacheTask.forceRun();
        }
        return Collections.unmodifiableMap(tenantStatusCache.asMap());
    }

    /**
     * Returns false both when the tenant has no entry and when its entry has no CrawlResource.
     */
    public boolean isCrawlResourceAcquired(final String tenant) {
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        final TenantStatus status = tenantStatusCache.get(tenant);
        if (status == null) {
            return false;
        }
        final CrawlResource crawlResource = status.getCrawlResource();
        if (crawlResource != null) {
            return crawlResource.isAcquired();
        }
        return false;
    }

    public boolean isTenantRegistered(final String tenant) {
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        final TenantStatus status = tenantStatusCache.get(tenant);
        // An entry can exist with registered set to false after unregisterTenant, so a present
        // entry alone is not enough.
        return ((status != null) && status.isRegistered());
    }

    /**
     * Filters on the registered flag, so tenants that were unregistered but still cached are left
     * out.
     */
    public List<String> listRegisteredTenants() {
        return Collections.unmodifiableList(
            new ArrayList<>(
                tenantStatusCache.asMap(status -> status.isRegistered()).keySet()
            )
        );
    }

    public void registerTenant(
        final String tenant,
        final ICrawlEndPointProvider crawlEndPointProvider
    ) {
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        Objects.requireNonNull(crawlEndPointProvider, "crawlEndPointProvider");
        // The end point provider is set before the status entry is marked registered.
        crawlEndPointPool.configureTenantCrawlEndPointProvider(tenant, crawlEndPointProvider);
        tenantStatusCache.compute(
            tenant,
            (key, status) -> {
                // An existing entry keeps all its other fields and its CrawlResource, so anyone
                // holding that resource still shares it with later acquirers. A resource is
                // created only when the entry has none.
                if (status != null) {
                    CrawlResource crawlResource = status.getCrawlResource();
                    if (crawlResource == null) {
                        crawlResource = new CrawlResource(tenant, crawlEndPointPool);
                    }
                    return new TenantStatus(
                        status.getTenant(),
                        status.getActivity(),
                        status.isActive(),
                        status.isCrawlInitialized(),
                        status.getCrawlableEventCount(),
                        true, // register
                        crawlResource
                    );
                }
                // Insert entry even if tenant is not active yet
                return new TenantStatus(
                    tenant,
                    activity,
                    false, // not active
                    false, // crawl not initialized
                    0, // no crawlable events
                    true, // register
                    new CrawlResource(tenant, crawlEndPointPool)
                );
            }
        );
    }

    @Override
    public void releaseCrawlResource(final AcquiredCrawlResource crawlResource) {
        Objects.requireNonNull(crawlResource, "crawlResource").release();
    }

    @Override
    public AcquiredCrawlResource tryAcquireCrawlResource(
        final String requester,
        final String tenant
    ) throws TenantNotRegisteredException {
        // The status is read again after the flag check because another thread may change or
        // replace it in between. Each case where it is missing is still reported as not
        // registered.
        assertTenantRegistered(tenant);
        final TenantStatus status = tenantStatusCache.get(tenant);
        if (status == null) {
            throw new TenantNotRegisteredException(tenant);
        }
        final CrawlResource crawlResource = status.getCrawlResource();
        if (crawlResource == null) {
            throw new TenantNotRegisteredException(tenant);
        }
        return crawlResource.tryAcquire(requester);
    }

    @Override
    public Reference<ICrawlEndPoint> acquireCrawlEndPointReference(
        String requester,
        final String tenant
    ) {
        assertTenantRegistered(tenant);
        // requester is not passed on; only the tenant selects the end point.
        return crawlEndPointPool.acquireCrawlEndPoint(tenant);
    }

    public void unregisterTenant(final String tenant) throws TenantNotRegisteredException {
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        // Eliminate the tenant from pool of tenant crawl end points
        crawlEndPointPool.configureTenantCrawlEndPointProvider(tenant, null);
        // Remove tenant stats from cache
        tenantStatsCache.invalidate(tenant);

        // An existing entry is kept with registered set to false and the same CrawlResource. With
        // no entry, the exception leaves the map unchanged, but the provider and stats have
        // already been cleared above.
        tenantStatusCache.compute(
            tenant,
            (key, status) -> {
                if (status != null) {
                    return new TenantStatus(
                        status.getTenant(),
                        status.getActivity(),
                        status.isActive(),
                        status.isCrawlInitialized(),
                        status.getCrawlableEventCount(),
                        false, // unregister
                        status.getCrawlResource()
                    );
                }
                throw new TenantNotRegisteredException(tenant);
            }
        );
    }

    @Override
    public Reference<ICrawlEndPoint> acquireCrawlEndPoint(final String tenant) {
        // Unlike acquireCrawlEndPointReference, this method performs no registration check.
        return crawlEndPointPool.acquireCrawlEndPoint(tenant);
    }

    private void assertNotClosed() {
        // Only a subset of methods call this check; acquisition, registration and the lookups that
        // take a single tenant do not.
        if (closed) {
            throw new IllegalStateException("closed");
        }
    }

}
