/*
 * Crawler environment rooted at the JVM's working directory. It builds a
 * DirectoryBasedCrawlerEnvironment from the "user.dir" system property and the given factory, and
 * forwards every getter to it unchanged.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;

import java.nio.file.Path;

public class UserDirBasedCrawlerEnvironment implements ICrawlerEnvironment {

    private final ICrawlerEnvironment environment;

    public UserDirBasedCrawlerEnvironment(final TenantDatabaseContextFactory tenantDbContextFactory) {
        // "user.dir" is read once, at construction. Changing the property later does not move the
        // paths this instance returns.
        this.environment = new DirectoryBasedCrawlerEnvironment(
                System.getProperty("user.dir"), // $NON-NLS-1$
                tenantDbContextFactory
        );
    }

    @Override
    public Path getConfigDirPath() {
        return this.environment.getConfigDirPath();
    }

    @Override
    public Path getLogDirPath() {
        return this.environment.getLogDirPath();
    }

    @Override
    public Path getDataSetsRootDirPath() {
        return this.environment.getDataSetsRootDirPath();
    }

    @Override
    public Path getDataSetsDirPath(final String activity) {
        return this.environment.getDataSetsDirPath(activity);
    }

    @Override
    public TenantDatabaseContextFactory getTenantDatabaseContextFactory() {
        return this.environment.getTenantDatabaseContextFactory();
    }
}
