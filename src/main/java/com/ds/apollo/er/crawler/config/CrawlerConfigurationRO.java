/*
 * Wraps a CrawlerConfiguration and exposes only getters for its settings, adding a minimum number
 * of events per batched transaction that is not part of the stored configuration. That minimum
 * comes from a CrawlerVariable unless given explicitly, and must be greater than zero. Every other
 * getter reads the wrapped configuration directly, so changes to that object show up through this
 * wrapper.
 */
package com.ds.apollo.er.crawler.config;

import com.ds.apollo.er.crawler.CrawlerVariable;
import com.ds.apollo.er.crawler.config.v2.CrawlerConfiguration;

import java.util.Objects;

/**
 * Read-only crawler configuration wrapper.
 */
public class CrawlerConfigurationRO {

	// Configuration
	private final CrawlerConfiguration crawlerConfig;

	// Internal-only
	private final int minEventsPerBatchedTransactions;

	/**
	 * The default minimum comes from CrawlerVariable and passes the same greater-than-zero check.
	 */
	public CrawlerConfigurationRO(CrawlerConfiguration crawlerConfiguration) {
		this(crawlerConfiguration, CrawlerVariable.IntVariable.INCREMENTAL_CRAWL_MIN_EVENTS_PER_BATCHED_TRANSACTIONS.getValue());
	}

	public CrawlerConfigurationRO(CrawlerConfiguration crawlerConfiguration, int minEventsPerBatchedTransactions) {
		this.crawlerConfig = Objects.requireNonNull(crawlerConfiguration, "crawlerConfig");

		// Zero or any negative value throws IllegalArgumentException; for example, 0 is rejected
		// and 1 is accepted.
		if (minEventsPerBatchedTransactions <= 0) {
			throw new IllegalArgumentException("minEventsPerBatchedTransactions MUST BE greater than 0");
		} else {
			this.minEventsPerBatchedTransactions = minEventsPerBatchedTransactions;
		}
	}

	public long getIncrementalCrawlIntervalInMilli() {
		return crawlerConfig.getIncrementalCrawlIntervalInMilli();
	}

	public int getMaxCompletedCrawlJobStatuses() {
		return crawlerConfig.getMaxCompletedCrawlJobStatuses();
	}

	public int getNbParallelCrawlJobs() {
		return crawlerConfig.getNbParallelCrawlJobs();
	}

	public int getMaxQueuedCrawlJobs() {
		return crawlerConfig.getMaxQueuedCrawlJobs();
	}

	public int getNbDataLoaderThreads() {
		return crawlerConfig.getNbDataLoaderThreads();
	}

	public boolean isEnableOwnershipVectorsUpdaterService() {
		return crawlerConfig.isEnableOwnershipVectorsUpdaterService();
	}

	/**
	 * Returns the wrapped instance itself, not a copy, so changes made to it show up through this
	 * wrapper's getters.
	 */
	public CrawlerConfiguration toCrawlerConfiguration() {
		return crawlerConfig;
	}

	/**
	 * @return the minEventsPerBatchedTransactions
	 */
	public int getMinEventsPerBatchedTransactions() {
		return minEventsPerBatchedTransactions;
	}

	/**
	 * @return the maxEventsPerTransaction
	 */
	public int getMaxEventsPerTransaction() {
		return crawlerConfig.getMaxEventsPerTransaction();
	}

	public boolean isComputeTenantStats() {
		return crawlerConfig.isComputeTenantStats();
	}

	@Override
	public String toString() {
		// Builds one tab-indented line per setting, each value in single quotes, separated by the
		// platform line separator, with no separator after the last line.
		final StringBuilder sb = new StringBuilder();
		sb.append("Crawler configuration:");
		sb.append(System.lineSeparator());
		sb.append("\tnbParallelCrawlJobs='");
		sb.append(getNbParallelCrawlJobs());
		sb.append("'");
		sb.append(System.lineSeparator());
		sb.append("\tmaxQueuedCrawlJobs='");
		sb.append(getMaxQueuedCrawlJobs());
		sb.append("'");
		sb.append(System.lineSeparator());
		sb.append("\tnbDataLoaderThreads='");
		sb.append(getNbDataLoaderThreads());
		sb.append("'");
		sb.append(System.lineSeparator());
		sb.append("\tmaxCompletedCrawlJobStatuses='");
		sb.append(getMaxCompletedCrawlJobStatuses());
		sb.append("'");
		sb.append(System.lineSeparator());
		sb.append("\tincrementalCrawlIntervalInMilli='");
		sb.append(getIncrementalCrawlIntervalInMilli());
		sb.append("'");
		sb.append(System.lineSeparator());
		sb.append("\tminEventsPerBatchedTransactions='");
		sb.append(getMinEventsPerBatchedTransactions());
		sb.append("'");
		sb.append(System.lineSeparator());
		sb.append("\tmaxEventsPerTransaction='");
		sb.append(getMaxEventsPerTransaction());
		sb.append("'");
		sb.append(System.lineSeparator());
		sb.append("\tcomputeTenantStats='");
		sb.append(isComputeTenantStats());
		sb.append("'");
		sb.append(System.lineSeparator());
		sb.append("\tenableOwnershipVectorsUpdaterService='");
		sb.append(isEnableOwnershipVectorsUpdaterService());
		sb.append("'");
		return sb.toString();
	}
}
