/*
 * An immutable pair of a tenant name and the end point that receives that tenant's crawled
 * records, both required non-null. Equality and hashing use only the tenant, so two contexts for
 * the same tenant with different end points are equal.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * A value object containing the current context of a crawl for a given tenant.
 *
 */
@Immutable
public class TenantCrawlContext {
    @Nonnull
    private final String tenant;
    @Nonnull
    private final ICrawlEndPoint crawlEndPoint;

    public TenantCrawlContext(@Nonnull final String tenant,
                              @Nonnull final ICrawlEndPoint crawlEndPoint) {
        this.tenant = Objects.requireNonNull(tenant, "tenant");
        this.crawlEndPoint = Objects.requireNonNull(crawlEndPoint, "crawlEndPoint");
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof TenantCrawlContext)) return false;
        final TenantCrawlContext other = (TenantCrawlContext) object;
        if (!tenant.equals(other.tenant)) return false;
        return true;
    }

    @Nonnull
    public ICrawlEndPoint getCrawlEndPoint() {
        return crawlEndPoint;
    }

    @Nonnull
    public String getTenant() {
        return tenant;
    }

    /**
     * Hash code method conforming to {@link #equals(Object)} implementation.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // With prime 31 and seed 1, the result is 31 + tenant.hashCode(), which agrees with equals
        // because both depend on the tenant alone.
        result = prime * result + tenant.hashCode();
        return result;
    }
}
