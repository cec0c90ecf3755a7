package com.ds.apollo.er.crawler.job;

import com.codahale.metrics.MetricSet;

/**
 * Metrics of the crawl jobs service.
 */
public interface ICrawlJobsServiceMetrics {

  /**
   * Returns these metrics as a {@link MetricSet}.
   * @return metrics {@link MetricSet}, not null
   */
  public MetricSet asMetricSet();

  /**
   * Returns the number of crawl jobs waiting in the queue of the crawl jobs service.
   * @return jobs queue size
   */
  public int getJobsQueueSize();
}
