/*
 * Runs one crawl of a single fixed tenant through a pluggable crawl strategy, as the task body of
 * a crawl job. onCall first checks for cancellation and a running upgrade. It then acquires the
 * tenant's crawl resource, waiting if another holder has it, and checks that its end point is
 * reachable. Next it builds a crawl context for that one tenant and hands it to the strategy, then
 * flushes the end point. The resource is released in a finally block once acquired. Failures at
 * each stage are logged and end the call with null rather than an exception, except for the
 * upgrade check and cancellation.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.AcquiredCrawlResource;
import com.ds.apollo.er.crawler.ITenantRegistryService;
import com.ds.apollo.er.crawler.IUpgradeStatusProvider;
import com.ds.apollo.er.crawler.TenantNotRegisteredException;
import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseContextsProvider;
import com.ds.apollo.er.crawler.job.status.CrawlJobStatus;
import com.ds.apollo.er.crawler.job.status.DummyCrawlStatus;
import com.ds.apollo.er.crawler.job.status.ICrawlStatus;
import com.ds.apollo.er.crawler.util.StringUtils;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Thread safety here depends on the final fields below plus whatever state the base runner keeps;
 * this class adds no mutable state of its own.
 */
@ThreadSafe
class GenericCrawlJobRunner extends AbstractCrawlJobRunner {

  /**
   * The one tenant this runner crawls; the same value is used for acquisition, the crawl context
   * and status lookup.
   */
  @Nonnull
  private final String tenant;
  @Nonnull
  private final ICrawlStrategy crawlStrategy;

  /**
   * Both the tenant and the strategy are fixed for the runner's lifetime, and the constructor
   * rejects missing values eagerly.
   */
  public GenericCrawlJobRunner(ITenantDatabaseContextsProvider tenantDbContextsProvider, String tenant,
      ITenantRegistryService tenantRegistrySvc, ExecutorService commonTaskSvc, ICrawlJobStatusListener crawlJobStatusListener,
      ICrawlStrategy crawlStrategy, IUpgradeStatusProvider upgradeStatusProvider, Map<String, String> extraParameters) {
    // @formatter:off
    super(
        tenantDbContextsProvider, 
        tenantRegistrySvc, 
        commonTaskSvc, 
        crawlJobStatusListener,
        upgradeStatusProvider,
        extraParameters);
    // @formatter:on
    this.tenant = Strings.requireNotNullOrEmpty(tenant, "tenant");
    this.crawlStrategy = Objects.requireNonNull(crawlStrategy, "crawlStrategy");
  }

  /**
   * @see com.ds.apollo.er.crawler.job.ICrawlJob#getStatus()
   */
  @Override
  public CrawlJobStatus getStatus() {
    // Status is looked up by the strategy's class and this single tenant, so two runners with the
    // same strategy type and tenant resolve to the same key.
    return this.getStatus(this.crawlStrategy.getClass(), tenant);
  }

  /**
   * @see com.ds.apollo.er.crawler.job.AbstractCrawlJobRunner#createDummyCrawlStatus(java.lang.String)
   */
  @Override
  protected DummyCrawlStatus createDummyCrawlStatus(String tenant) {
    return createDummyCrawlStatus(this.crawlStrategy, tenant, this.creationTimeInEpochMilli);
  }

  /**
   * @see com.ds.apollo.er.crawler.job.AbstractCrawlJobRunner#getCrawlStatuses()
   */
  @Override
  protected Collection<ICrawlStatus> getCrawlStatuses() {
    return this.crawlStrategy.getCrawlStatuses();
  }

  @Override
  protected Void onCall() throws Exception {

    if (this.canceled) {
      return null;
    }

    // Runs before any resource is acquired, so if it ends the call with an exception there is
    // nothing to release.
    this.ensureNoUpgradeIsRunning();

    // 1. Acquire resource
    AcquiredCrawlResource acquiredResource;
    try {
      acquiredResource = this.tenantRegistrySvc.tryAcquireCrawlResource(this.identifier, this.tenant);
      // A null result means the resource is held elsewhere, so the code falls back to the blocking
      // acquire and logs how long the wait took.
      if (acquiredResource == null) {
        final long start = System.nanoTime();
        logger.info("Crawl resources of tenant '{}' already in use, waiting to acquire...", this.tenant);
        acquiredResource = this.tenantRegistrySvc.acquireCrawlResource(this.identifier, this.tenant);
        logger.info("Acquired crawl resources for tenant '{}' in '{}'", this.tenant,
            StringUtils.nanosecondsToString(System.nanoTime() - start));
      }
    } catch (TenantNotRegisteredException e) {
      logger.error("Failed to start crawl job for tenant '{}': tenant is not registered", this.tenant);
      // Acquisition failures are logged and swallowed, so the task's future completes normally
      // instead of failing.
      return null;
    } catch (Exception e) {
      logger.error("Failed to acquire crawl resource for tenant '{}'", this.tenant, e);
      return null;
    }

    // From here on a resource is held, and every return path, including the reachability failure
    // and cancellation below, passes through the finally that releases it.
    try {
      // 2. Assert crawl end point is reachable
      try {
        acquiredResource.getCrawlEndPoint().assertReachable();
      } catch (Exception e) {
        logger.error("Failed to start crawl job for tenant '{}': crawl end point not reachable", this.tenant, e);
        return null;
      }
      // Cancellation is checked again after the reachability check, which may be slow, so a
      // canceled job does not start crawling.
      if (this.canceled) {
        return null;
      }
      // 3. Crawl
      try {
        final CrawlContext.Builder contextBuilder = new CrawlContext.Builder();
        contextBuilder.withTenant(this.tenant, acquiredResource.getCrawlEndPoint());
        contextBuilder.withExtraParameters(super.extraParameters);
        // @formatter:off
        final CrawlContext context = contextBuilder.build(
            this.identifier, 
            this.tenantDbContextsProvider, 
            this.commonTaskSvc, 
            this.creationTimeInEpochMilli);
        // @formatter:on
        this.crawlStrategy.crawl(context);
      } catch (Exception e) {
        // A crawl failure is only logged, so execution still reaches the flush below.
        logger.error("An error happened during crawl: '{}'", e.getMessage(), e);
      }
      try {
        // The flush runs whether or not the crawl succeeded, so whatever the end point holds is
        // pushed out before release.
        acquiredResource.getCrawlEndPoint().flush();
      } catch (Exception e) {
        logger.error("Failed to flush crawl end point: '{}'", e.getMessage(), e);
      }
      return null;
    } finally {
      try {
        this.tenantRegistrySvc.releaseCrawlResource(acquiredResource);
      } catch (Exception e) {
        // Release errors are downgraded to warnings so they cannot replace a return value or an
        // earlier exception.
        logger.warn("An error happened while releasing crawl resource of tenant '{}': '{}'", acquiredResource.getTenant(),
            e.getMessage(), e);
      }
    }
  }

}
