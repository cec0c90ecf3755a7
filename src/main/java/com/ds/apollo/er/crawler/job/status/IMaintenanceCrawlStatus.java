package com.ds.apollo.er.crawler.job.status;

/**
 * Status of a maintenance crawl.
 */
public interface IMaintenanceCrawlStatus extends ICrawlStatus {
}
