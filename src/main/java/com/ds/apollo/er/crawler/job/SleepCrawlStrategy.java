/*
 * A crawl strategy that crawls nothing: for each tenant of the context it logs, sleeps for the
 * configured duration and logs again, with the tenant set in the MDC. Tenants are handled one
 * after another, so three tenants at 1000 ms take about three seconds in all.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.job.status.MutableCrawlStatus;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.MDC;

/**
 * A crawl strategy that simply performs a {@link Thread#sleep(long)} with a
 * given duration.
 */
@ThreadSafe
public class SleepCrawlStrategy extends AbstractCrawlStrategy<MutableCrawlStatus> {
    private final long sleepDurationInMilli;

    public SleepCrawlStrategy(final long sleepDurationInMilli) {
        // Zero is allowed and makes each tenant's sleep return at once.
        if (sleepDurationInMilli < 0L) {
            throw new IllegalArgumentException("sleepDurationInMilli MUST BE greater than or equals to 0");
        }
        this.sleepDurationInMilli = sleepDurationInMilli;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(SleepCrawlStrategy.class.getSimpleName()).append(" {");
        sb.append(System.lineSeparator());
        sb.append("\t").append("sleepDurationInMilli='").append(this.sleepDurationInMilli).append("'");
        sb.append(System.lineSeparator());
        sb.append("}");
        return sb.toString();
    }

    @Override
    protected MutableCrawlStatus initializeCrawlStatus(@Nonnull final String tenant) {
        return new MutableCrawlStatus(tenant);
    }

    @Override
    protected void onCrawl(@Nonnull final CrawlContext crawlContext) {
        for (final String tenant : crawlContext.getTenants()) {
            MDC.put("tenant", tenant);
            try {
                logger.info("Sleeping for '{}' milliseconds", this.sleepDurationInMilli, tenant);
                Thread.sleep(this.sleepDurationInMilli);
                logger.info("Slept successfully for '{}'", this.sleepDurationInMilli, tenant);
            } catch (final InterruptedException interruptedException) {
                // The interrupt flag is restored before failing, so code up the stack still sees
                // the interruption; the exception ends the loop, so the remaining tenants are
                // skipped.
                Thread.currentThread().interrupt();
                throw new RuntimeException("interrupted");
            } finally {
                MDC.remove("tenant");
            }
        }
    }
}
