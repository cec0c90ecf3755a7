/*
 * A Runnable that, on each run, reads the uncompleted crawl job statuses and, for incremental jobs
 * only, sends an incremental-crawl notification for every tenant that has started, has not ended
 * and has no error. The tenant's endpoint is acquired through a reference that is released after
 * the message is sent and flushed. A failure for one tenant is logged and the loop moves on, while
 * a failure to fetch the statuses ends the run. An interrupt is checked before each tenant.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.job.IncrementalCrawlStrategy;
import com.ds.apollo.er.crawler.job.status.CrawlJobStatus;
import com.ds.apollo.er.crawler.job.status.ICrawlStatus;
import com.ds.apollo.er.crawler.util.Reference;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper in charge of crawl jobs status notification.
 */
class CrawlingStatusNotifier
        implements Runnable
{
    private static final Logger LOGGER = LoggerFactory.getLogger(CrawlingStatusNotifier.class);

    @Nonnull
    private final ICrawlEndPointReferenceProvider crawlEndPointReferenceProvider;

    @Nonnull
    private final ICrawlJobsStatusesProvider crawlJobsStatusesProvider;

    @Nonnull
    private final ConcurrentSkipListSet<String> tenantsToNotify;

    /**
     * Constructor.
     *
     * @param crawlEndPointReferenceProvider
     *            must not be null
     * @param crawlJobsStatusesProvider
     *            must not be null
     */
    public CrawlingStatusNotifier(final ICrawlEndPointReferenceProvider crawlEndPointReferenceProvider,
            final ICrawlJobsStatusesProvider crawlJobsStatusesProvider)
    {
        this.tenantsToNotify = new ConcurrentSkipListSet<>();
        this.crawlEndPointReferenceProvider = Objects.requireNonNull(crawlEndPointReferenceProvider,
                "crawlEndPointReferenceProvider");
        this.crawlJobsStatusesProvider = Objects.requireNonNull(crawlJobsStatusesProvider, "crawlJobsStatusesProvider");
    }

    @Override
    public void run()
    {
        final Thread currentThread = Thread.currentThread();
        final List<CrawlJobStatus> crawlJobsStatuses;
        try {
            crawlJobsStatuses = crawlJobsStatusesProvider.getUncompletedCrawlJobsStatuses();
        } catch (Exception e) {
            // Logging and returning keeps the exception from escaping run; nothing is sent for
            // this run.
            LOGGER.error("An error happened while fetching uncompleted crawl jobs statuses: '{}'", e.getMessage(), e);
            return;
        }
        for (final CrawlJobStatus crawlJobStatus : crawlJobsStatuses) {
            // Compares classes by identity, so only jobs whose strategy is exactly
            // IncrementalCrawlStrategy qualify, not subclasses.
            if (IncrementalCrawlStrategy.class == crawlJobStatus.getStrategyClass()) {
                for (final ICrawlStatus tenantStatus : crawlJobStatus.getTenantStatuses()) {
                    // Reads the interrupt flag without clearing it, so a caller can still see the
                    // interrupt after the early return.
                    if (currentThread.isInterrupted()) {
                        return;
                    }
                    // An end time of zero or less counts as not ended, and a positive start time
                    // as started. For example, start 1000, end 0 and no error sends a
                    // notification, while an end time of 2000 skips the tenant.
                    if ((tenantStatus.getCrawlEndTimeInEpochMilli() <= 0)
                            && (tenantStatus.getCrawlStartTimeInEpochMilli() > 0)
                            && (tenantStatus.getExecutionError() == null)) {
                        try {
                            // The try-with-resources releases the reference even when sending or
                            // flushing throws.
                            try (final Reference<ICrawlEndPoint> ref = crawlEndPointReferenceProvider
                                    .acquireCrawlEndPoint(tenantStatus.getTenant())) {
                                final ICrawlEndPoint crawlEndPoint = ref.get();
                                NotificationHelper.sendCrawlingNotificationMessage(crawlEndPoint, CrawlActivity.INCREMENTAL_CRAWL,
                                        tenantStatus.getTenant(), crawlJobStatus.getJobId());
                                // Flushing after each message pushes it out before the next tenant
                                // is processed.
                                crawlEndPoint.flush();
                            }
                        } catch (Exception e) {
                            // Logged per tenant, so one endpoint failure does not stop
                            // notifications for the remaining tenants.
                            LOGGER.error(
                                    "An error happened while sending incremental crawl job `crawling` notification for tenant '{}': '{}'",
                                    tenantStatus.getTenant(), e.getMessage(), e);
                        }
                    }
                }
            }
        }
    }

}
