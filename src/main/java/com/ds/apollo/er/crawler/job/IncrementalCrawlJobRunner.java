/*
 * Repeatedly crawls every eligible tenant the strategy currently lists in a single shared pass,
 * then sleeps for the rest of a fixed interval, until canceled or interrupted. Each pass checks
 * for an upgrade and takes a fair lock. It filters tenants by their registry status, acquires each
 * one's crawl resource without waiting, checks reachability, and adds the tenant to one crawl
 * context before calling the strategy once. Afterwards it unlocks, then flushes and releases every
 * resource it acquired. Tenants are started and stopped through the strategy, so the crawled set
 * can change between passes.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.AcquiredCrawlResource;
import com.ds.apollo.er.crawler.ITenantRegistryService;
import com.ds.apollo.er.crawler.ITenantStatus;
import com.ds.apollo.er.crawler.IUpgradeStatusProvider;
import com.ds.apollo.er.crawler.TenantNotRegisteredException;
import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseContextsProvider;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.job.status.CrawlJobStatus;
import com.ds.apollo.er.crawler.job.status.DummyCrawlStatus;
import com.ds.apollo.er.crawler.job.status.ICrawlStatus;
import com.ds.apollo.er.crawler.util.StringUtils;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
class IncrementalCrawlJobRunner extends AbstractCrawlJobRunner {

  @Nonnull
  private final IncrementalCrawlStrategy crawlStrategy;
  /**
   * Target period measured from the start of one pass to the start of the next, not a fixed pause
   * after a pass.
   */
  private final long jobIntervalInMilli;
  @Nonnull
  private final ReentrantLock crawlLock = new ReentrantLock(true);

  public IncrementalCrawlJobRunner(ITenantDatabaseContextsProvider tenantDbContextsProvider, ITenantRegistryService tenantRegistryService,
      ExecutorService commonTaskSvc, ICrawlJobStatusListener statusListener, IncrementalCrawlStrategy crawlStrategy, long jobIntervalInMilli,
      IUpgradeStatusProvider upgradeStatusProvider, Map<String, String> extraParameters) {
    // @formatter:off
    super(
        tenantDbContextsProvider, 
        tenantRegistryService, 
        commonTaskSvc, 
        statusListener,
        upgradeStatusProvider,
        extraParameters);
    // @formatter:on
    this.crawlStrategy = Objects.requireNonNull(crawlStrategy, "crawlStrategy");
    this.jobIntervalInMilli = jobIntervalInMilli;
  }

  public void startTenantCrawl(String tenant) {
    this.crawlStrategy.startTenantCrawl(tenant);
  }

  public boolean isCrawlingTenant(String tenant) {
    return this.crawlStrategy.isCrawlingTenant(tenant);
  }

  public boolean isCrawlingTenants() {
    return this.crawlStrategy.isCrawlingTenants();
  }

  public void stopTenantCrawl(String tenant) {
    // Logs only when the strategy reports that the tenant was actually stopped.
    if (this.crawlStrategy.stopTenantCrawl(tenant)) {
      logger.info("Stopped tenant '{}' crawl", tenant);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public CrawlJobStatus getStatus() {
    // Status covers whatever tenants the strategy lists at the moment of the call.
    return this.getStatus(this.crawlStrategy.getClass(), this.crawlStrategy.getCrawledTenants());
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
    final Thread futureThread = Thread.currentThread();
    // If the job is already canceled before the first pass, the loop never runs and the call
    // returns null.
    boolean continueJob = !this.canceled;
    while (!futureThread.isInterrupted() && continueJob) {
      final Instant startTime = Instant.now();
      // A new list each pass; only resources added here are flushed and released in the finally.
      final List<AcquiredCrawlResource> acquiredResources = new ArrayList<>();
      this.ensureNoUpgradeIsRunning();
      this.crawlLock.lock();
      try {
        final CrawlContext.Builder contextBuilder = new CrawlContext.Builder();
        contextBuilder.withExtraParameters(super.extraParameters);
        // Statuses are fetched once per pass, so changes during the pass are seen only on the next
        // one.
        final Map<String, ITenantStatus> tenantStatuses = this.tenantRegistrySvc.getTenantStatuses(true);
        for (String tenant : this.crawlStrategy.getCrawledTenants()) {
          // An early return here still goes through the finally, which releases the resources
          // already acquired in this pass.
          if (this.canceled) {
            return null;
          }
          final ITenantStatus tenantStatus = tenantStatuses.get(tenant);
          if (tenantStatus == null) {
            logger.debug("Skip crawl of tenant '{}': unknown", tenant);
            continue;
          }
          if (!tenantStatus.isActive()) {
            logger.debug("Skip crawl of tenant '{}': not active", tenant);
            continue;
          }
          if (!tenantStatus.isRegistered()) {
            logger.debug("Skip crawl of tenant '{}': not registered", tenant);
            continue;
          }
          if (!tenantStatus.isCrawlInitialized()) {
            logger.debug("Skip crawl of tenant '{}': crawl has not been initialized", tenant);
            continue;
          }
          // A tenant needs at least one crawlable event; a count of zero or less skips it for this
          // pass.
          if (tenantStatus.getCrawlableEventCount() <= 0) {
            logger.debug("Skip crawl of tenant '{}': no events", tenant);
            continue;
          }
          AcquiredCrawlResource acquiredResource;
          try {
            // Unlike the generic runner, a busy tenant is not waited on; a null result skips it
            // until a later pass.
            acquiredResource = this.tenantRegistrySvc.tryAcquireCrawlResource(this.identifier, tenant);
          } catch (TenantNotRegisteredException e) {
            logger.warn("Skip crawl of tenant '{}': not registered", tenant);
            continue;
          } catch (Exception e) {
            logger.warn("Skip crawl of tenant '{}': failed to acquire crawl resource", tenant, e);
            continue;
          }
          if (acquiredResource == null) {
            logger.warn("Skip crawl of tenant '{}': being crawled", tenant);
            continue;
          }
          try {
            final ICrawlEndPoint crawlEndPoint = acquiredResource.getCrawlEndPoint();
            crawlEndPoint.assertReachable();
            contextBuilder.withTenant(tenant, crawlEndPoint);
            acquiredResources.add(acquiredResource);
          } catch (Exception e) {
            // The resource is released here because it was never added to the list, so the finally
            // would not release it.
            this.tenantRegistrySvc.releaseCrawlResource(acquiredResource);
            logger.warn("Skip crawl of tenant '{}': crawl end point not available", tenant, e);
          }
        }
        if (this.canceled) {
          return null;
        }
        try {
          // @formatter:off
          final CrawlContext context = contextBuilder.build(
              this.identifier, 
              this.tenantDbContextsProvider, 
              this.commonTaskSvc, 
              this.creationTimeInEpochMilli);
          // @formatter:on
          this.crawlStrategy.crawl(context);
        } catch (Exception e) {
          logger.error("An error happened during crawl: '{}'", e.getMessage(), e);
        }
      } finally {
        // The lock is released before flushing, so slow flushes do not hold it.
        this.crawlLock.unlock();
        // Flush and release every acquired crawl resource
        for (AcquiredCrawlResource acquiredResource : acquiredResources) {
          try {
            acquiredResource.getCrawlEndPoint().flush();
          } catch (Exception e) {
            logger.error("Failed to flush crawl end point: '{}'", e.getMessage(), e);
          }
          try {
            this.tenantRegistrySvc.releaseCrawlResource(acquiredResource);
          } catch (Exception e) {
            logger.warn("An error happened while releasing crawl resource of tenant '{}': '{}'",
              acquiredResource.getTenant(), e.getMessage(), e);
          }
        }
      }
      continueJob = !this.canceled;
      logger.trace("Continue ? '{}' [canceled='{}']", continueJob, this.canceled);
      final Duration crawlIterationDuration = Duration.between(startTime, Instant.now());
      // For an interval of 60000 ms and a pass of 15000 ms the sleep is 45000 ms; a pass of 70000
      // ms gives -10000, so the next pass starts at once.
      final long timeToSleepInMilli = this.jobIntervalInMilli - crawlIterationDuration.toMillis();
      if (logger.isTraceEnabled()) {
        logger.trace("Time to sleep in millis: '{}' [jobIntervalInMilli='{}', crawlIterationDuration='{}']", timeToSleepInMilli,
          this.jobIntervalInMilli, StringUtils.nanosecondsToString(crawlIterationDuration.toNanos()));
      }
      if (timeToSleepInMilli > 0) {
        try {
          Thread.sleep(timeToSleepInMilli);
        } catch (InterruptedException e) {
          // The interrupt flag is restored before throwing, so the while condition and the caller
          // can still see it; the exception ends the job.
          futureThread.interrupt();
          throw new RuntimeException("interrupted", e);
        }
      }
    }
    return null;
  }

}
