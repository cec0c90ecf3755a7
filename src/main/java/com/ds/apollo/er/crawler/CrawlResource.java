/*
 * Guards crawling for one tenant with a TenantSemaphore and, once a slot is taken, adds a crawl
 * end point reference to form an AcquiredCrawlResource. The constructor used sets where the end
 * point comes from. It is either shared from a CrawlEndPointPool keyed by tenant, or created fresh
 * from a provider for each acquisition. Both acquire paths take the semaphore before building the
 * reference and release it if building throws, so a failed acquisition does not leave the slot
 * held.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.util.Reference;
import com.ds.apollo.er.crawler.util.Strings;

import java.io.IOException;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Crawl resource
 *
 */
public class CrawlResource {
    private static final Logger LOGGER = LoggerFactory.getLogger(CrawlResource.class);
    @Nonnull
    private final TenantSemaphore tenantSemaphore;
    // One of both defined

    @Nullable
    private final ICrawlEndPointProvider crawlEndPointProvider;
    @Nullable
    private final CrawlEndPointPool crawlEndPointPool;

    /**
     * Constructor: direct creation of {@link ICrawlEndPoint}
     *
     * @param tenant
     * @param crawlEndPointProvider
     */
    public CrawlResource(final String tenant, final ICrawlEndPointProvider crawlEndPointProvider) {
        this.tenantSemaphore = new TenantSemaphore(tenant);
        this.crawlEndPointProvider = Objects.requireNonNull(crawlEndPointProvider, "crawlEndPointProvider");
        this.crawlEndPointPool = null;
    }

    /**
     * Constructor: pooled (ie. shared) instances of {@link ICrawlEndPoint}
     *
     * @param tenant
     * @param crawlEndPointPool
     */
    public CrawlResource(final String tenant, final CrawlEndPointPool crawlEndPointPool) {
        this.tenantSemaphore = new TenantSemaphore(tenant);
        this.crawlEndPointPool = Objects.requireNonNull(crawlEndPointPool, "crawlEndPointPool");
        this.crawlEndPointProvider = null;
    }

    /**
     * Blocks in tenantSemaphore.acquire until a slot is available.
     */
    public AcquiredCrawlResource acquire(final String acquisitorId) throws InterruptedException {
        Strings.requireNotNullOrEmpty(acquisitorId, "acquisitorId");
        tenantSemaphore.acquire();
        final Reference<ICrawlEndPoint> crawlEndPointRef;
        try {
            crawlEndPointRef = createCrawlEndPointRef(acquisitorId);
        } catch (final Throwable throwable) {
            tenantSemaphore.release();
            throw throwable;
        }
        return new AcquiredCrawlResource(this, crawlEndPointRef);
    }

    public boolean isAcquired() {
        return tenantSemaphore.isAcquired();
    }

    /**
     * Tries to acquire a resource
     *
     * @param acquisitorId
     *            (Must not be null neither empty)
     * @return {@link AcquiredCrawlResource} if successfully acquired, null if not acquired
     */
    public AcquiredCrawlResource tryAcquire(final String acquisitorId) {
        Strings.requireNotNullOrEmpty(acquisitorId, "acquisitorId");
        // Returns null at once when no slot is free; otherwise it proceeds like acquire.
        if (tenantSemaphore.tryAcquire()) {
            final Reference<ICrawlEndPoint> crawlEndPointRef;
            try {
                crawlEndPointRef = createCrawlEndPointRef(acquisitorId);
            } catch (final Throwable throwable) {
                tenantSemaphore.release();
                throw throwable;
            }
            return new AcquiredCrawlResource(this, crawlEndPointRef);
        }

        return null;
    }

    public String getTenant() {
        return tenantSemaphore.getTenant();
    }

    /**
     * Frees only the tenant slot; AcquiredCrawlResource.release calls this after releasing the end
     * point reference.
     */
    public void release() {
        tenantSemaphore.release();
    }

    private final Reference<ICrawlEndPoint> createCrawlEndPointRef(final String acquisitorId) {
        // Pooled case: the pool is keyed by tenant and acquisitorId is not passed to it, so all
        // acquisitions for a tenant share one ref-counted end point.
        if (this.crawlEndPointPool != null) {
            return this.crawlEndPointPool.acquireCrawlEndPoint(tenantSemaphore.getTenant());
        }

        // Not pooled
        final ICrawlEndPoint newCrawlEndPoint = this.crawlEndPointProvider.provideCrawlEndPoint(acquisitorId);
        // Non-pooled case: the end point was just built from acquisitorId for this acquisition
        // alone, and the returned reference is its only holder.
        LOGGER.debug("Created crawl end point [className='{}', acquisitorId='{}']", newCrawlEndPoint.getClass().getName(),
                acquisitorId);

        return new Reference<ICrawlEndPoint>() {
            @Override
            public ICrawlEndPoint get() {
                return newCrawlEndPoint;
            }

            @Override
            public void close() {
                try {
                    newCrawlEndPoint.close();
                    LOGGER.debug("Closed crawl end point [className='{}', acquisitorId='{}']",
                            newCrawlEndPoint.getClass().getName(), acquisitorId);
                } catch (final IOException e) {
                    throw new RuntimeException("An error happened while closing CrawlEndPoint: '" + e.getMessage() + "'", e);
                }
            }
        };
    }
}
