/*
 * Immutable snapshot of one tenant's state for one activity, stamped with the time it was built;
 * any change is made by building a new instance. Equality and hash code use only tenant and
 * activity, so two snapshots with different flags, counts, timestamps or resources are equal.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.util.Strings;

import java.time.Instant;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class TenantStatus
implements
    ITenantStatus
{

    /**
     * All fields are final and set once in the constructor, which is what lets instances be shared
     * across threads.
     */
    private final String  tenant;
    private final String  activity;
    private final boolean active;
    private final boolean crawlInitialized;
    private final int     crawlableEventCount;
    private final long    timestampInEpochMilli;
    private final boolean registered;

    @Nullable
    private final CrawlResource crawlResource;

    /**
     * Builds an unregistered status with no CrawlResource.
     */
    public TenantStatus(
        final String tenant,
        final String activity,
        final boolean active,
        final boolean crawlInitialized,
        final int crawlableEventCount
    ) {
        this(tenant, activity, active, crawlInitialized, crawlableEventCount, false, null);
    }

    public TenantStatus(
        final String tenant,
        final String activity,
        final boolean active,
        final boolean crawlInitialized,
        final int crawlableEventCount,
        final boolean registered,
        final CrawlResource crawlResource
    ) {
        this.tenant = Strings.requireNotNullOrEmpty(tenant, "tenant");
        this.activity = Strings.requireNotNullOrEmpty(activity, "activity");
        this.active = active;
        this.crawlInitialized = crawlInitialized;
        this.crawlableEventCount = crawlableEventCount;
        this.crawlResource = crawlResource;
        this.registered = registered;
        // The timestamp is taken at construction, so each status rebuilt inside compute gets a new
        // time even when only the registered flag changed.
        timestampInEpochMilli = Instant.now().toEpochMilli();
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TenantStatus)) {
            return false;
        }
        final TenantStatus other = (TenantStatus)obj;
        // Flags, event count, timestamp and resource are not compared.
        if (!tenant.equals(other.tenant)) {
            return false;
        }
        if (!activity.equals(other.activity)) {
            return false;
        }
        return true;
    }

    @Override
    public String getActivity() {
        return activity;
    }

    @Override
    public int getCrawlableEventCount() {
        return crawlableEventCount;
    }

    @Nullable
    public CrawlResource getCrawlResource() {
        return crawlResource;
    }

    @Override
    public String getTenant() {
        return tenant;
    }

    @Override
    public long getTimestampInEpochMilli() {
        return timestampInEpochMilli;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The constructor rejects null, so the null branches are never taken. For example, the
        // result is 31 * (31 + tenant.hashCode()) + activity.hashCode().
        result = (prime * result) + (tenant == null ? 0 : tenant.hashCode());
        result = (prime * result) + (activity == null ? 0 : activity.hashCode());
        return result;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean isCrawlInitialized() {
        return crawlInitialized;
    }

    @Override
    public boolean isRegistered() {
        return registered;
    }

    @Override
    public String toString() {
        // Activity and crawl resource are not included in the text.
        return "TenantStatus [tenant="
               + tenant
               + ", active="
               + active
               + ", registered="
               + registered
               + ", crawlInitialized="
               + crawlInitialized
               + ", crawlableEventCount="
               + crawlableEventCount
               + ", timestampInEpochMilli="
               + timestampInEpochMilli
               + "]";
    }

}
