package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.job.status.CrawlJobStatus;

import java.util.List;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Query interface for crawl job statuses. A job is completed when canceled or ended, uncompleted otherwise.
 */
@ThreadSafe
public interface ICrawlJobsStatusesProvider {

  /**
   * @param jobId crawl job identifier, not null nor empty
   * @return the status of the crawl job, null if unknown
   */
  public CrawlJobStatus getCrawlJobStatus(String jobId);

  /**
   * All known crawl jobs, completed or not.
   */
  public List<CrawlJobStatus> getCrawlJobsStatuses();

  /**
   * @param tenant not null nor empty
   * @return the statuses of the crawl jobs having a crawl status for the tenant
   */
  public List<CrawlJobStatus> getCrawlJobsStatuses(String tenant);

  /**
   * Jobs that were canceled or have ended.
   */
  public List<CrawlJobStatus> getCompletedCrawlJobsStatuses();

  /**
   * Same tenant rule as getCrawlJobsStatuses(String), limited to completed jobs.
   */
  public List<CrawlJobStatus> getCompletedCrawlJobsStatuses(String tenant);

  /**
   * Jobs that were neither canceled nor ended.
   */
  public List<CrawlJobStatus> getUncompletedCrawlJobsStatuses();

  public List<CrawlJobStatus> getUncompletedCrawlJobsStatuses(String tenant);
}
