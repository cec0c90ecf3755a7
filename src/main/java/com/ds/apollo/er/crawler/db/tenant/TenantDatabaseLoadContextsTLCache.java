/*
 * Pairs a per-thread cache of tenant database contexts with one shared set of selectables. Callers
 * can get either a tenant's raw context or a load context built on it. Both getters read the same
 * cache, and closing this object closes that cache.
 */
package com.ds.apollo.er.crawler.db.tenant;

import com.ds.apollo.er.crawler.db.SelectableSets;

import java.io.Closeable;
import java.io.IOException;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Per-thread database contexts (see {@link TenantDatabaseContextsTLCache}), also given as load contexts
 * that load records with the selectables of the given sets.
 */
@ThreadSafe
public class TenantDatabaseLoadContextsTLCache implements ITenantDatabaseContextsProvider, ITenantDatabaseLoadContextsProvider, Closeable {

    @Nonnull
    private final TenantDatabaseContextsTLCache contexts;
    @Nonnull
    private final SelectableSets selectableSets;

    /**
     * The size and expiry values go straight to the context cache, which applies its own rules to
     * them.
     */
    public TenantDatabaseLoadContextsTLCache(final TenantDatabaseContextFactory factory, final SelectableSets selectableSets,
            final int sizePerThread, final int expireAfterAccessSeconds) {
        this.contexts = new TenantDatabaseContextsTLCache(factory, sizePerThread, expireAfterAccessSeconds);
        this.selectableSets = Objects.requireNonNull(selectableSets, "selectableSets");
    }

    @Override
    public TenantDatabaseContext getTenantDatabaseContext(final String tenant) {
        return this.contexts.getTenantDatabaseContext(tenant);
    }

    @Override
    public TenantDatabaseLoadContext getTenantDatabaseLoadContext(final String tenant) {
        // A new load context is built on every call and is not cached. It only holds the context
        // the cache returns for this tenant on the calling thread, plus the shared selectable
        // sets.
        return new TenantDatabaseLoadContext(this.contexts.getTenantDatabaseContext(tenant), this.selectableSets);
    }

    @Override
    public void close() throws IOException {
        this.contexts.close();
    }
}
