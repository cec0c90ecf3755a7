package com.ds.apollo.er.crawler.bus;

/**
 * Type of a notification. The constant names are sent as they are ({@link #name()}) on the bus.
 */
public enum NotificationType {
    /** A crawl of a tenant starts. */
    startCrawl,
    /** A crawl of a tenant ends, with success or error. */
    stopCrawl,
    /** A crawl of a tenant is still running. */
    crawling
}
