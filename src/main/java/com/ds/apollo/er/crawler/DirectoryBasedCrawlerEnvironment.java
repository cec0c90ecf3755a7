/*
 * Sets up a crawler data directory on disk and hands out the paths of its config, log and datasets
 * parts, along with the tenant database context factory it was given. Every constructor ends in
 * the three-argument one. That constructor creates the directory of each DataDir component before
 * the object exists, so the getters only resolve paths against the stored root and never touch the
 * disk. Per-activity dataset directories are not created here.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;
import com.ds.apollo.er.crawler.util.Strings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;

import javax.annotation.Nonnull;

public class DirectoryBasedCrawlerEnvironment implements ICrawlerEnvironment {

  @Nonnull
  private final Path dataDirPath;

  @Nonnull
  private final TenantDatabaseContextFactory tenantDbContextFactory;

  /**
   * Appends the data directory name, so "/srv/crawler" becomes "/srv/crawler/er-crawler_data".
   */
  public DirectoryBasedCrawlerEnvironment(Path directoryPath, TenantDatabaseContextFactory tenantDbContextFactory) {
    this(directoryPath, true, tenantDbContextFactory);
  }

  public DirectoryBasedCrawlerEnvironment(Path directoryPath, boolean appendDataDirName, TenantDatabaseContextFactory tenantDbContextFactory) {
    // With appendDataDirName set, the data lives in an "er-crawler_data" subdirectory of directoryPath;
    // otherwise directoryPath itself is the data directory.
    Path resolvedDataDirPath = appendDataDirName ? Objects.requireNonNull(directoryPath, "directoryPath").resolve("er-crawler_data") : Objects.requireNonNull(directoryPath, "directoryPath");

    // Files.createDirectories also creates missing parents and does nothing for directories that
    // already exist, so building twice on the same root works.
    try {
      for (ERCrawlerConstants.Crawler.DataDir.Component component : ERCrawlerConstants.Crawler.DataDir.Component.values()) {
        Files.createDirectories(resolvedDataDirPath.resolve(component.getDirName()));
      }
    } catch (IOException e) {
      // Directories are created before the factory is null-checked, so a null factory still leaves
      // them on disk.
      throw new RuntimeException(e.getMessage(), e);
    }

    this.dataDirPath = resolvedDataDirPath;
    this.tenantDbContextFactory = Objects.requireNonNull(tenantDbContextFactory, "tenantDbContextFactory");
  }

  /**
   * The string must be non-null and non-empty; it then goes through the two-argument constructor,
   * so the data directory name is appended.
   */
  public DirectoryBasedCrawlerEnvironment(String directoryPathStr, TenantDatabaseContextFactory tenantDbContextFactory) {
    this(Paths.get(Strings.requireNotNullOrEmpty(directoryPathStr, "directoryPathStr")), tenantDbContextFactory);
  }

  @Override
  public Path getConfigDirPath() {
    return dataDirPath.resolve(ERCrawlerConstants.Crawler.DataDir.Component.CONFIG.getDirName());
  }

  public Path getDataDirPath() {
    return dataDirPath;
  }

  @Override
  public Path getDataSetsRootDirPath() {
    return dataDirPath.resolve(ERCrawlerConstants.Crawler.DataDir.Component.DATASETS.getDirName());
  }

  @Override
  public Path getDataSetsDirPath(String activity) {
    // The activity is checked but its directory is not created; for "index" this returns the
    // datasets root resolved with "index".
    Strings.requireNotNullOrEmpty(activity, "activity");
    return getDataSetsRootDirPath().resolve(activity);
  }

  @Override
  public Path getLogDirPath() {
    return dataDirPath.resolve(ERCrawlerConstants.Crawler.DataDir.Component.LOG.getDirName());
  }

  @Override
  public TenantDatabaseContextFactory getTenantDatabaseContextFactory() {
    return tenantDbContextFactory;
  }
}
