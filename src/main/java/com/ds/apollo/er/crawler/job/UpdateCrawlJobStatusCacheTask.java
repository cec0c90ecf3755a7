/*
 * A Runnable that copies the current status of every registered crawl job into the status cache in
 * a single refresh call. Statuses are collected into a new list first, so the cache is refreshed
 * with the full list in one step. If collecting any status throws, refresh is never called and the
 * cache keeps its previous contents.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.job.status.CrawlJobStatus;
import com.ds.apollo.er.crawler.job.status.CrawlJobStatusCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class UpdateCrawlJobStatusCacheTask implements Runnable {
    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateCrawlJobStatusCacheTask.class);

    @Nonnull
    private final CrawlJobRegistry crawlJobsRegistry;
    @Nonnull
    private final CrawlJobStatusCache crawlJobsStatusCache;

    public UpdateCrawlJobStatusCacheTask(@Nonnull final CrawlJobRegistry crawlJobsRegistry,
            @Nonnull final CrawlJobStatusCache crawlJobsStatusCache) {
        this.crawlJobsRegistry = Objects.requireNonNull(crawlJobsRegistry, "crawlJobsRegistry");
        this.crawlJobsStatusCache = Objects.requireNonNull(crawlJobsStatusCache, "crawlJobsStatusCache");
    }

    @Override
    public void run() {
        try {
            final List<CrawlJobStatus> crawlJobsStatuses = new ArrayList<>();
            for (final ICrawlJob crawlJob : this.crawlJobsRegistry.listRegisteredCrawlJobs()) {
                crawlJobsStatuses.add(crawlJob.getStatus());
            }
            this.crawlJobsStatusCache.refreshCrawlJobsStatuses(crawlJobsStatuses);
        } catch (final Exception exception) {
            // Exceptions are logged with their stack trace and not rethrown, so no Exception ever
            // leaves run.
            LOGGER.error("An error happened while refreshing crawl jobs statuses: '{}'", exception.getMessage(), exception);
        }
    }
}
