/*
 * Contract for a per-activity tenant registry. It hands out crawl resources and end-point
 * references for registered tenants and reports their statuses and statistics. Resources obtained
 * through acquire or tryAcquire are handed back through releaseCrawlResource.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.db.tenant.TenantStats;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.util.Reference;

import java.util.Map;

/**
 * Interface for tenant registry services.
 * <p>
 * Service implementations must be <b>thread-safe</b>.
 *
 */
public interface ITenantRegistryService extends ICrawlEndPointReferenceProvider {

  public String getActivity();

  public void assertTenantRegistered(String tenant) throws TenantNotRegisteredException;

  /**
   * Declares InterruptedException because the caller may wait for the resource.
   * tryAcquireCrawlResource declares no such exception.
   */
  public AcquiredCrawlResource acquireCrawlResource(String acquisitorId, String tenant) throws InterruptedException, TenantNotRegisteredException;

  public AcquiredCrawlResource tryAcquireCrawlResource(String acquisitorId, String tenant) throws TenantNotRegisteredException;

  public Reference<ICrawlEndPoint> acquireCrawlEndPointReference(String acquisitorId, String tenant);

  public Map<String, ITenantStatus> getTenantStatuses(boolean refresh);

  public Map<String, TenantStats> getTenantStats(boolean refresh);

  public void releaseCrawlResource(AcquiredCrawlResource crawlResource);
}
