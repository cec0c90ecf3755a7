package com.ds.apollo.er.crawler.job.monitoring;

import com.ds.apollo.er.crawler.job.status.CrawlJobStatus;
import com.ds.apollo.er.crawler.job.status.CrawlJobStatusCache;
import com.ds.apollo.er.crawler.util.StringUtils;
import com.ds.apollo.er.crawler.util.Strings;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.GuardedBy;
import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watchdog of monitored crawls: a monitored crawl whose heartbeat ({@link #monitorCrawl(String, String)}) stays
 * silent longer than its maximum silent time is no longer monitored and its timeout callback is called.
 * <p>
 * One scheduled thread checks each monitored crawl at its deadline and runs the callbacks. Crawls whose job is
 * completed in the crawl job status cache are dropped without calling the callback.
 */
@ThreadSafe
public class CrawlSupervisor {

    /**
     * Called when a monitored crawl has been silent for too long.
     */
    @FunctionalInterface
    public interface ITimeoutCallback {

        /**
         * @param crawlJobId
         *            The crawl job identifier.
         * @param tenant
         *            The tenant.
         * @param sinceTimelapseInNanos
         *            The time elapsed since the last heartbeat (or the start of the monitoring).
         */
        void onTimeout(String crawlJobId, String tenant, long sinceTimelapseInNanos);
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(CrawlSupervisor.class);

    /**
     * ThreadFactoryBuilder fills %d with a per-factory thread count.
     */
    private static final String CRAWL_SUPERVISOR_ID_FORMAT = "CrawlSupervisor-%d";

    @Nonnull
    private final CrawlJobStatusCache crawlJobStatusCache;

    @Nonnull
    private final ScheduledExecutorService checkSvc;

    @Nonnull
    private final Object lock = new Object();

    /* Monitored crawls per crawl job identifier then per tenant */
    @Nonnull
    @GuardedBy("lock")
    private final Map<String, Map<String, MonitoredCrawl>> monitoredCrawls = new HashMap<>();

    public CrawlSupervisor(final CrawlJobStatusCache crawlJobStatusCache) {
        this.crawlJobStatusCache = Objects.requireNonNull(crawlJobStatusCache, "crawlJobStatusCache");
        final ThreadFactoryBuilder threadFactoryBuilder = new ThreadFactoryBuilder();
        threadFactoryBuilder.setNameFormat(CRAWL_SUPERVISOR_ID_FORMAT);
        // A daemon thread does not keep the JVM running.
        threadFactoryBuilder.setDaemon(true);
        // One thread runs every check and callback in turn, so a slow callback delays the checks
        // of all other crawls.
        this.checkSvc = Executors.newSingleThreadScheduledExecutor(threadFactoryBuilder.build());
    }

    /**
     * Stops all monitoring: no callback is called afterwards.
     */
    public void close() {
        // Cleared first: any check that takes the lock afterwards finds its crawl unmonitored and
        // returns. shutdownNow then drops pending checks and interrupts a running one.
        synchronized (lock) {
            monitoredCrawls.clear();
        }
        checkSvc.shutdownNow();
        LOGGER.debug("Crawl supervisor closed");
    }

    /**
     * Heartbeat of a monitored crawl: restarts its silent time. Ignored if the crawl is not monitored.
     */
    public void monitorCrawl(final String crawlJobId, final String tenant) {
        Strings.requireNotNullOrEmpty(crawlJobId, "crawlJobId");
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        final MonitoredCrawl monitoredCrawl;
        synchronized (lock) {
            // Only the lookup needs the lock; lastHeartbeatNanos is volatile. A heartbeat racing
            // with a stop updates a detached entry, which has no effect.
            monitoredCrawl = get(crawlJobId, tenant);
        }
        if (monitoredCrawl == null) {
            LOGGER.debug("Crawl job '{}' for tenant '{}' is not monitored", crawlJobId, tenant);
            return;
        }
        // Nothing is rescheduled here: the check due at the old deadline sees this time and
        // reschedules itself for the remaining silent time.
        monitoredCrawl.lastHeartbeatNanos = System.nanoTime();
        LOGGER.trace("Heartbeat of crawl job '{}' for tenant '{}'", crawlJobId, tenant);
    }

    public boolean isMonitoringCrawl(final String crawlJobId, final String tenant) {
        synchronized (lock) {
            return get(crawlJobId, tenant) != null;
        }
    }

    /**
     * Starts (or restarts) the monitoring of a crawl.
     *
     * @param maxSilentTimeInNanos
     *            The maximum time without heartbeat, must be greater than 0.
     * @param timeoutCallback
     *            Called from the supervisor thread once the crawl has been silent for longer, not null.
     */
    public void startCrawlMonitoring(final String crawlJobId, final String tenant, final long maxSilentTimeInNanos,
            final ITimeoutCallback timeoutCallback) {
        Strings.requireNotNullOrEmpty(crawlJobId, "crawlJobId");
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        Objects.requireNonNull(timeoutCallback, "timeoutCallback");
        if (maxSilentTimeInNanos <= 0) {
            throw new IllegalArgumentException("maxSilentTimeInNanos MUST BE greater than 0");
        }
        final MonitoredCrawl monitoredCrawl = new MonitoredCrawl(crawlJobId, tenant, maxSilentTimeInNanos, timeoutCallback);
        synchronized (lock) {
            // On a restart the previous entry is replaced. If its check is already running, the
            // identity test in check makes it return.
            final MonitoredCrawl previous = monitoredCrawls.computeIfAbsent(crawlJobId, id -> new HashMap<>()).put(tenant, monitoredCrawl);
            if (previous != null) {
                previous.checkFuture.cancel(false);
            }
            // Scheduled under the lock, so checkFuture is set before check, which also takes the
            // lock, can read it.
            monitoredCrawl.checkFuture = checkSvc.schedule(() -> check(monitoredCrawl), maxSilentTimeInNanos, TimeUnit.NANOSECONDS);
        }
        LOGGER.info("Started monitoring of crawl job '{}' for tenant '{}' [maxSilentTime='{}']", crawlJobId, tenant,
                StringUtils.nanosecondsToString(maxSilentTimeInNanos));
    }

    /**
     * Stops the monitoring of a crawl, if monitored.
     */
    public void stopCrawlMonitoring(final String crawlJobId, final String tenant) {
        synchronized (lock) {
            final Map<String, MonitoredCrawl> perTenant = monitoredCrawls.get(crawlJobId);
            if (perTenant == null) {
                return;
            }
            final MonitoredCrawl monitoredCrawl = perTenant.remove(tenant);
            // Empty per-tenant maps are removed, so monitoredCrawls only holds jobs with at least
            // one monitored tenant.
            if (perTenant.isEmpty()) {
                monitoredCrawls.remove(crawlJobId);
            }
            if (monitoredCrawl == null) {
                return;
            }
            // cancel(false) does not interrupt a running check; that check finds the crawl gone
            // once it gets the lock.
            monitoredCrawl.checkFuture.cancel(false);
        }
        LOGGER.info("Stopped monitoring of crawl job '{}' for tenant '{}'", crawlJobId, tenant);
    }

    /**
     * Stops the monitoring of a crawl job for all its tenants, if monitored.
     */
    public void stopCrawlMonitoring(final String crawlJobId) {
        final Map<String, MonitoredCrawl> perTenant;
        synchronized (lock) {
            perTenant = monitoredCrawls.remove(crawlJobId);
            if (perTenant == null) {
                return;
            }
            perTenant.values().forEach(monitoredCrawl -> monitoredCrawl.checkFuture.cancel(false));
        }
        LOGGER.info("Stopped monitoring of crawl job '{}' for tenants {}", crawlJobId, perTenant.keySet());
    }

    @GuardedBy("lock")
    private MonitoredCrawl get(final String crawlJobId, final String tenant) {
        final Map<String, MonitoredCrawl> perTenant = monitoredCrawls.get(crawlJobId);
        return perTenant == null ? null : perTenant.get(tenant);
    }

    /**
     * Runs on the supervisor thread at the deadline of a monitored crawl: schedules the next check if a heartbeat
     * came meanwhile, otherwise stops its monitoring and calls its callback (outside the lock, so the callback can
     * call this supervisor).
     */
    private void check(final MonitoredCrawl monitoredCrawl) {
        final long silentTimeInNanos;
        synchronized (lock) {
            // Identity, not equality: a restart creates a new MonitoredCrawl for the same job and
            // tenant.
            if (get(monitoredCrawl.crawlJobId, monitoredCrawl.tenant) != monitoredCrawl) {
                // stopped or restarted meanwhile
                return;
            }
            // The status cache is queried under the lock, so a slow cache also delays heartbeats
            // and monitoring calls.
            final CrawlJobStatus crawlJobStatus = crawlJobStatusCache.getCrawlJobStatus(monitoredCrawl.crawlJobId);
            if (crawlJobStatus != null && crawlJobStatus.isCompleted()) {
                LOGGER.debug("Crawl job '{}' completed, drop its monitoring for tenant '{}'", monitoredCrawl.crawlJobId, monitoredCrawl.tenant);
                // Re-enters the lock (reentrant) and cancels this check's own future, which is
                // already running and not interrupted.
                stopCrawlMonitoring(monitoredCrawl.crawlJobId, monitoredCrawl.tenant);
                return;
            }
            // E.g. max 60 s, check scheduled at 0, heartbeat at 45 s: the check at 60 s measures
            // 15 s and reschedules in 45 s, exactly 60 s after the heartbeat.
            silentTimeInNanos = System.nanoTime() - monitoredCrawl.lastHeartbeatNanos;
            if (silentTimeInNanos < monitoredCrawl.maxSilentTimeInNanos) {
                monitoredCrawl.checkFuture = checkSvc.schedule(() -> check(monitoredCrawl),
                        monitoredCrawl.maxSilentTimeInNanos - silentTimeInNanos, TimeUnit.NANOSECONDS);
                return;
            }
            // Removed before the callback, so a callback that restarts monitoring of the same
            // crawl gets a fresh entry.
            stopCrawlMonitoring(monitoredCrawl.crawlJobId, monitoredCrawl.tenant);
        }
        LOGGER.debug("Crawl job '{}' for tenant '{}' not monitored since '{}' (max '{}')", monitoredCrawl.crawlJobId, monitoredCrawl.tenant,
                StringUtils.nanosecondsToString(silentTimeInNanos), StringUtils.nanosecondsToString(monitoredCrawl.maxSilentTimeInNanos));
        // Runs outside the lock, so the callback can call this supervisor without deadlock.
        try {
            monitoredCrawl.timeoutCallback.onTimeout(monitoredCrawl.crawlJobId, monitoredCrawl.tenant, silentTimeInNanos);
        } catch (final Throwable t) {
            LOGGER.error("An error happened while handling the monitoring timeout of crawl job '{}' for tenant '{}': '{}'",
                    monitoredCrawl.crawlJobId, monitoredCrawl.tenant, t.getMessage(), t);
        }
    }

    private static final class MonitoredCrawl {
        @Nonnull
        private final String crawlJobId;
        @Nonnull
        private final String tenant;
        private final long maxSilentTimeInNanos;
        @Nonnull
        private final ITimeoutCallback timeoutCallback;
        /**
         * Written by heartbeat threads without the lock, read by the supervisor thread.
         */
        private volatile long lastHeartbeatNanos;
        @GuardedBy("lock")
        private ScheduledFuture<?> checkFuture;

        private MonitoredCrawl(final String crawlJobId, final String tenant, final long maxSilentTimeInNanos, final ITimeoutCallback timeoutCallback) {
            this.crawlJobId = crawlJobId;
            this.tenant = tenant;
            this.maxSilentTimeInNanos = maxSilentTimeInNanos;
            this.timeoutCallback = timeoutCallback;
            // The start of monitoring counts as the first heartbeat.
            this.lastHeartbeatNanos = System.nanoTime();
        }
    }
}
