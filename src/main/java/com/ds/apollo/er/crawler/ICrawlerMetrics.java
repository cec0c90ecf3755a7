package com.ds.apollo.er.crawler;

import com.codahale.metrics.MetricSet;
import com.ds.apollo.er.crawler.db.IRecordDataLoaderServiceMetrics;
import com.ds.apollo.er.crawler.job.ICrawlJobsServiceMetrics;

/**
 * Groups the metrics of the crawler's sub-services under one set, for registration in a metrics
 * registry.
 */
public interface ICrawlerMetrics {

  /**
   * Returns the {@link IRecordDataLoaderService} metrics.
   * @return {@link IRecordDataLoaderService} metrics, not null
   */
  public IRecordDataLoaderServiceMetrics getRecordDataLoaderServiceMetrics();

  /**
   * Returns the {@link ICrawlJobsService} metrics.
   * @return {@link ICrawlJobsService} metrics, not null
   */
  public ICrawlJobsServiceMetrics getCrawlJobsServiceMetrics();

  /**
   * Returns this crawler metrics as a {@link MetricSet}.
   * @return metrics {@link MetricSet}, not null
   */
  public MetricSet asMetricSet();
}
