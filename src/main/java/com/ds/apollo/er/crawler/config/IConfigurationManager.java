/*
 * Defines the contract ConfigurationManager fulfils: a fixed crawler id, plus thread-safe reading
 * and writing of the crawler and logging configurations.
 */
package com.ds.apollo.er.crawler.config;

import com.ds.apollo.er.crawler.config.v2.CrawlerConfiguration;
import com.ds.apollo.er.crawler.config.v2.LoggingConfiguration;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public interface IConfigurationManager {
  /**
   * Get the crawler id.
   */
  String getCrawlerId();

  CrawlerConfiguration getCrawlerConfiguration();

  void setCrawlerConfiguration(CrawlerConfiguration configuration);

  LoggingConfiguration getLoggingConfiguration();

  void setLoggingConfiguration(LoggingConfiguration configuration);
}
