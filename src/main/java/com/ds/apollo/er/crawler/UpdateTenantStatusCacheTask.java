/*
 * Keeps a tenant-aware cache of TenantStatus entries in step with the tenant states listed through
 * the global tenant's database context, and drops cached tenants that are no longer listed. run()
 * is the periodic entry point and logs any exception, while forceRun() skips the interval throttle
 * and lets exceptions reach the caller. Both go through the synchronized updateStatuses, so passes
 * on one instance never overlap. Each rebuilt entry keeps the registration flag and crawl resource
 * of the entry it replaces. The optional listener hears about each vanished tenant before its
 * entry is invalidated.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseContextsProvider;
import com.ds.apollo.er.crawler.db.tenant.TenantEventMonitorState;
import com.ds.apollo.er.crawler.db.tenant.TenantState;
import com.ds.apollo.er.crawler.db.tenant.TenantStateFactory;
import com.ds.apollo.er.crawler.util.Strings;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ThreadSafe
class UpdateTenantStatusCacheTask implements Runnable {
    private final static Logger LOGGER = LoggerFactory.getLogger(UpdateTenantStatusCacheTask.class);

    /**
     * Called once for each cached tenant name that the latest database listing no longer contains,
     * just before that cache entry is invalidated.
     */
    public interface ITenantStatusListener {
        void onUnknownTenantDetection(final String tenantName);
    }

    /// MEMBERS

    @Nonnull
    private final ITenantDatabaseContextsProvider tenantDbContextsProvider;
    @Nonnull
    private final String eventMonitorName;
    @Nonnull
    private final String activity;
    @Nonnull
    private final TenantAwareObjectCache<TenantStatus> tenantStatusCache;
    @Nonnull
    private final Optional<ITenantStatusListener> optTenantStatusListener;

    /**
     * Null until the first pass completes. Volatile so that getLastUpdateTimeInEpochMilli can read
     * it without taking the monitor.
     */
    private volatile Instant lastUpdateInstant;

    public UpdateTenantStatusCacheTask(final ITenantDatabaseContextsProvider tenantDbContextsProvider, 
                                       final String activity,
                                       final String eventMonitorName,
                                       final TenantAwareObjectCache<TenantStatus> tenantStatusCache, 
                                       final ITenantStatusListener tenantStatusListener) {
        super();
        this.tenantDbContextsProvider = Objects.requireNonNull(tenantDbContextsProvider, "tenantDbContextsProvider"); //$NON-NLS-1$
        this.activity = Strings.requireNotNullOrEmpty(activity, "activity"); //$NON-NLS-1$
        this.eventMonitorName= Strings.requireNotNullOrEmpty(eventMonitorName, "eventMonitorName"); //$NON-NLS-1$
        this.tenantStatusCache = Objects.requireNonNull(tenantStatusCache, "tenantStatusCache"); //$NON-NLS-1$
        // A null listener is allowed and wrapped in an empty Optional, so vanished tenants are
        // then only invalidated.
        this.optTenantStatusListener = Optional.ofNullable(tenantStatusListener);
    }

    /// API

    public void forceRun() {
        // Forcing skips only the elapsed-time check. Unlike run(), a failure while reading tenant
        // states is thrown to the caller.
        updateStatuses(true);
    }

    /**
     * Calling this before any pass has completed dereferences a null instant and throws
     * NullPointerException.
     */
    public long getLastUpdateTimeInEpochMilli() {
        return this.lastUpdateInstant.toEpochMilli();
    }

    @Override
    public void run() {
        try {
            // Any exception is logged here rather than propagated.
            updateStatuses(false);
        } catch (Exception e) {
            LOGGER.error("An error happened while updating tenant statuses: '{}'", e.getMessage(), e); //$NON-NLS-1$
        }
    }

    /// INTERNALS

    private synchronized void updateStatuses(boolean force) {

        if (!force && this.lastUpdateInstant != null) {
            // getSeconds truncates, so with an interval of 60, a gap of 59.9 s counts as 59 and
            // the pass is skipped.
            final long elapsedSecondsSinceLastUpdate = Duration.between(this.lastUpdateInstant, Instant.now()).getSeconds();
            if (elapsedSecondsSinceLastUpdate < CrawlerVariable.IntVariable.TENANT_STATUS_CACHE_UPDATE_INTERVAL_IN_SECONDS
                                                                           .getValue()) {
                LOGGER.trace("Skip update: elapsed time since last update is '{}' second(s)", 
                                elapsedSecondsSinceLastUpdate); //$NON-NLS-1$
                return;
            }
        }

        // The summary buffer is only allocated when debug logging is on. A null buffer tells the
        // code below to skip building the summary.
        final StringBuilder buff = LOGGER.isDebugEnabled() ? new StringBuilder() : null;

        final List<TenantState> tenantsStates;
        try {
            // Tenant states are read through the global tenant's context. A MatrixException is
            // rethrown unchecked before the cache is touched, so the cache and lastUpdateInstant
            // stay as they were.
            tenantsStates = TenantStateFactory.make(tenantDbContextsProvider.getTenantDatabaseContext(ERCrawlerConstants.GLOBAL_TENANT),
                                                                            eventMonitorName);
        } catch(MatrixException e) {
            throw new RuntimeException(e);
        }

        tenantsStates.forEach(tenantState -> {
            final int tenantNbEvents;
            final boolean hasInitializedCrawl;
            // A tenant with no event monitor state is recorded with 0 events and no initialized
            // crawl.
            if (tenantState.getOptionalEventMonitorState().isPresent()) {
                final TenantEventMonitorState tenantEventMonitorState = tenantState.getOptionalEventMonitorState().get();
                tenantNbEvents = tenantEventMonitorState.getNbEvents();
                hasInitializedCrawl = tenantEventMonitorState.hasInitializedCrawl();
            } else {
                hasInitializedCrawl = false;
                tenantNbEvents = 0;
            }
            // compute replaces the entry wholesale. Only isRegistered and the crawl resource come
            // from the previous entry, and a tenant seen for the first time starts unregistered
            // with a null resource.
            final TenantStatus updatedStatus = tenantStatusCache.compute(
                    tenantState.getName(), (tenantName, tenantStatus) -> new TenantStatus(tenantState.getName(), 
                                                                                        activity,
                                                                                        tenantState.isActive(),
                                                                                        hasInitializedCrawl,
                                                            tenantNbEvents,
                            (null != tenantStatus ? tenantStatus.isRegistered() : false),  
                            (null != tenantStatus ? tenantStatus.getCrawlResource() : null)
            ));
            if (null != buff) {
                // The separator goes between entries only, so the first entry has no leading line
                // break.
                if (buff.length() > 0) buff.append(System.lineSeparator());
                buff.append("\t");
                buff.append(updatedStatus.toString());
            }
        });

        // Check if some cached tenant are not available from DB
        final Set<String> tenantsName = tenantsStates.stream().map(tenantState -> tenantState.getName()).collect(Collectors.toSet());
        // Any cached name missing from the database listing is treated as a deleted tenant. The
        // listener is notified even when invalidate reports nothing removed, but the debug line is
        // only written when it does.
        for (final String cachedTenantName : this.tenantStatusCache.asMap().keySet()) {
            if (!tenantsName.contains(cachedTenantName)) {
                // The tenant does not exists from DB anymore
                this.optTenantStatusListener.ifPresent(listener -> 
                        listener.onUnknownTenantDetection(cachedTenantName));
                boolean done=this.tenantStatusCache.invalidate(cachedTenantName);
                if (done) {
                    LOGGER.debug("Invalidated tenant status cache entry '{}': tenant not available from DB", 
                                    cachedTenantName); //$NON-NLS-1$
                }
            }
        }

        // The buffer is empty when the listing returned no tenants, and then no summary is logged.
        if (buff != null && buff.length() > 0) {
            LOGGER.debug("Updated tenant status cache {{}{}{}}", //$NON-NLS-1$
                    System.lineSeparator(), 
                    buff.toString(), 
                    System.lineSeparator());
        }
        // Stamped only after a full pass. If reading tenant states threw above, the time stays
        // old, so the next run() retries without waiting out the interval.
        this.lastUpdateInstant = Instant.now();
    }
}
