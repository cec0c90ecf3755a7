package com.ds.apollo.er.crawler.db.tenant;

/**
 * Gives the {@link TenantDatabaseContext} of a tenant.
 */
public interface ITenantDatabaseContextsProvider {

    /**
     * The context stays owned by the provider: callers must not close it.
     */
    TenantDatabaseContext getTenantDatabaseContext(String tenant);
}
