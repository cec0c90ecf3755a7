/*
 * Runs a CrawlingStatusNotifier over and over on a single-thread scheduled executor, from the
 * endpoint and job-status providers given to the constructor. Scheduling happens in the
 * constructor, so notifications start as soon as the object exists, with no separate start call.
 * close() is the only way to stop them. Because the thread is a daemon, it does not keep the JVM
 * alive if close is never called.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.util.ExecutorServiceHelper;
import com.ds.apollo.er.crawler.util.LogUncaughtExceptionHandler;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schedules a CrawlingStatusNotifier on one daemon thread per instance; the thread name carries
 * the activity, so that logs from several activities can be told apart.
 */
class CrawlingStatusNotifierService implements Closeable {

    private static final Logger LOGGER = LoggerFactory.getLogger(CrawlingStatusNotifierService.class);
    private static final LogUncaughtExceptionHandler UNCAUGHT_EXCEPTION_HANDLER = new LogUncaughtExceptionHandler(
            LOGGER);

    @Nonnull
    private final Object closeLock = new Object();
    private volatile boolean closed = false;

    @Nonnull
    private final ScheduledExecutorService crawlingStatusNotifierSvc;
    @Nonnull
    private final CrawlingStatusNotifier crawlingStatusNotifier;

    public CrawlingStatusNotifierService(ICrawlEndPointReferenceProvider endPointReferenceProvider,
                                        ICrawlJobsStatusesProvider jobsStatusesProvider, String activity,
                                        int period) {
        ThreadFactoryBuilder threadFactoryBuilder = new ThreadFactoryBuilder();
        // Guava replaces %d with a per-factory counter starting at 0, so the activity "index"
        // gives a thread named "CrawlingStatusNotifier-index-0".
        threadFactoryBuilder.setNameFormat(CrawlingStatusNotifier.class.getSimpleName() + "-" + activity + "-%d");
        threadFactoryBuilder.setDaemon(true);
        threadFactoryBuilder.setUncaughtExceptionHandler(UNCAUGHT_EXCEPTION_HANDLER);
        crawlingStatusNotifierSvc = Executors.newSingleThreadScheduledExecutor(threadFactoryBuilder.build());

        crawlingStatusNotifier = new CrawlingStatusNotifier(endPointReferenceProvider, jobsStatusesProvider);

        // The first run comes one second after construction, then one every period seconds. A
        // period of zero or less makes scheduleAtFixedRate throw IllegalArgumentException. If a
        // run throws, the executor suppresses all later runs.
        crawlingStatusNotifierSvc.scheduleAtFixedRate(crawlingStatusNotifier, 1, period, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws IOException {
        // The flag is checked and set under the lock, so only the first caller goes on to shut
        // down the executor. Concurrent or repeated calls return at once.
        synchronized (closeLock) {
            if (closed)
                return;
            closed = true;
        }
        // The executor is handed to the helper with a zero timeout in seconds.
        ExecutorServiceHelper.shutdown(LOGGER, crawlingStatusNotifierSvc, 0, TimeUnit.SECONDS);
    }

}
