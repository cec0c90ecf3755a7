package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.util.Strings;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * One-permit lock guarding a tenant's crawl resource. Unlike a lock, it may be released by another thread than the
 * one that acquired it.
 */
@ThreadSafe
public class TenantSemaphore {
    @Nonnull
    private final String tenant;
    @Nonnull
    private final Semaphore semaphore = new Semaphore(1);
    /* Set while the permit is taken, so that a release without acquire cannot add a second permit */
    @Nonnull
    private final AtomicBoolean acquired = new AtomicBoolean(false);

    /**
     * @param tenant
     *            (Must not be null neither empty)
     */
    public TenantSemaphore(final String tenant) {
        this.tenant = Strings.requireNotNullOrEmpty(tenant, "tenant");
    }

    /**
     * Blocks until the permit is free, then takes it.
     */
    public void acquire() throws InterruptedException {
        // The permit is taken before the flag is set, so isAcquired can briefly read false while
        // the permit is held. An interrupt while waiting leaves the flag unchanged.
        semaphore.acquire();
        acquired.set(true);
    }

    /**
     * Takes the permit if it is free, without blocking.
     *
     * @return true if the permit was taken
     */
    public boolean tryAcquire() {
        if (semaphore.tryAcquire()) {
            acquired.set(true);
            return true;
        }
        return false;
    }

    /**
     * Gives the permit back.
     *
     * @throws IllegalStateException
     *             if the permit is not taken
     */
    public void release() {
        // compareAndSet lets only one of two concurrent releases pass, so the semaphore never
        // holds more than one permit.
        if (!acquired.compareAndSet(true, false)) {
            throw new IllegalStateException("Tenant semaphore not acquired [tenant='" + tenant + "']");
        }
        // The flag is cleared before the permit is returned, so the next acquirer's set(true)
        // cannot be overwritten by this release.
        semaphore.release();
    }

    public boolean isAcquired() {
        // A snapshot only: it may change right after it is read, so it cannot stand in for
        // tryAcquire.
        return acquired.get();
    }

    public String getTenant() {
        return tenant;
    }
}
