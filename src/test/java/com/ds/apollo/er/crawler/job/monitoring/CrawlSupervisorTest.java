/*
 * Checks when CrawlSupervisor calls a crawl's timeout callback. Crawls are registered per job and
 * tenant with a period and a callback, and a single supervisor thread checks them in deadline
 * order. A callback is expected only for crawls still monitored and not completed in the status
 * cache, and each crawl leaves monitoring once handled, even when its callback throws.
 */
package com.ds.apollo.er.crawler.job.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ds.apollo.er.crawler.job.SleepCrawlStrategy;
import com.ds.apollo.er.crawler.job.status.CrawlJobStatus;
import com.ds.apollo.er.crawler.job.status.CrawlJobStatusCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Timeout rules of the crawl supervisor behind monitored crawls. */
class CrawlSupervisorTest {

    @Test
    void onlyCrawlsStillMonitoredAndNotCompletedTimeOut() throws Exception {
        final CrawlJobStatusCache cache = new CrawlJobStatusCache(10);
        // Puts a status for "done" in the cache that the supervisor is expected to treat as
        // completed, so its monitoring ends without a timeout.
        cache.refreshCrawlJobsStatuses(new CrawlJobStatus("done", "default", 1, 1, 2, false, null, SleepCrawlStrategy.class, List.of()));
        final CrawlSupervisor supervisor = new CrawlSupervisor(cache);
        final List<String> timedOut = Collections.synchronizedList(new ArrayList<>());
        final CrawlSupervisor.ITimeoutCallback record = (job, tenant, since) -> timedOut.add(job);
        // 200 ms converted to nanoseconds, the unit startCrawlMonitoring takes.
        final long period = TimeUnit.MILLISECONDS.toNanos(200);
        final CountDownLatch last = new CountDownLatch(1);
        try {
            // A zero period is rejected.
            assertThrows(IllegalArgumentException.class, () -> supervisor.startCrawlMonitoring("job", "T", 0, record));

            supervisor.startCrawlMonitoring("done", "T", period, record);
            supervisor.startCrawlMonitoring("stopped", "T", period, record);
            // Stopped before its deadline, so its callback never runs.
            supervisor.stopCrawlMonitoring("stopped", "T");
            supervisor.startCrawlMonitoring("restarted", "T", period, (job, tenant, since) -> timedOut.add("old"));
            // A second start for the same job and tenant replaces the first callback, so "old" is
            // never recorded.
            supervisor.startCrawlMonitoring("restarted", "T", period, record);
            // An exception from this callback must not stop the supervisor thread from handling
            // "last".
            supervisor.startCrawlMonitoring("throwing", "T", period, (job, tenant, since) -> {
                throw new IllegalStateException("callback failure");
            });
            // the single supervisor thread checks in deadline order: this one comes last
            supervisor.startCrawlMonitoring("last", "T", period, (job, tenant, since) -> {
                // since, the elapsed time handed to the callback, is at least the period.
                assertTrue(since >= period);
                record.onTimeout(job, tenant, since);
                last.countDown();
            });
            assertFalse(supervisor.isMonitoringCrawl("stopped", "T"));

            // Waits up to five seconds for the last callback; by then every earlier deadline has
            // been handled.
            assertTrue(last.await(5, TimeUnit.SECONDS), "no timeout of the last monitored crawl");
            // Only "restarted" and "last" are recorded: "done" is skipped as completed and the
            // throwing callback adds nothing.
            assertEquals(List.of("restarted", "last"), timedOut);
            // Every handled crawl, whether timed out, completed or throwing, is no longer
            // monitored.
            for (final String job : new String[] { "done", "restarted", "throwing", "last" }) {
                assertFalse(supervisor.isMonitoringCrawl(job, "T"), job);
            }
        } finally {
            // Stops the supervisor thread even when an assertion fails.
            supervisor.close();
        }
    }
}
