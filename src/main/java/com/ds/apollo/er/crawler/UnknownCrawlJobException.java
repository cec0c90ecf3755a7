/*
 * Unchecked exception naming a crawl job id that was not found, and keeping that id for callers.
 */
package com.ds.apollo.er.crawler;

import java.util.Objects;

import javax.annotation.Nonnull;

public class UnknownCrawlJobException
extends
    RuntimeException
{

    private static final long serialVersionUID = 1L;

    @Nonnull
    private final String crawlJobId;

    public UnknownCrawlJobException(final String crawlJobId) {
        super("Unknown crawl job '" + crawlJobId + "'");
        // The message is built before this check, so a null id fails here after the superclass
        // constructor has run.
        this.crawlJobId = Objects.requireNonNull(crawlJobId, "crawlJobId");
    }

    public String getCrawlJobId() {
        return crawlJobId;
    }

}
