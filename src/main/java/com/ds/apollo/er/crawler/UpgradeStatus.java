/*
 * Immutable snapshot of per-tenant upgrade flags with an overall flag computed once at
 * construction. The overall flag is true only when every value in the map is true, so an empty map
 * counts as done. Per-tenant queries throw NoSuchElementException for tenants absent from the map.
 */
package com.ds.apollo.er.crawler;

import java.util.Collections;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;

import javax.annotation.Nonnull;

class UpgradeStatus {
    @Nonnull
    private final Map<String, Boolean> isUpgradeDonePerTenant;
    private final boolean done;

    public UpgradeStatus(final Map<String, Boolean> isUpgradeDonePerTenant) {
        boolean done = true; // <-- assume done
        // Each value is unboxed, so a null value in the map fails here. The first false ends the
        // scan.
        for(final boolean t : isUpgradeDonePerTenant.values()) {
            if (!t /* tenant NOT upgraded */) {
                done = false; // <-- NOT done
                break;
            }
        }
        this.done = done;
        this.isUpgradeDonePerTenant = Collections.unmodifiableMap(
                Objects.requireNonNull(isUpgradeDonePerTenant, "isUpgradeDonePerTenant")
        );
    }

    public boolean isDone() {
        return this.done;
    }

    /**
     * The negation of isDone(tenantName), so it throws the same exception for an unknown tenant.
     */
    public boolean isRunning(final String tenantName) {
        return !isDone(tenantName);
    }

    public boolean isDone(final String tenantName) {
        final Boolean tenantUpgradeDone = isUpgradeDonePerTenant.get(tenantName);
        if (null == tenantUpgradeDone) {
            // No status for the given tenant : consider unknown tenant
            throw new NoSuchElementException("Unknown upgrade status for tenant '"+tenantName+"'"); 
        }
        // A present value can only be TRUE or FALSE here, since null was rejected above.
        return Boolean.TRUE.equals(tenantUpgradeDone /* == true */);
    }

    @Override
    public String toString() {
        return "UpgradeStatus [done='"+this.done+"']"; 
    }
}
