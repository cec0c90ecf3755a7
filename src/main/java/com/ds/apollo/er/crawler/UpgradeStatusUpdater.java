/*
 * Decides per tenant whether the program marker "FTSFullIndexationNotification" can be listed from
 * that tenant's database, and publishes the result as an UpgradeStatus snapshot. The checked
 * tenants are either a fixed set given at construction or, on each pass, the active tenants listed
 * through the global tenant. run() and forceRun() both enter updateStatus, which under a
 * ReentrantLock throttles by interval, rebuilds the snapshot, stamps the time and signals the
 * condition. A failed pass sets the status to null, which readers treat as not done. isUpgradeDone
 * triggers a first pass lazily, and waitUntilUpgradeDone blocks until a signalled snapshot reports
 * done.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseContextsProvider;
import com.ds.apollo.er.crawler.db.tenant.TenantState;
import com.ds.apollo.er.crawler.db.tenant.TenantStateFactory;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UpgradeStatusUpdater implements Runnable, IUpgradeStatusProvider {
    private final static Logger LOGGER = LoggerFactory.getLogger(UpgradeStatusUpdater.class);

    /// MEMBERS

    @Nonnull
    private final ITenantDatabaseContextsProvider tenantDbContextsProvider;
    /**
     * Always at least 1, because the constructor clamps it.
     */
    private final int updateIntervalInSeconds;
    @Nonnull
    private final Optional<Set<String>> optCheckedTenants;

    @Nonnull
    private final ReentrantLock updateStatusLock = new ReentrantLock();
    @Nonnull
    private final Condition updatingStatus = updateStatusLock.newCondition();

    @Nullable
    private volatile UpgradeStatus status = null;
    @Nullable
    private volatile Instant lastUpdateInstant;

    /// CONSTRUCTORS
    
    /**
     * @param tenantDbContextsProvider
     *                       A non-<code>null</code> instance. 
     * @param updateIntervalInSeconds
     *                       <p>
     *                       The interval in seconds between two updates of the 
     *                       upgrade statuses for the different tenants 
     *                       (this prevents from updating tenants statuses every 
     *                       time the task is called).
     *                       </p>
     */
    public UpgradeStatusUpdater(final ITenantDatabaseContextsProvider tenantDbContextsProvider,
            final int updateIntervalInSeconds) {
        this(tenantDbContextsProvider, updateIntervalInSeconds, null);

    }

    public UpgradeStatusUpdater(final ITenantDatabaseContextsProvider tenantDbContextsProvider,
                                final int updateIntervalInSeconds, 
                                final Set<String> checkedTenants) {
        this.tenantDbContextsProvider = Objects.requireNonNull(tenantDbContextsProvider, "tenantDbContextsProvider"); //$NON-NLS-1$
        // Values below one are clamped, so 0 or -5 both become 1 second.
        this.updateIntervalInSeconds = Math.max(1, updateIntervalInSeconds);
        // When no tenants are given, active tenants are looked up on each update
        this.optCheckedTenants = Optional.ofNullable(checkedTenants);
    }

    /* Task entry point */
    @Override
    public void run() {
        updateStatus(false);
    }

    /* Code for Immediate check */
    public void forceRun() {
        updateStatus(true);
    }

    /* Code for Safe Update */
    private void updateStatus(final boolean force) {
        updateStatusLock.lock();
        try {
            // Stays 0 when the pass is forced or is the first one, and that 0 is what the debug
            // line reports.
            long elapsedSecondsSinceLastUpdate = 0;
            if (!force && this.lastUpdateInstant != null) {
                elapsedSecondsSinceLastUpdate = Duration.between(this.lastUpdateInstant, Instant.now()).getSeconds();
                // Because a failed pass also stamps lastUpdateInstant, a failure is throttled for
                // the full interval unless forced.
                if (elapsedSecondsSinceLastUpdate < this.updateIntervalInSeconds) {
                    LOGGER.trace("Skip update: elapsed time since last update is '{}' second(s)", 
                            elapsedSecondsSinceLastUpdate); //$NON-NLS-1$
                    return;
                }
            }
            LOGGER.debug("Updating upgrade status... [forced='{}', elapsedTimeSinceLastUpdateInSeconds='{}']", //$NON-NLS-1$
                            force, elapsedSecondsSinceLastUpdate);

            // orElseGet defers the active-tenant lookup, so the database listing is only queried
            // when no fixed set was given.
            final Set<String> checkedTenants = this.optCheckedTenants.orElseGet(
                    () -> getActiveTenants(this.tenantDbContextsProvider)
            );

            final Map<String, Boolean> isUpgradeDonePerTenant = new HashMap<>();
            for(final String checkedTenant: checkedTenants) {
                // Ignored tenants get true from hasMarker, so they never keep the overall status
                // from being done.
                isUpgradeDonePerTenant.put(
                        checkedTenant, 
                        hasMarker(this.tenantDbContextsProvider, 
                                  checkedTenant, 
                                  "FTSFullIndexationNotification") //$NON-NLS-1$
                );
            }
            // The previous overall result is captured before the snapshot is replaced, so the log
            // below can detect a change.
            final Boolean wasUpgradeDone = (this.status==null ? null : Boolean.valueOf(this.status.isDone()));
            this.status = new UpgradeStatus(isUpgradeDonePerTenant);
            this.lastUpdateInstant = Instant.now();
            // Signalling while holding the lock is required by Condition. It wakes waiters so they
            // can re-check the new snapshot.
            this.updatingStatus.signalAll();

            // Only print info message on global status update
            if (!LOGGER.isDebugEnabled() && (!this.status.isDone() 
                    || null==wasUpgradeDone || wasUpgradeDone.booleanValue()!=this.status.isDone())) { 
                LOGGER.info("Upgrade status: {}", getUpgradeStatusInfoString(this.status)); //$NON-NLS-1$
            } else {
                LOGGER.debug("Upgrade status: {}{}{}", //$NON-NLS-1$
                        this.status.isDone() ? "done" : "running", //$NON-NLS-1$ //$NON-NLS-2$
                        System.lineSeparator(), 
                        getUpgradeStatusDebugString(isUpgradeDonePerTenant));
            }
        } catch(final Exception e) {
            LOGGER.error("An error happened while computing upgrade status: "+e.getMessage(), e);
            // A null status makes readers report "not done". Stamping the time throttles retries,
            // and the signal lets waiters wake, see null and go back to waiting.
            this.status = null;
            this.lastUpdateInstant = Instant.now();
            this.updatingStatus.signalAll();
        } finally {
            this.updateStatusLock.unlock();
        }
    }

    /**
     * A forced call always runs a pass. Otherwise a pass is attempted only while the status is
     * null, and that attempt is still throttled, so right after a failed pass this can return
     * false without a new check.
     */
    public boolean isUpgradeDone(final boolean forceUpdate) {
        if (forceUpdate) {
            forceRun(); // force an update of the upgrade status...
        } else if (null == this.status) {
            run(); // need at least one initialization of the status
        }

        // The volatile field is read once, so the null check and isDone() see the same snapshot
        // even if another thread publishes a new one in between.
        final UpgradeStatus state = this.status;
        return (null==state ? false : state.isDone()); // <-- assume upgrade is running when unknow status
    }

    /* (non-Javadoc)
     * @see com.ds.apollo.er.crawler.IUpgradeStatusProvider#isUpgradeDone()
     */
    @Override
    public boolean isUpgradeDone() {
        return isUpgradeDone(false); // <-- default: do not force 
    }

    /* (non-Javadoc)
     * @see com.ds.apollo.er.crawler.IUpgradeStatusProvider#waitUntilUpgradeDone()
     */
    @Override
    public void waitUntilUpgradeDone() throws InterruptedException {
        this.updateStatusLock.lock();
        try {
            // The loop guards against spurious wakeups and null snapshots from failed passes, and
            // returns at once if the status is already done. This method never triggers a pass
            // itself, so it relies on run() or forceRun() being called elsewhere.
            while(this.status==null || !this.status.isDone()) {
                this.updatingStatus.await();
            }
        } finally {
            this.updateStatusLock.unlock();
        }
    }

    /* INTERNALS */

    private static final Set<String> getActiveTenants(final ITenantDatabaseContextsProvider tenantDbContextsProvider) {
        final List<TenantState> tenantsStates;
        try {
            tenantsStates = TenantStateFactory.make(
                    tenantDbContextsProvider.getTenantDatabaseContext(ERCrawlerConstants.GLOBAL_TENANT)
            );
        } catch(final MatrixException e) {
            throw new RuntimeException(
                    "An error happened while computing active tenants: "+e.getMessage(), 
                    e);
        }
        // A null or empty listing yields an empty set. That leads to an empty map, which
        // UpgradeStatus counts as done.
        return (null==tenantsStates 
                                      ? Collections.emptySet()
                                                      : tenantsStates.size()<=0
                                                      ? Collections.emptySet()
                                      : tenantsStates.stream()
                                                     .filter(t -> t.isActive())
                                                     .map(t -> t.getName())
                                                     .collect(Collectors.toSet()));
    }

    /**
     * Returns true only when the MQL program listing, selecting the name, returns exactly
     * markerName. A MatrixException yields false, so a tenant whose database cannot be queried
     * counts as still upgrading. Other exceptions propagate and fail the whole pass.
     */
    private static final boolean hasMarker(final ITenantDatabaseContextsProvider tenantDbContextsProvider, 
            final String tenantName,
            final String markerName) {
        // Skip global tenant and tenants with 'BT_OID' as name prefix
        if (isIgnoredTenant(tenantName)) return true;

        String tenantMarker = null;
        try {
            tenantMarker = tenantDbContextsProvider.getTenantDatabaseContext(tenantName)
                                                    .runMQLCommand("list program $1 select $2 dump $3", //$NON-NLS-1$
                                                            new String[] {markerName, "name", "@@@@"}); //$NON-NLS-1$
        } catch(MatrixException e) {
            // unable to access marker...
            return false;
        }
        return markerName.equals(tenantMarker);
    }

    /**
     * Ignored tenants are the global tenant, "DSCloudID", and any name starting with "BT_OID". A
     * null name is only matched through the global tenant comparison.
     */
    private static final boolean isIgnoredTenant(final String tenantName) {
        return (ERCrawlerConstants.GLOBAL_TENANT.equals(tenantName)
                || "DSCloudID".equals(tenantName) //$NON-NLS-1$
                || (null!=tenantName && tenantName.startsWith("BT_OID")));
    }

    private static final String getUpgradeStatusInfoString(@Nonnull final UpgradeStatus status) {
        return (status.isDone() 
                ? "done" //$NON-NLS-1$
                : "running"); //$NON-NLS-1$
    }

    /**
     * The header reports done when no non-ignored tenant is false. Ignored tenants are always
     * true, so this matches UpgradeStatus.isDone for the same map.
     */
    private static final String getUpgradeStatusDebugString(final Map<String, Boolean> isUpgradeDonePerTenant) {
        /* DEBUG : Might be slower as we generate the debugging string every time even if nobody need it */
        final List<String> upgradedTenants = listTenants(isUpgradeDonePerTenant, true);
        final List<String> runningTenants = listTenants(isUpgradeDonePerTenant, false);

        final StringBuilder buff = new StringBuilder(); //$NON-NLS-1$
        buff.append("Upgrade Status [done='"+runningTenants.isEmpty()+"'] {"); //$NON-NLS-1$
        if (runningTenants.size() > 0) {
            buff.append(System.lineSeparator());
            buff.append("\tBeing upgraded tenants {"); //$NON-NLS-1$
            for(final String tenantName : runningTenants) {
                buff.append(System.lineSeparator());
                buff.append("\t\t"); //$NON-NLS-1$
                buff.append(tenantName);
            }
            buff.append(System.lineSeparator());
            buff.append("\t}"); //$NON-NLS-1$
        }
        if (upgradedTenants.size() > 0) {
            buff.append(System.lineSeparator());
            buff.append("\tUpgraded tenants {"); //$NON-NLS-1$
            for(final String tenantName : upgradedTenants) {
                buff.append(System.lineSeparator());
                buff.append("\t\t"); //$NON-NLS-1$
                buff.append(tenantName);
            }
            buff.append(System.lineSeparator());
            buff.append("\t}"); //$NON-NLS-1$
        }
        buff.append(System.lineSeparator());
        buff.append("}"); //$NON-NLS-1$

        return buff.toString();
    }

    /**
     * Ignored tenants are excluded from both lists. Each value is unboxed, so the map must hold no
     * null values.
     */
    private static final List<String> listTenants(final Map<String, Boolean> isUpgraded, final boolean upgradeDone) {
        return isUpgraded.entrySet().stream()
                .filter(entry -> !isIgnoredTenant(entry.getKey()))
                .filter(entry -> entry.getValue().booleanValue()==upgradeDone)
                .map(entry -> entry.getKey())
                .collect(Collectors.toList());
    }
}
