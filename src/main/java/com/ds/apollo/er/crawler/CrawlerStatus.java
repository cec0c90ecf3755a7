/*
 * Combines a fixed crawler start time with a provider of crawl job statuses. Every job query is
 * delegated to the provider at call time, so repeated calls can return different lists as jobs
 * progress. The class itself holds no job data, and only its own two fields are final.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.job.status.CrawlJobStatus;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Immutable instance of {@link ICrawlerStatus}.
 *
 */
@ThreadSafe
class CrawlerStatus
        implements ICrawlerStatus
{

    /**
     * Stored exactly as given, with no check that it is positive or in the past.
     */
    private final long startTimeInEpochMilli;
    @Nonnull
    private final ICrawlJobsStatusesProvider crawlJobsStatusesProvider;

    /**
     * Constructor.
     *
     * @param startTimeInEpochMilli
     *            crawler start time
     * @param crawlJobsStatusesProvider
     *            must not be null
     */
    public CrawlerStatus(final long startTimeInEpochMilli, final ICrawlJobsStatusesProvider crawlJobsStatusesProvider)
    {
        this.startTimeInEpochMilli = startTimeInEpochMilli;
        // The provider is required because every status method delegates to it without a null
        // check.
        this.crawlJobsStatusesProvider = Objects.requireNonNull(crawlJobsStatusesProvider, "crawlJobsStatusesProvider");
    }

    @Override
    public CrawlJobStatus getCrawlJobStatus(final String jobId)
    {
        return crawlJobsStatusesProvider.getCrawlJobStatus(jobId);
    }

    @Override
    public List<CrawlJobStatus> getCrawlJobsStatuses()
    {
        return crawlJobsStatusesProvider.getCrawlJobsStatuses();
    }

    @Override
    public List<CrawlJobStatus> getCompletedCrawlJobsStatuses()
    {
        return crawlJobsStatusesProvider.getCompletedCrawlJobsStatuses();
    }

    @Override
    public List<CrawlJobStatus> getCompletedCrawlJobsStatuses(@Nonnull final String tenant)
    {
        return crawlJobsStatusesProvider.getCompletedCrawlJobsStatuses(tenant);
    }

    @Override
    public long getStartTimeInEpochMilli()
    {
        return startTimeInEpochMilli;
    }

    @Override
    public List<CrawlJobStatus> getUncompletedCrawlJobsStatuses()
    {
        return crawlJobsStatusesProvider.getUncompletedCrawlJobsStatuses();
    }

    @Override
    public List<CrawlJobStatus> getUncompletedCrawlJobsStatuses(@Nonnull final String tenant)
    {
        return crawlJobsStatusesProvider.getUncompletedCrawlJobsStatuses(tenant);
    }

    @Override
    public List<CrawlJobStatus> getCrawlJobsStatuses(final String tenant)
    {
        // Delegates to the provider like the other queries; this variant returns the statuses for
        // one tenant, whether completed or not.
        return crawlJobsStatusesProvider.getCrawlJobsStatuses( tenant);
    }

    @Override
    public String toString()
    {
        // The output is a header followed by one line per job. For example, a start time of 1000
        // with two jobs gives "CrawlerStatus [startTimeInEpochMilli='1000']" and then two status
        // lines.
        final StringBuilder sb = new StringBuilder();
        sb.append("CrawlerStatus [startTimeInEpochMilli='");
        sb.append(startTimeInEpochMilli);
        sb.append("']");
        // Uncompleted statuses are appended after the completed ones, so each job is printed once.
        for (final CrawlJobStatus cjs : crawlJobsStatusesProvider.getCompletedCrawlJobsStatuses()) {
            sb.append(System.lineSeparator());
            sb.append(cjs.toString());
        }
        for (final CrawlJobStatus cjs : crawlJobsStatusesProvider.getUncompletedCrawlJobsStatuses()) {
            sb.append(System.lineSeparator());
            sb.append(cjs.toString());
        }
        return sb.toString();
    }
}
