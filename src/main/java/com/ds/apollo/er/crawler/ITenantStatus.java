package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.dm.ITenantAware;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Read-only snapshot of a tenant's crawl state in an activity.
 */
@ThreadSafe
public interface ITenantStatus extends ITenantAware {

  /**
   * The activity as a plain string, not as a CrawlActivity value.
   */
  public String getActivity();

  /**
   * @return the number of events waiting on the tenant's event monitor
   */
  public int getCrawlableEventCount();

  /**
   * @return the time this snapshot was made, in milliseconds since the Unix epoch
   */
  public long getTimestampInEpochMilli();

  public boolean isActive();

  /**
   * @return true once an initial crawl of the tenant has completed
   */
  public boolean isCrawlInitialized();

  /**
   * Independent of isActive; each flag is reported as it was when the snapshot was made.
   */
  public boolean isRegistered();
}
