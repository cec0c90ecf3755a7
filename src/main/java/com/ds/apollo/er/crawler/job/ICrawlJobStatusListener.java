package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.job.status.CrawlJobStatus;

import javax.annotation.Nonnull;

/**
 * Receives every status change of a crawl job; the status passed in is never null.
 */
interface ICrawlJobStatusListener {

  /**
   * Method called when a crawl job instance update its status.
   * 
   * @param crawlJobStatus new crawl job status. It is never {@code null}
   */
  void onCrawlJobStatusUpdate(@Nonnull CrawlJobStatus crawlJobStatus);

}
