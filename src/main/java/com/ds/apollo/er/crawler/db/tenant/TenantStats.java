/*
 * Immutable value holding a tenant's counts of business objects, connections and paths, stamped
 * with the instant the counting began. It exposes the tenant through ITenantAware and prints every
 * field in toString.
 */
package com.ds.apollo.er.crawler.db.tenant;

import com.ds.apollo.er.crawler.dm.ITenantAware;
import com.ds.apollo.er.crawler.util.Strings;

import java.time.Instant;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * Statistics of a tenant's database at their creation time: how many business objects, connections and
 * paths it holds.
 */
@Immutable
public final class TenantStats implements ITenantAware {

    @Nonnull
    private final String tenant;
    /**
     * TenantStatsFactory sets this before its queries run, so it marks the start of the counting,
     * not its end.
     */
    @Nonnull
    private final Instant creationInstant;
    /**
     * Counts are not checked here; the factory fills them by walking query iterators, so they
     * start at zero there.
     */
    private final long nbBusinessObjects;
    private final long nbConnections;
    private final long nbPaths;

    /**
     * The tenant must be non-empty and the instant non-null; the three counts are stored as given.
     */
    public TenantStats(final String tenant, final Instant creationInstant, final long nbBusinessObjects, final long nbConnections, final long nbPaths) {
        this.tenant = Strings.requireNotNullOrEmpty(tenant, "tenant");
        this.creationInstant = Objects.requireNonNull(creationInstant, "creationInstant");
        this.nbBusinessObjects = nbBusinessObjects;
        this.nbConnections = nbConnections;
        this.nbPaths = nbPaths;
    }

    @Override
    public String getTenant() {
        return this.tenant;
    }

    public Instant getCreationInstant() {
        return this.creationInstant;
    }

    public long getNbBusinessObjects() {
        return this.nbBusinessObjects;
    }

    public long getNbConnections() {
        return this.nbConnections;
    }

    public long getNbPaths() {
        return this.nbPaths;
    }

    @Override
    public String toString() {
        // Every value is quoted, numbers included, e.g. nbPaths='3'.
        return "TenantStats [tenant='" + this.tenant + "', creationInstant='" + this.creationInstant + "', nbBusinessObjects='" + this.nbBusinessObjects
                + "', nbConnections='" + this.nbConnections + "', nbPaths='" + this.nbPaths + "']";
    }
}
