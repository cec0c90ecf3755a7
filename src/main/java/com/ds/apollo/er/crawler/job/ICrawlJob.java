package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.job.status.CrawlJobStatus;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Implementations may be called from several threads, for example cancel from one thread while
 * another waits.
 */
@ThreadSafe
public interface ICrawlJob {

  /**
   * Cancel crawl job
   */
  void cancel();

  /**
   * Get the crawl job identifier. The identifier is unique for every crawl.
   * 
   * @return crawl job identifier of current crawl job
   */
  String getIdentifier();

  /**
   * Get the crawl job status.
   * 
   * @return the crawl job status. It should never return {@code null}
   */
  CrawlJobStatus getStatus();

  /**
   * Wait for the crawl job to end.
   * 
   * @throws InterruptedException
   */
  void waitUntilDone() throws InterruptedException;

}
