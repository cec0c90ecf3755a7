/*
 * Runs an UpgradeStatusUpdater on one daemon thread, scheduled with a fixed delay of one second
 * after an initial one-second delay. The updater's own interval decides whether a given run
 * actually queries the tenant databases. The updater reads tenant contexts through a
 * TenantDatabaseContextsTLCache built over the given factory. Status queries delegate to the
 * updater. close() acts only once and shuts the executor down before closing the context cache.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextsTLCache;
import com.ds.apollo.er.crawler.util.ExecutorServiceHelper;
import com.ds.apollo.er.crawler.util.LogUncaughtExceptionHandler;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.Closeable;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UpgradeStatusUpdaterService implements Closeable, IUpgradeStatusProvider {
    private final static Logger LOGGER = LoggerFactory.getLogger(UpgradeStatusUpdaterService.class);

    /**
     * Installed on the updater thread, so an exception that escapes the task is logged through
     * this class's logger.
     */
    private final static LogUncaughtExceptionHandler UNCAUGHT_EXCEPTION_HANDLER =
            new LogUncaughtExceptionHandler(LOGGER);

    /**
     * ThreadFactoryBuilder fills %d with a per-factory counter, so the single thread is named
     * "UpgradeStatusUpdater-0".
     */
    private final static String UPGRADE_STATUS_UPDATER_ID_FORMAT = "UpgradeStatusUpdater-%d"; //$NON-NLS-1$

    /// MEMBERS

    @Nonnull
    private final Object closeLock = new Object();
    private volatile boolean closed = false;

    @Nonnull
    private final TenantDatabaseContextsTLCache tenantDbContextsTLCache;

    @Nonnull
    private final ScheduledExecutorService upgradeStatusUpdaterSvc;
    @Nonnull
    private final UpgradeStatusUpdater upgradeStatusUpdaterTask;

    /// CONSTRUCTORS

    /**
     * @param tenantDbContextFactory
     * @param updateIntervalInSeconds
     *                     <p>
     *                     The interval in seconds between two updates of the 
     *                     upgrade statuses for the different tenants 
     *                     (this prevents from updating tenants statuses every 
     *                     time the task is called).
     *                     </p>
     */
    public UpgradeStatusUpdaterService(final TenantDatabaseContextFactory tenantDbContextFactory,
            final int updateIntervalInSeconds) {
        this(tenantDbContextFactory, updateIntervalInSeconds, null);
    }

    public UpgradeStatusUpdaterService(final TenantDatabaseContextFactory tenantDbContextFactory,
                                       final int updateIntervalInSeconds, 
                                       final Set<String> checkedTenants) {
        this.tenantDbContextsTLCache = new TenantDatabaseContextsTLCache(tenantDbContextFactory);
        final ThreadFactoryBuilder threadFactoryBuilder = new ThreadFactoryBuilder();
        threadFactoryBuilder.setNameFormat(UPGRADE_STATUS_UPDATER_ID_FORMAT);
        // A daemon thread does not keep the JVM alive if close() is never called.
        threadFactoryBuilder.setDaemon(true);
        threadFactoryBuilder.setUncaughtExceptionHandler(UNCAUGHT_EXCEPTION_HANDLER);
        this.upgradeStatusUpdaterSvc = Executors.newSingleThreadScheduledExecutor(threadFactoryBuilder.build());
        this.upgradeStatusUpdaterTask = new UpgradeStatusUpdater(this.tenantDbContextsTLCache, updateIntervalInSeconds, checkedTenants);
        // The task runs every second. With updateIntervalInSeconds set to 30, most of those runs
        // return at the updater's throttle check without touching the databases.
        this.upgradeStatusUpdaterSvc.scheduleWithFixedDelay(this.upgradeStatusUpdaterTask, 1, 1, TimeUnit.SECONDS);
    }

    /// API
    
    /* (non-Javadoc)
     * @see java.io.Closeable#close()
     */
    @Override
    public void close() throws IOException {
        // Check-and-set under closeLock lets only the first caller go on to shut things down.
        // Later calls return immediately.
        synchronized(this.closeLock) {
            if (this.closed) return;
            this.closed = true;
        }

        // Shutdown all
        ExecutorServiceHelper.shutdown(LOGGER, // send logs to our logger...
                                       this.upgradeStatusUpdaterSvc, 
                                       0L, TimeUnit.SECONDS);
        // The context cache is closed after the executor, because the scheduled task reads
        // contexts from it.
        this.tenantDbContextsTLCache.close();
    }

    /* (non-Javadoc)
     * @see com.ds.apollo.er.crawler.IUpgradeStatusProvider#isUpgradeDone()
     */
    @Override    
    public boolean isUpgradeDone() {
        // No closed check here, so after close() this can still run a pass on the calling thread
        // through the updater.
        return this.upgradeStatusUpdaterTask.isUpgradeDone();
    }

    public boolean isUpgradeDone(boolean forcedUpdate) {
        return this.upgradeStatusUpdaterTask.isUpgradeDone(forcedUpdate);
    }

    /* (non-Javadoc)
     * @see com.ds.apollo.er.crawler.IUpgradeStatusProvider#waitUntilUpgradeDone()
     */
    @Override    
    public void waitUntilUpgradeDone() throws InterruptedException {
        // Rejects new waits once closed, with IllegalStateException, because no scheduled pass
        // will run any more to signal the waiter.
        assertNotClosed();
        this.upgradeStatusUpdaterTask.waitUntilUpgradeDone();
    }

    /// INTERNALS

    private void assertNotClosed() {
        if (this.closed) {
            throw new IllegalStateException("closed"); 
        }
    }
}
