/*
 * Drives the Crawler through its job API, using sleep and crash strategies to get jobs that run
 * for a known time or fail on purpose. Each test builds its own crawler with newCrawler and closes
 * it with try-with-resources. newCrawler registers two tenants under one activity on database
 * files kept in the per-test temporary directory. Checks on jobs that are still running poll with
 * await, which fails after five seconds instead of hanging. The tests cover normal completion, a
 * crashing strategy, stopping, heartbeat supervision of monitored crawls, and the tenant status
 * after an initial crawl.
 */
package com.ds.apollo.er.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ds.apollo.er.crawler.config.CrawlerConfigurations;
import com.ds.apollo.er.crawler.endpoint.CrawlEndPoints;
import com.ds.apollo.er.crawler.job.CrashCrawlStrategy;
import com.ds.apollo.er.crawler.job.SleepCrawlStrategy;
import com.ds.apollo.er.crawler.job.status.CrawlJobStatus;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Crawl jobs through the Crawler API: run, crash, stop, supervision of monitored crawls, tenant status. */
class CrawlJobsTest {

    private static final String ACTIVITY = "default";

    @TempDir
    Path tempDir;

    private Crawler newCrawler() throws IOException {
        // The database files live under the db subdirectory of the per-test temporary directory,
        // so each test starts from its own data.
        final Crawler crawler = new Crawler("t7", new DirectoryBasedCrawlerEnvironment(tempDir,
                SampleDatabase.newContextFactory(tempDir.resolve("db"))), CrawlerConfigurations.newDefaultCrawlerConfiguration());
        // Two tenants are needed because the monitored-crawl test runs one crawl per tenant at the
        // same time.
        for (final String tenant : new String[] { "TenantA", "TenantB" }) {
            crawler.registerOrUpdateTenant(tenant, ACTIVITY, id -> CrawlEndPoints.newVoidCrawlEndPoint());
        }
        return crawler;
    }

