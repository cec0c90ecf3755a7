/*
 * Contract the job runners delegate to: it performs the crawl and reports statuses.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.job.status.ICrawlStatus;

import java.util.Collection;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public interface ICrawlStrategy {

  /**
   * Crawl with specified crawl context.
   */
  void crawl(CrawlContext context);

  /**
   * The runners return this collection as-is from getCrawlStatuses.
   */
  Collection<ICrawlStatus> getCrawlStatuses();

}
