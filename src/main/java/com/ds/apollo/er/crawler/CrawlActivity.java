package com.ds.apollo.er.crawler;

/**
 * Crawl activity reported in notifications (sent by {@link #name()}).
 */
public enum CrawlActivity {
    /**
     * Renaming a constant changes the value sent in notifications.
     */
    INITIAL_CRAWL,
    INCREMENTAL_CRAWL,
    MAINTENANCE_CRAWL
}