    private static void await(final BooleanSupplier condition, final String what) throws InterruptedException {
        // The deadline is measured with nanoTime, so wall-clock changes cannot shorten or stretch
        // it. The condition is polled every 10 ms.
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out waiting: " + what);
            Thread.sleep(10);
        }
    }

    @Test
    void sleepJobGoesFromUncompletedToCompleted() throws Exception {
        try (Crawler crawler = newCrawler()) {
            // The 500 ms sleep keeps the job running long enough for the checks that follow
            // immediately to see it uncompleted.
            final String jobId = crawler.startCrawl(new SleepCrawlStrategy(500), "TenantA", ACTIVITY, null);
            assertTrue(crawler.getStatus().getCrawlJobStatus(jobId).isUncompleted());
            assertFalse(crawler.isCrawlJobDone(jobId, "TenantA"));

            crawler.waitUntilCrawlJobIsDone(jobId);
            final CrawlJobStatus status = crawler.getStatus().getCrawlJobStatus(jobId);
            assertTrue(status.isCompleted());
            assertFalse(status.isCanceled());
            assertNull(status.getExecutionError());
            assertEquals(SleepCrawlStrategy.class, status.getStrategyClass());
            assertEquals(ACTIVITY, status.getActivity());
            assertTrue(status.hasTenantStatus("TenantA"));
            // An end-to-start difference of at least 500 ms shows that the strategy's full sleep
            // ran inside the job.
            assertTrue(status.getJobEndTimeInEpochMilli() - status.getJobStartTimeInEpochMilli() >= 500);
            assertTrue(crawler.isCrawlJobDone(jobId, "TenantA"));
            assertTrue(crawler.getStatus().getCompletedCrawlJobsStatuses("TenantA").contains(status));
            // a finished job that left the registry is still known
            crawler.waitUntilCrawlJobIsDone(jobId);
        }
    }

    @Test
    void crashJobEndsWithItsErrorInTheStatus() throws Exception {
        final IllegalStateException crash = new IllegalStateException("boom");
        try (Crawler crawler = newCrawler()) {
            final String jobId = crawler.startCrawl(new CrashCrawlStrategy(crash), "TenantA", ACTIVITY, null);
            crawler.waitUntilCrawlJobIsDone(jobId);

            final CrawlJobStatus status = crawler.getStatus().getCrawlJobStatus(jobId);
            assertTrue(status.isCompleted());
            // The strategy's exception reaches the status wrapped in an Error, and its cause is
            // the very same instance, as assertSame checks.
            assertInstanceOf(Error.class, status.getExecutionError());
            assertSame(crash, status.getExecutionError().getCause());
            assertTrue(crawler.isCrawlJobDone(jobId, "TenantA"));
            // the tenant's crawl resource was released: a next job on the tenant runs
            final String next = crawler.startCrawl(new SleepCrawlStrategy(0), "TenantA", ACTIVITY, null);
            // Polling isCrawlJobDone under await makes a job blocked on an unreleased resource
            // fail after five seconds instead of waiting forever.
            await(() -> crawler.isCrawlJobDone(next, "TenantA"), "next job");
        }
    }

    @Test
    void stopCrawlStopsRunningJobAndUnknownJobsAreRejected() throws Exception {
        try (Crawler crawler = newCrawler()) {
            // A 60 s sleep outlasts the test, so completion here can only come from stopCrawl.
            final String jobId = crawler.startCrawl(new SleepCrawlStrategy(60_000), "TenantA", ACTIVITY, null);
            // Waiting for a nonzero start time makes the stop hit a job that has already started
            // running.
            await(() -> crawler.getStatus().getCrawlJobStatus(jobId).getJobStartTimeInEpochMilli() > 0, "job start");

            crawler.stopCrawl(jobId, "TenantA");
            // The status is read right after stopCrawl without polling, so these checks expect
            // stopCrawl to return only once the job is canceled and completed.
            final CrawlJobStatus status = crawler.getStatus().getCrawlJobStatus(jobId);
            assertTrue(status.isCanceled());
            assertTrue(status.isCompleted());
            assertTrue(crawler.isCrawlJobDone(jobId, "TenantA"));
            crawler.waitUntilCrawlJobIsDone(jobId);

            // This id was never returned by startCrawl, so all three calls must reject it.
            assertThrows(UnknownCrawlJobException.class, () -> crawler.stopCrawl("CrawlJob-unknown", "TenantA"));
            assertThrows(UnknownCrawlJobException.class, () -> crawler.isCrawlJobDone("CrawlJob-unknown", "TenantA"));
            assertThrows(UnknownCrawlJobException.class, () -> crawler.waitUntilCrawlJobIsDone("CrawlJob-unknown"));
        }
    }

    @Test
    void supervisorStopsSilentMonitoredCrawlWhileMonitoredOneRunsOn() throws Exception {
        // The heartbeat period is 300 ms, given in nanoseconds.
        final long period = TimeUnit.MILLISECONDS.toNanos(300);
        try (Crawler crawler = newCrawler()) {
            final String silent = crawler.startMonitoredCrawl(new SleepCrawlStrategy(60_000), "TenantA", ACTIVITY, period, null);
            final String monitored = crawler.startMonitoredCrawl(new SleepCrawlStrategy(60_000), "TenantB", ACTIVITY, period, null);

            // Every 30 ms the loop heartbeats the TenantB crawl and never the TenantA one.
            // keepUntil stays at Long.MAX_VALUE until the silent crawl is seen done. After that
            // the loop runs for three more periods (900 ms), so a wrongly stopped monitored crawl
            // would show up below.
            final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
            long keepUntil = Long.MAX_VALUE;
            while (System.nanoTime() < keepUntil) {
                assertTrue(System.nanoTime() < deadline, "silent crawl not stopped");
                crawler.monitorCrawl(monitored, "TenantB");
                if (keepUntil == Long.MAX_VALUE && crawler.isCrawlJobDone(silent, "TenantA")) {
                    // heartbeat the other one for a few more periods
                    keepUntil = System.nanoTime() + 3 * period;
                }
                Thread.sleep(30);
            }
            // The silent crawl ended by cancellation, not by finishing its 60 s sleep.
            assertTrue(crawler.getStatus().getCrawlJobStatus(silent).isCanceled());
            assertFalse(crawler.isCrawlJobDone(monitored, "TenantB"));
            // The monitored crawl is still running at this point, so it is stopped before the
            // crawler closes.
            crawler.stopCrawl(monitored, "TenantB");
        }
    }

    @Test
    void tenantStatusReportsCrawlableEventsOnceCrawlIsInitialized() throws Exception {
        try (Crawler crawler = newCrawler()) {
            final String jobId = crawler.startInitialCrawl(true, "TenantA", ACTIVITY);
            crawler.waitUntilCrawlJobIsDone(jobId);
            assertNull(crawler.getStatus().getCrawlJobStatus(jobId).getExecutionError());

            final Path tenantFile = tempDir.resolve("db").resolve("TenantA.json");
            // The transaction is appended after the initial crawl finished, so its events count as
            // crawlable.
            SampleDatabase.appendTransaction(tenantFile, "T0001", Instant.now().toString(),
                    "{'event':'modify','kind':'businessobject','oid':'40001.1.1.1'}");

            final ITenantStatus status = crawler.getTenantStatus("TenantA", ACTIVITY, true);
            assertEquals("TenantA", status.getTenant());
            assertEquals(ACTIVITY, status.getActivity());
            assertTrue(status.isActive());
            assertTrue(status.isRegistered());
            assertTrue(status.isCrawlInitialized());
            // the modify event and its transaction's commit event
            assertEquals(2, status.getCrawlableEventCount());

            // TenantC was never registered, so all three flags are false.
            final ITenantStatus other = crawler.getTenantStatus("TenantC", ACTIVITY, true);
            assertFalse(other.isActive());
            assertFalse(other.isRegistered());
            assertFalse(other.isCrawlInitialized());
        }
    }
}
