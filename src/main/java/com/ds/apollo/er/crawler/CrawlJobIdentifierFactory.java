package com.ds.apollo.er.crawler;

import java.util.UUID;

/**
 * Creates crawl job identifiers.
 */
public final class CrawlJobIdentifierFactory {

    private CrawlJobIdentifierFactory() {
    }

    /**
     * @return a new crawl job identifier, unique for every call
     */
    public static String make() {
        // A random UUID in its 36-character hyphenated form, e.g. a 8-4-4-4-12 hex layout.
        return UUID.randomUUID().toString();
    }
}
