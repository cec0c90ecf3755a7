package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.db.MatrixApiVersion;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;

import java.nio.file.Path;

/**
 * Interface representing the environment in which a crawler is running.
 *
 */
public interface ICrawlerEnvironment {

  /**
   * Delegates to the static MatrixApiVersion.get(), so by default the environment does not choose
   * the version itself.
   */
  public default MatrixApiVersion getMatrixApiVersion() {
    return MatrixApiVersion.get();
  }

  /**
   * Returns a {@link TenantDatabaseContextFactory} factory for tenants access.
   * @return {@link TenantDatabaseContextFactory}, not null
   */
  public TenantDatabaseContextFactory getTenantDatabaseContextFactory();

  public Path getConfigDirPath();

  public Path getLogDirPath();

  public Path getDataSetsRootDirPath();

  public Path getDataSetsDirPath(String activity);

  /**
   * These defaults suit a local, non-cloud environment with status notification on.
   * Implementations override them as needed.
   */
  default boolean isCloudEnvironment() {
    return false;
  }

  default boolean hasUpgradeStatus() {
    return false;
  }

  default boolean shouldNotifyCrawlingStatus() {
    return true;
  }
}
