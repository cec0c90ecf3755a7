package com.ds.apollo.er.crawler.db.tenant;

import com.ds.apollo.er.crawler.CrawlerVariable;
import com.ds.apollo.er.crawler.util.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.io.Closeable;
import java.io.IOException;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps, for each thread, the database contexts it opened, one per tenant, since a context must not be
 * shared between threads. A context is closed when it leaves its thread's cache (size limit, expiry after
 * last access) and when this cache is closed.
 */
@ThreadSafe
public class TenantDatabaseContextsTLCache implements ITenantDatabaseContextsProvider, Closeable {

    private static final Logger LOGGER = LoggerFactory.getLogger(TenantDatabaseContextsTLCache.class);

    @Nonnull
    private final TenantDatabaseContextFactory factory;
    private final int sizePerThread;
    private final int expireAfterAccessSeconds;
    /** Every thread's cache, so that close() reaches them all. */
    @Nonnull
    private final Set<Cache<String, TenantDatabaseContext>> caches = ConcurrentHashMap.newKeySet();
    @Nonnull
    private final ThreadLocal<Cache<String, TenantDatabaseContext>> threadCache = ThreadLocal.withInitial(this::newCache);
    private volatile boolean closed;

    public TenantDatabaseContextsTLCache(final TenantDatabaseContextFactory factory) {
        this(factory, CrawlerVariable.IntVariable.DATABASE_CONTEXT_CACHE_SIZE_PER_THREAD.getValue(),
                CrawlerVariable.IntVariable.DATABASE_CONTEXT_CACHE_EXPIRATION_TIME_AFTER_LAST_ACCESS_IN_SECONDS.getValue());
    }

    /**
     * A size below 1 keeps one context per thread.
     */
    public TenantDatabaseContextsTLCache(final TenantDatabaseContextFactory factory, final int sizePerThread, final int expireAfterAccessSeconds) {
        this.factory = Objects.requireNonNull(factory, "factory");
        this.sizePerThread = Math.max(1, sizePerThread);
        // Not clamped. Guava rejects a negative value only when a thread builds its cache, on that
        // thread's first get.
        this.expireAfterAccessSeconds = expireAfterAccessSeconds;
    }

    /**
     * Throws IllegalStateException once closed, and a RuntimeException carrying the database error when the
     * context cannot be opened.
     */
    @Override
    public TenantDatabaseContext getTenantDatabaseContext(final String tenant) {
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        if (this.closed) {
            throw new IllegalStateException("Tenant database contexts cache is closed");
        }
        try {
            // The loader runs only on a miss in this thread's cache. A MatrixException from it
            // comes back in an ExecutionException, and a runtime exception in an
            // UncheckedExecutionException. The cause is rethrown in both cases.
            return this.threadCache.get().get(tenant, () -> this.factory.makeContext(tenant));
        } catch (ExecutionException | UncheckedExecutionException e) {
            throw new RuntimeException("Failed to open database context of tenant '" + tenant + "': " + e.getCause().getMessage(), e.getCause());
        }
    }

    @Override
    public void close() throws IOException {
        // Set first, so gets fail while the caches are being emptied.
        this.closed = true;
        for (Cache<String, TenantDatabaseContext> cache : this.caches) {
            // Each invalidation fires the removal listener, which closes that context, including
            // contexts of other threads.
            cache.invalidateAll();
        }
        // Threads still hold their own caches through the ThreadLocal. The closed flag is what
        // stops further use.
        this.caches.clear();
    }

    private Cache<String, TenantDatabaseContext> newCache() {
        final Cache<String, TenantDatabaseContext> cache = CacheBuilder.newBuilder()
                .maximumSize(this.sizePerThread)
                .expireAfterAccess(this.expireAfterAccessSeconds, TimeUnit.SECONDS)
                .removalListener((RemovalListener<String, TenantDatabaseContext>) notification -> {
                    try {
                        // Runs on eviction, expiry and invalidation. Guava has no background
                        // thread, so an expired context is closed only when its thread next uses
                        // its cache, or on close().
                        notification.getValue().close();
                    } catch (IOException e) {
                        LOGGER.warn("Failed to close database context of tenant '{}': '{}'", notification.getKey(), e.getMessage(), e);
                    }
                })
                .build();
        // Registered so that close() reaches this thread's contexts.
        this.caches.add(cache);
        return cache;
    }
}
