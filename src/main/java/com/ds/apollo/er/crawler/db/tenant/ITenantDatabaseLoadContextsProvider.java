package com.ds.apollo.er.crawler.db.tenant;

/**
 * Gives the {@link TenantDatabaseLoadContext} of a tenant.
 */
public interface ITenantDatabaseLoadContextsProvider {

    /**
     * Gives the load context of the tenant.
     */
    TenantDatabaseLoadContext getTenantDatabaseLoadContext(String tenant);
}
