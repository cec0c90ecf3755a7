package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.db.tenant.TenantStats;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.util.Reference;
import com.ds.apollo.er.crawler.util.Strings;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tenant registry service decorator that gives access to a maintened tenant.
 * <p>
 * When acquiring a resource for the maintened tenant, it will be acquired
 * reserved for maintenance.
 * <p>
 * All other resource attempts to acquire a resource for the maintened tenant
 * will be blocked.
 */
/* default */class MaintenanceTenantRegistryService implements ITenantRegistryService {

  // ============================================================================================
  // CONSTANTS
  // ============================================================================================
  private static final Logger LOGGER = LoggerFactory.getLogger(MaintenanceTenantRegistryService.class);

  // ============================================================================================
  // ATTRIBUTES
  // ============================================================================================

  @Nonnull
  private final ITenantRegistryService parentSvc;

  @Nonnull
  private final String maintenedTenant;

  @Nonnull
  private final CrawlResource maintenedTenantCrawlResource;

  @Nonnull
  private final ICrawlEndPointProvider maintenedTenantCrawlEndPointProvider;

  // ============================================================================================
  // CONSTRUCTORS
  // ============================================================================================

  public MaintenanceTenantRegistryService(ITenantRegistryService parentSvc, String maintenedTenant,
                                          ICrawlEndPointProvider maintenedTenantCrawlEndPointProvider) {
    this.parentSvc = Objects.requireNonNull(parentSvc, "parentSvc");
    this.maintenedTenant = Strings.requireNotNullOrEmpty(maintenedTenant, "maintenedTenant");
    this.maintenedTenantCrawlEndPointProvider = Objects.requireNonNull(maintenedTenantCrawlEndPointProvider,
                                                                        "maintenedTenantCrawlEndPointProvider");

    // One crawl resource guards the maintained tenant, so acquiring it blocks every other acquire
    // for that tenant until the resource is released.
    maintenedTenantCrawlResource = new CrawlResource(maintenedTenant, maintenedTenantCrawlEndPointProvider);
  }

  // ============================================================================================
  // INTERFACE/METHODS
  // ============================================================================================

  @Override
  public String getActivity() {
    return parentSvc.getActivity();
  }

  /**
   * When acquiring a resource for the maintened tenant, it will be acquired
   * reserved for maintenance thus blocking any other resource attempts to
   * acquire a resource for that tenant.
   *
   * @param tenant String, not null
   * @throws InterruptedException
   */
  @Override
  public AcquiredCrawlResource acquireCrawlResource(String acquisitorId, String tenant)
      throws InterruptedException, TenantNotRegisteredException {
    if (maintenedTenant.equals(tenant)) {
      // Blocks until the maintained tenant's resource is released. Its end point comes from the
      // maintenance end-point provider rather than the parent's registration.
      return maintenedTenantCrawlResource.acquire(acquisitorId);
    } else {
      return parentSvc.acquireCrawlResource(acquisitorId, tenant);
    }
  }

  @Override
  public void assertTenantRegistered(String tenant) throws TenantNotRegisteredException {
    // The maintained tenant counts as registered even when the parent registry does not know it.
    if (!maintenedTenant.equals(tenant)) {
      parentSvc.assertTenantRegistered(tenant);
    }
  }

  @Override
  public Map<String, ITenantStatus> getTenantStatuses(boolean refresh) {
    return parentSvc.getTenantStatuses(refresh);
  }

  @Override
  public Map<String, TenantStats> getTenantStats(boolean refresh) {
    return parentSvc.getTenantStats(refresh);
  }

  @Override
  public void releaseCrawlResource(AcquiredCrawlResource crawlResource) {
    Objects.requireNonNull(crawlResource, "crawlResource");
    // Resources for the maintained tenant were never handed out by the parent, so they are
    // released here; any other tenant goes to the parent.
    if (maintenedTenant.equals(crawlResource.getTenant())) {
      crawlResource.release();
    } else {
      parentSvc.releaseCrawlResource(crawlResource);
    }
  }

  @Override
  public Reference<ICrawlEndPoint> acquireCrawlEndPoint(String tenant) {
    // No acquisitor id is given, so the placeholder "__UNK__" is passed.
    return acquireCrawlEndPointReference("__UNK__", tenant);
  }

  @Override
  public AcquiredCrawlResource tryAcquireCrawlResource(String acquisitorId, String tenant) throws TenantNotRegisteredException {
    // For the maintained tenant, null is returned while its resource is taken; any other tenant
    // goes to the parent.
    if (maintenedTenant.equals(tenant)) {
      return maintenedTenantCrawlResource.tryAcquire(acquisitorId);
    }
    return parentSvc.tryAcquireCrawlResource(acquisitorId, tenant);
  }

  @Override
  public Reference<ICrawlEndPoint> acquireCrawlEndPointReference(String acquisitorId, String tenant) {
    if (maintenedTenant.equals(tenant)) {
      // The provider receives the acquisitorId, not the tenant. Each call creates a new end point,
      // and this reference owns it.
      ICrawlEndPoint crawlEndPoint = maintenedTenantCrawlEndPointProvider.provideCrawlEndPoint(acquisitorId);

      LOGGER.debug("Created crawl end point [className='{}', acquisitorId='{}']",
                   crawlEndPoint.getClass().getName(),
                   acquisitorId);

      // @formatter:off
      return new Reference<ICrawlEndPoint>() {
        @Override
        public ICrawlEndPoint get() {
          return crawlEndPoint;
        }

        @Override
        public void close() {
          // Closing the reference closes the end point. An IOException is rethrown unchecked
          // because Reference.close is not declared to throw it here.
          try {
            crawlEndPoint.close();

            LOGGER.debug("Closed crawl end point [className='{}', acquisitorId='{}']",
                         crawlEndPoint.getClass().getName(),
                         acquisitorId);
          } catch (IOException e) {
            throw new RuntimeException("An error happened while closing CrawlEndPoint: '" + e.getMessage() + "'", e);
          }
        }
      };
      // @formatter:on
    } else {
      return parentSvc.acquireCrawlEndPointReference(acquisitorId, tenant);
    }
  }
}
