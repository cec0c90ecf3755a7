package com.ds.apollo.er.crawler.dm;

/**
 * An object that belongs to one tenant.
 */
public interface ITenantAware {

    /**
     * Identifier of the tenant this object belongs to.
     */
    String getTenant();
}
