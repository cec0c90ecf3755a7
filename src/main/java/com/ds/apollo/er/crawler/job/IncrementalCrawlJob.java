/*
 * Public handle that pairs an incremental runner with the future of the task running it. Every
 * query and the tenant start and stop calls go straight to the runner. Only cancel also touches
 * the future.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.job.status.CrawlJobStatus;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class IncrementalCrawlJob implements ICrawlJob {

  /**
   * The runner holds all crawl state; this class keeps no state of its own beyond the two
   * references.
   */
  @Nonnull
  protected final IncrementalCrawlJobRunner crawlJobRunner;
  @Nonnull
  protected final ListenableFuture<Void> crawlJobTaskFuture;

  public IncrementalCrawlJob(IncrementalCrawlJobRunner crawlJobRunner, ListenableFuture<Void> crawlJobFuture) {
    this.crawlJobRunner = Objects.requireNonNull(crawlJobRunner, "crawlJobRunner");
    this.crawlJobTaskFuture = Objects.requireNonNull(crawlJobFuture, "crawlJobFuture");
  }

  /**
   * @see com.ds.apollo.er.crawler.job.ICrawlJob#cancel()
   */
  @Override
  public final synchronized void cancel() {
    // The runner is canceled first, then cancel(true) may interrupt the thread running onCall. The
    // loop checks that interrupt in its while condition and while sleeping. Being synchronized,
    // concurrent cancel calls run one at a time.
    this.crawlJobRunner.cancel();
    this.crawlJobTaskFuture.cancel(true);
  }

  /**
   * @see com.ds.apollo.er.crawler.job.ICrawlJob#getIdentifier()
   */
  @Override
  public final String getIdentifier() {
    return this.crawlJobRunner.getIdentifier();
  }

  /**
   * Check whether the crawl is currently crawling the specified tenant;
   * 
   * @param tenant the tenant to be checked
   * @return {@code true} if currently crawling tenant, {@code false otherwise}
   */
  public boolean isCrawlingTenant(String tenant) {
    return this.crawlJobRunner.isCrawlingTenant(tenant);
  }

  public boolean isCrawlingTenants() {
    return this.crawlJobRunner.isCrawlingTenants();
  }

  /**
   * @see com.ds.apollo.er.crawler.job.ICrawlJob#getStatus()
   */
  @Override
  public final CrawlJobStatus getStatus() {
    return this.crawlJobRunner.getStatus();
  }

  public void startTenantCrawl(String tenant) {
    this.crawlJobRunner.startTenantCrawl(tenant);
  }

  public void stopTenantCrawl(String tenant) {
    this.crawlJobRunner.stopTenantCrawl(tenant);
  }

  /**
   * @see com.ds.apollo.er.crawler.job.ICrawlJob#waitUntilDone()
   */
  @Override
  public void waitUntilDone() throws InterruptedException {
    // Waiting is delegated to the runner rather than done through the future.
    this.crawlJobRunner.waitUntilDone();
  }

}
