/*
 * Holds the configuration version number and builds two preset crawler configurations.
 */
package com.ds.apollo.er.crawler.config;

import com.ds.apollo.er.crawler.config.v2.CrawlerConfiguration;

public class CrawlerConfigurations {
	/**
	 * Part of the marker string that ConfigurationManager checks; changing it makes the next start
	 * wipe the config directory.
	 */
	public static final int VERSION_ID = 1;

	public static final CrawlerConfiguration newDefaultCrawlerConfiguration() {
		CrawlerConfiguration c = new CrawlerConfiguration();
		// Uses one data loader thread per available processor.
		c.setNbDataLoaderThreads(Runtime.getRuntime().availableProcessors());
		return c;
	}

	public static final CrawlerConfiguration new3DSpaceCrawlerConfiguration() {
		final CrawlerConfiguration c = new CrawlerConfiguration();
		c.setNbDataLoaderThreads(4);
		c.setNbParallelCrawlJobs(2);
		c.setIncrementalCrawlIntervalInMilli(5_000L);
		return c;
	}

	private CrawlerConfigurations() {
		// Utility class
	}
}
