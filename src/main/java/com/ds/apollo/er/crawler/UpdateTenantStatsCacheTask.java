/*
 * Refreshes the per-tenant stats cache from the status cache. Each active and registered tenant
 * keeps stats younger than 24 hours, or gets new ones made from its database context; entries for
 * every other tenant are dropped. Passes run only between 8pm and 7am in the pod zone. A scheduled
 * pass also skips when the configured interval has not elapsed since the last completed pass,
 * while forceRun skips only that interval check. updateStats is synchronized, so scheduled and
 * forced passes run one at a time.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseContextsProvider;
import com.ds.apollo.er.crawler.db.tenant.TenantStats;
import com.ds.apollo.er.crawler.db.tenant.TenantStatsFactory;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
class UpdateTenantStatsCacheTask
implements
    Runnable
{

    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateTenantStatsCacheTask.class);

    /**
     * Stats created more than this many hours ago are made again on the next pass.
     */
    private static final int MAX_TENANT_STATS_LIFETIME_IN_HOURS = 24;

    // POD timezone would usually be the same as the system default timezone.
    // It can be overridden through the 'pod.timezone.offset' system property.
    private final static ZoneId POD_ZONE_ID;
    static {
        // Static initialisation runs once per class load, before any pass computes the hour.
        final String timezoneOffset = System.getProperty("pod.timezone.offset");
        // Initialization order: static fields are initialized in the order the statements they were defined
        // appear in the class or interface declaration.
        ZoneId id = ZoneOffset.systemDefault();
        if (timezoneOffset != null) {
            LOGGER.info("Detected 'pod.timezone.offset' property which is set to '{}'", timezoneOffset);
            try {
                // ZoneOffset.of accepts offset text such as "+02:00"; anything it rejects leaves
                // the system default in place.
                id = ZoneOffset.of(timezoneOffset);
            } catch (final Exception e) {
                LOGGER.warn("Invalid 'pod.timezone.offset' property value, let's fallback to system default", e);
            }
        }
        POD_ZONE_ID = id;
    }

    @Nonnull
    private final ITenantDatabaseContextsProvider tenantDbContextsProvider;

    @Nonnull
    private final TenantAwareObjectCache<TenantStatus> tenantStatusCache;

    @Nonnull
    private final TenantAwareObjectCache<TenantStats> tenantStatsCache;

    /**
     * Null until a pass reaches the end of updateStats, so getLastUpdateTimeInEpochMilli needs one
     * completed pass first.
     */
    private volatile Instant lastUpdateInstant;

    public UpdateTenantStatsCacheTask(
        final ITenantDatabaseContextsProvider tenantDbContextsProvider,
        final TenantAwareObjectCache<TenantStatus> tenantStatusCache,
        final TenantAwareObjectCache<TenantStats> tenantStatsCache
    ) {
        this.tenantDbContextsProvider =
                Objects.requireNonNull(tenantDbContextsProvider, "tenantDbContextsProvider");
        this.tenantStatusCache = Objects.requireNonNull(tenantStatusCache, "tenantStatusCache");
        this.tenantStatsCache = Objects.requireNonNull(tenantStatsCache, "tenantStatsCache");
    }

    /**
     * Unlike run, exceptions from a forced pass reach the caller.
     */
    public void forceRun() {
        updateStats(true);
    }

    public long getLastUpdateTimeInEpochMilli() {
        return lastUpdateInstant.toEpochMilli();
    }

    @Override
    public void run() {
        try {
            // Catching here keeps the scheduled executor running, because a periodic task that
            // throws suppresses all later runs.
            updateStats(false);
        } catch (final Exception e) {
            LOGGER.error("An error happened while updating tenant stats: '{}'", e.getMessage(), e);
        }
    }

    private synchronized void updateStats(final boolean force) {
        if (!force && (lastUpdateInstant != null)) {
            // getSeconds truncates. With an interval of 3600, a pass 59 minutes after the last one
            // sees 3540 and skips.
            final long elapsedTimeInSeconds = Duration.between(lastUpdateInstant, Instant.now()).getSeconds();
            if (elapsedTimeInSeconds < CrawlerVariable.IntVariable.TENANT_STATS_CACHE_UPDATE_INTERVAL_IN_SECONDS.getValue()) {
                LOGGER.trace(
                    "Skip update: elapsed time since last update is '{}' second(s)",
                    elapsedTimeInSeconds
                );
                return;
            }
        }
        // Stats are only computed outside of working hours
        final int hourOfDay_8pm = 20;
        final int hourOfDay_7am = 7;
        final int hourOfDay = LocalDateTime.ofInstant(Instant.now(), POD_ZONE_ID).getHour();
        // Hours 7 through 19 are skipped. For example, 19:59 skips, while 20:00 and 06:59 run. A
        // skip here does not update lastUpdateInstant.
        if ((hourOfDay >= hourOfDay_7am) && (hourOfDay < hourOfDay_8pm)) {
            LOGGER.trace(
                "Skip update: can run only during the night from 8pm to 7am [hourOfDay='{}']",
                hourOfDay
            );
            return;
        }

        final StringBuilder statsStringBuilder;
        // The summary is built only when debug logging is on.
        if (LOGGER.isDebugEnabled()) {
            statsStringBuilder = new StringBuilder();
        } else {
            statsStringBuilder = null;
        }
        final Set<String> activeAndRegisteredTenants =
            tenantStatusCache.asMap(status -> status.isActive() && status.isRegistered()).keySet();
        activeAndRegisteredTenants
            .forEach(
                tenantId -> {
                    final TenantStats tenantStats =
                            tenantStatsCache.compute(
                                tenantId,
                                (key, cachedTenantStats) -> {
                                    try {
                                        if (!isTenantStatsOutdated(cachedTenantStats)) {
                                            return cachedTenantStats;
                                        }
                                        return
                                            TenantStatsFactory.make(
                                                tenantDbContextsProvider.getTenantDatabaseContext(tenantId)
                                            );
                                    } catch (final Exception e) {
                                        LOGGER.warn(
                                            "An error happened while trying to update tenant '{}' stats: '{}'",
                                            tenantId,
                                            e.getMessage(),
                                            e
                                        );
                                        return null;
                                    }
                                }
                            );
                    if (statsStringBuilder != null) {
                        if (statsStringBuilder.length() > 0) {
                            statsStringBuilder.append(System.lineSeparator());
                        }
                        statsStringBuilder.append("\t");
                        statsStringBuilder.append(tenantStats);
                    }
                }
            );
        // The following removes entries from the cache corresponding to tenants which are not active or registered
        for (final String tenantId : tenantStatsCache.asMap().keySet()) {
            if (!activeAndRegisteredTenants.contains(tenantId)) {
                tenantStatsCache.invalidate(tenantId);
                LOGGER.debug("Invalidated tenant stats cache entry '{}': tenant not active or registered", tenantId);
            }
        }
        if ((statsStringBuilder != null) && (statsStringBuilder.length() > 0)) {
            LOGGER.debug(
                "Updated tenant stats cache {{}{}{}}",
                System.lineSeparator(),
                statsStringBuilder.toString(),
                System.lineSeparator()
            );
        }
        // Set only when a pass finishes, so a pass that fails partway leaves the previous value
        // and the next scheduled run tries again.
        lastUpdateInstant = Instant.now();
    }

    private static final boolean isTenantStatsOutdated(final TenantStats tenantStats) {
        // Stats are outdated when absent or when now is later than creation plus 24 hours; stats
        // created at 01:00 are outdated from just after 01:00 the next day.
        return ((tenantStats == null)
                || (Instant.now().compareTo(
                    tenantStats.getCreationInstant().plusMillis(Duration.ofHours(MAX_TENANT_STATS_LIFETIME_IN_HOURS).toMillis())
                ) > 0));
    }

}
