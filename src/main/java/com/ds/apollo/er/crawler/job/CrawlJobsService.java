/*
 * Starts, tracks and stops crawl jobs for tenants, and answers every status query from one shared
 * status cache. The constructor builds four executors: a single daemon thread that refreshes the
 * cache on a fixed delay, a fixed-size common pool handed to job runners, a bounded pool for
 * generic jobs, and a cached pool for incremental jobs. startCrawl either joins a tenant to the
 * one live incremental job of its activity or submits a new generic job, then pushes the job's
 * status into the cache. stopCrawl removes a tenant from an incremental job, and cancels that job
 * only when no tenant is left. close is idempotent, and after it the start, stop, wait and monitor
 * methods throw IllegalStateException.
 */
package com.ds.apollo.er.crawler.job;

import static com.ds.apollo.er.crawler.util.Strings.requireNotNullOrEmpty;
import static com.google.common.util.concurrent.MoreExecutors.directExecutor;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.ds.apollo.er.crawler.CrawlerVariable;
import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.ICrawlJobsStatusesProvider;
import com.ds.apollo.er.crawler.ITenantRegistryService;
import com.ds.apollo.er.crawler.IUpgradeStatusProvider;
import com.ds.apollo.er.crawler.UnknownCrawlJobException;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextsTLCache;
import com.ds.apollo.er.crawler.job.monitoring.CrawlSupervisor;
import com.ds.apollo.er.crawler.job.status.CrawlJobStatus;
import com.ds.apollo.er.crawler.job.status.CrawlJobStatusCache;
import com.ds.apollo.er.crawler.util.ExecutorServiceHelper;
import com.ds.apollo.er.crawler.util.LogUncaughtExceptionHandler;
import com.ds.apollo.er.crawler.util.StringUtils;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Crawl jobs service - central point for crawling management
 */
public class CrawlJobsService implements Closeable, ICrawlJobsStatusesProvider {
  
  private static final Logger LOGGER = LoggerFactory.getLogger(CrawlJobsService.class);
  
  /**
   * Upper bound for the generic job pool size, twice the processor count (8 on a 4-core host); the
   * constructor clamps the requested size into the range 1 to this value.
   */
  private static final int MAX_CRAWL_JOBS_IN_PARALLEL_LIMIT = Runtime.getRuntime().availableProcessors() * 2;
  
  /**
   * Thread name formats; ThreadFactoryBuilder fills %d with a per-factory counter starting at 0,
   * giving names such as CrawlJob-0, CrawlJob-1.
   */
  private static final String CRAWL_JOB_ID_FORMAT = "CrawlJob-%d";
  private static final String INCREMENTAL_CRAWL_JOB_ID_FORMAT = "IncrementalCrawlJob-%d";
  private static final String CRAWL_JOBS_COMMON_ID_FORMAT = "CrawlJobs-CommonPool-%d";
  private static final String CRAWL_JOB_STATUS_CACHE_UPDATER_ID_FORMAT = "CrawlJobStatusCacheUpdater-%d";
  
  /**
   * One handler instance, built on this class's logger, is given to all four thread factories.
   */
  private static final LogUncaughtExceptionHandler UNCAUGHT_EXCEPTION_HANDLER =
    new LogUncaughtExceptionHandler(LOGGER);
  
  /**
   * Shared by every runner, and sized from the per-thread crawler variables; close() shuts it only
   * after the job pools have stopped or been waited on, because running jobs may still use it.
   */
  @Nonnull
  private final TenantDatabaseContextsTLCache tenantDatabaseContextsTLCache;
  
  /**
   * Kept as a field so the metrics gauge can read its size. It is bounded, and with AbortPolicy a
   * submit beyond running plus queued capacity throws RejectedExecutionException out of
   * startCrawl.
   */
  @Nonnull
  private final BlockingQueue<Runnable> crawlJobsExecutorSvcQueue;
  
  /**
   * Listening decorator so submit returns a ListenableFuture, to which startCrawl attaches its
   * completion callback.
   */
  @Nonnull
  private final ListeningExecutorService crawlJobsExecutorSvc;
  
  /**
   * Unbounded cached pool; the per-activity map limits it to one live incremental job per
   * activity.
   */
  @Nonnull
  private final ListeningExecutorService incrementalCrawlJobsExecutorSvc;
  
  /**
   * Looked up by id to cancel or wait on jobs; also read by the periodic cache task and by
   * refreshCrawlJobsStatuses.
   */
  @Nonnull
  private final CrawlJobRegistry crawlJobsRegistry;
  
  /**
   * Built on the same status cache instance; it can stop jobs through the callback that
   * startMonitoredCrawl gives it.
   */
  @Nonnull
  private final CrawlSupervisor crawlSupervisor;
  
  /**
   * Fed from three places: the scheduled refresh task, startCrawl right after submission, and
   * status pushes from runners through crawlJobStatusUpdater.
   */
  @Nonnull
  private final CrawlJobStatusCache crawlJobStatusCache;
  
  /**
   * The only pool whose threads are marked daemon, so it alone does not keep the JVM running if
   * close() is never called.
   */
  @Nonnull
  private final ScheduledExecutorService crawlJobStatusCacheUpdaterSvc;
  
  /**
   * Passed to every runner; as an inner class it writes straight into this service's cache and
   * supervisor.
   */
  @Nonnull
  private final CrawlJobStatusUpdater crawlJobStatusUpdater;
  
  /**
   * May be null; it is passed to runners unchanged.
   */
  @Nullable
  private final IUpgradeStatusProvider upgradeStatusProvider;
  
  /**
   * Fixed-size pool shared by all runners. Its queue is unbounded, so extra tasks wait in line
   * instead of adding threads.
   */
  @Nonnull
  private final ExecutorService crawlJobsCommonTaskSvc;
  
  @Nonnull
  private final Metrics metrics;
  
  /**
   * Activity name to its current incremental job. A HashMap is not thread-safe, so every read and
   * write here is done while holding incrementalCrawlJobLock.
   */
  @Nonnull
  private final Map<String, IncrementalCrawlJob> incrementalCrawlJobsPerActivity = new HashMap<>();
  
  @Nonnull
  private final Object incrementalCrawlJobLock = new Object();
  
  /**
   * Interval given to each new incremental runner.
   */
  private final long incrementalCrawlIntervalInMilli;
  
  /**
   * closeLock makes the check-and-set of closed atomic, so only one close() call runs the shutdown
   * sequence.
   */
  @Nonnull
  private final Object closeLock = new Object();
  
  /**
   * Volatile so assertNotClosed sees the flag without taking closeLock.
   */
  private volatile boolean closed = false;
  
  /**
   * Builds everything eagerly; the status refresh task is scheduled with zero initial delay, so it
   * is already running when the constructor returns.
   */
  public CrawlJobsService(TenantDatabaseContextFactory tenantDatabaseContextFactory,
                          IUpgradeStatusProvider upgradeStatusProvider,
                          int maxCrawlJobsInParallel,
                          int crawlJobsQueueCapacity,
                          long incrementalCrawlIntervalInMilli,
                          int crawlJobStatusCacheCapacity) {
    this.upgradeStatusProvider = upgradeStatusProvider;
    this.incrementalCrawlIntervalInMilli = incrementalCrawlIntervalInMilli;
    this.crawlJobsRegistry = new CrawlJobRegistry();
    this.crawlJobStatusCache = new CrawlJobStatusCache(crawlJobStatusCacheCapacity);
    
    this.tenantDatabaseContextsTLCache = new TenantDatabaseContextsTLCache(tenantDatabaseContextFactory,
                                                                           CrawlerVariable.IntVariable.DATABASE_CONTEXT_CACHE_SIZE_PER_THREAD
                                                                             .getValue(),
                                                                           CrawlerVariable.IntVariable.DATABASE_CONTEXT_CACHE_EXPIRATION_TIME_AFTER_LAST_ACCESS_IN_SECONDS
                                                                             .getValue());
    // The supervisor and the status getters share one cache instance.
    this.crawlSupervisor = new CrawlSupervisor(crawlJobStatusCache);
    
    ThreadFactoryBuilder threadFactoryBuilder = new ThreadFactoryBuilder();
    threadFactoryBuilder.setNameFormat(CRAWL_JOB_STATUS_CACHE_UPDATER_ID_FORMAT);
    threadFactoryBuilder.setDaemon(true);
    threadFactoryBuilder.setUncaughtExceptionHandler(UNCAUGHT_EXCEPTION_HANDLER);
    // CrawlJobStatusCacheUpdater
    this.crawlJobStatusCacheUpdaterSvc =
      Executors.newSingleThreadScheduledExecutor(threadFactoryBuilder.build());
    // Fixed delay is counted from the end of each run, so a slow refresh never overlaps the next
    // one. If a run throws, the executor suppresses all later runs.
    this.crawlJobStatusCacheUpdaterSvc.scheduleWithFixedDelay(new UpdateCrawlJobStatusCacheTask(crawlJobsRegistry,
                                                                                                crawlJobStatusCache),
                                                              0,
                                                              CrawlerVariable.IntVariable.CRAWL_JOB_STATUS_CACHE_UPDATE_INTERVAL_IN_SECONDS
                                                                .getValue(),
                                                              TimeUnit.SECONDS);
    
    // Same value for core and maximum size gives a fixed-size pool; the one-minute keep-alive has
    // no effect because core threads are not set to time out.
    int commonThreadPoolMaxSize =
      CrawlerVariable.IntVariable.CRAWL_JOBS_COMMON_THREAD_POOL_MAX_SIZE.getValue();
    threadFactoryBuilder = new ThreadFactoryBuilder();
    threadFactoryBuilder.setNameFormat(CRAWL_JOBS_COMMON_ID_FORMAT);
    threadFactoryBuilder.setUncaughtExceptionHandler(UNCAUGHT_EXCEPTION_HANDLER);
    // Crawl Jobs Common Thread Pool
    this.crawlJobsCommonTaskSvc = new ThreadPoolExecutor(commonThreadPoolMaxSize,
                                                         commonThreadPoolMaxSize,
                                                         1,
                                                         TimeUnit.MINUTES,
                                                         new LinkedBlockingQueue<>(),
                                                         threadFactoryBuilder.build(),
                                                         new ThreadPoolExecutor.CallerRunsPolicy());
    
    // Only values that are too high are logged; zero or negative values are raised to 1 silently
    // by the clamp below.
    if (maxCrawlJobsInParallel > MAX_CRAWL_JOBS_IN_PARALLEL_LIMIT) {
      LOGGER.warn("The provided maxCrawlJobsInParallel configuration is too high ('{}'), it will be forced to max limit ('{}')",
                  maxCrawlJobsInParallel,
                  MAX_CRAWL_JOBS_IN_PARALLEL_LIMIT);
    }
    // Examples on a 4-core host: 100 becomes 8 (with the warning above), 0 becomes 1, 3 stays 3.
    maxCrawlJobsInParallel =
      Math.max(1, Math.min(MAX_CRAWL_JOBS_IN_PARALLEL_LIMIT, maxCrawlJobsInParallel));
        
    threadFactoryBuilder = new ThreadFactoryBuilder();
    threadFactoryBuilder.setNameFormat(CRAWL_JOB_ID_FORMAT);
    threadFactoryBuilder.setUncaughtExceptionHandler(UNCAUGHT_EXCEPTION_HANDLER);
    // Crawl Jobs Executor Service
    this.crawlJobsExecutorSvcQueue = new ArrayBlockingQueue<>(crawlJobsQueueCapacity);
    // Core equals maximum, so the zero keep-alive never applies.
    this.crawlJobsExecutorSvc = MoreExecutors
      .listeningDecorator(new ThreadPoolExecutor(maxCrawlJobsInParallel,
                                                 maxCrawlJobsInParallel,
                                                 0L,
                                                 TimeUnit.MILLISECONDS,
                                                 crawlJobsExecutorSvcQueue,
                                                 threadFactoryBuilder.build(),
                                                 new ThreadPoolExecutor.AbortPolicy()));
  
    
    ThreadFactoryBuilder incrementalCrawlJobThreadFactoryBuilder = new ThreadFactoryBuilder();
    incrementalCrawlJobThreadFactoryBuilder.setNameFormat(INCREMENTAL_CRAWL_JOB_ID_FORMAT);
    incrementalCrawlJobThreadFactoryBuilder.setUncaughtExceptionHandler(UNCAUGHT_EXCEPTION_HANDLER);
    // Incremental Crawl Jobs Executor Service
    this.incrementalCrawlJobsExecutorSvc = MoreExecutors
      .listeningDecorator(Executors.newCachedThreadPool(incrementalCrawlJobThreadFactoryBuilder.build()));
    
    LOGGER.info("Crawl jobs service started - Max parallel crawl jobs set to '{}' | Max common thread pool size set to '{}'",
                maxCrawlJobsInParallel,
                commonThreadPoolMaxSize);
    this.metrics = new Metrics();
    this.crawlJobStatusUpdater = new CrawlJobStatusUpdater();
  }
  
  /**
   * To be called implicitly from || try-with-resources ||
   */
  @Override
  public void close() throws IOException {
    // Concurrent or repeated calls after the first return at once without doing anything.
    synchronized (closeLock) {
      if (closed) {
        return;
      }
      closed = true;
    }
    
    // Supervision ends before any job is stopped; stopCrawl would now throw IllegalStateException
    // anyway, because closed is already set.
    this.crawlSupervisor.close();
    
    // Common pool and status updater are given a zero wait, unlike the job pools below.
    ExecutorServiceHelper.shutdown(LOGGER, crawlJobsCommonTaskSvc, 0, TimeUnit.SECONDS);
    ExecutorServiceHelper.shutdown(LOGGER, crawlJobStatusCacheUpdaterSvc, 0, TimeUnit.SECONDS);
    
    // shutdown() only rejects new submissions; running and queued jobs continue.
    incrementalCrawlJobsExecutorSvc.shutdown();
    crawlJobsExecutorSvc.shutdown();
    
    LOGGER.info("Initiated shutdown of Crawl Jobs Executor Services, all jobs will be stopped");
    try {
      // Each pool gets up to one second. Because of the short-circuit, if the incremental pool is
      // still busy the generic pool is not waited on, and the forced path runs at once.
      if (!incrementalCrawlJobsExecutorSvc.awaitTermination(1, TimeUnit.SECONDS) ||
          !crawlJobsExecutorSvc.awaitTermination(1, TimeUnit.SECONDS)) { // case tasks are running
        // Each registered job is cancelled through its own cancel() before the pools interrupt
        // their worker threads.
        for (String crawlJobId : crawlJobsRegistry.listRegisteredCrawlJobsIds()) {
          unsafeStopCrawl(crawlJobId);
        }
        // force to cancel currently executing tasks
        incrementalCrawlJobsExecutorSvc.shutdownNow();
        // shutdownNow interrupts running workers and drops queued, not yet started jobs.
        crawlJobsExecutorSvc.shutdownNow();
        // wait for termination
        if (!crawlJobsExecutorSvc.awaitTermination(30, TimeUnit.SECONDS)) {
          // Up to 30 seconds more per pool, so the forced path can take about 62 seconds in all (1
          // + 1 + 30 + 30).
          LOGGER.error("Crawl Jobs Executor Service did not terminate");
        }
        if (!incrementalCrawlJobsExecutorSvc.awaitTermination(30, TimeUnit.SECONDS)) {
          LOGGER.error("Incremental Crawl Jobs Executor Service did not terminate");
        }
      } // else terminated
    } catch (InterruptedException e) {
      // If interrupted while waiting, both pools are forced down and the interrupt flag is
      // restored; the cache is still closed afterwards.
      incrementalCrawlJobsExecutorSvc.shutdownNow();
      crawlJobsExecutorSvc.shutdownNow();
      Thread.currentThread().interrupt();
    }
    
    // Closed last, after job threads have stopped or their wait has timed out.
    this.tenantDatabaseContextsTLCache.close();
    
    LOGGER.info("Crawl jobs service stopped");
  }

  /**
   * Status getters read only the cache, never the registry, and have no closed check, so they keep
   * working after close().
   */
  @Override
  public List<CrawlJobStatus> getCompletedCrawlJobsStatuses() {
    return crawlJobStatusCache.getCompletedCrawlJobsStatuses();
  }
  
  @Override
  public List<CrawlJobStatus> getCompletedCrawlJobsStatuses(String tenant) {
    return crawlJobStatusCache.getCompletedCrawlJobsStatuses(tenant);
  }
  
  @Override
  public List<CrawlJobStatus> getCrawlJobsStatuses() {
    return crawlJobStatusCache.getCrawlJobsStatuses();
  }
  
  @Override
  public List<CrawlJobStatus> getCrawlJobsStatuses(String tenant) {
    return crawlJobStatusCache.getCrawlJobsStatuses(tenant);
  }
  
  @Override
  public CrawlJobStatus getCrawlJobStatus(String crawlJobId) {
    return crawlJobStatusCache.getCrawlJobStatus(crawlJobId);
  }
  
  /**
   * The returned object reads the generic job queue live on each gauge poll.
   */
  public ICrawlJobsServiceMetrics getMetrics() {
    return metrics;
  }
  
  @Override
  public List<CrawlJobStatus> getUncompletedCrawlJobsStatuses() {
    return crawlJobStatusCache.getUncompletedCrawlJobsStatuses();
  }
  
  @Override
  public List<CrawlJobStatus> getUncompletedCrawlJobsStatuses(String tenant) {
    return crawlJobStatusCache.getUncompletedCrawlJobsStatuses(tenant);
  }
  
  /**
   * For an incremental job, the job-level status is not enough. If job X crawls tenants A and B
   * and stopCrawl(X, B) has run, this returns true for B while X is still running for A. In all
   * other cases the answer comes from the cache, and an id the cache does not know throws
   * UnknownCrawlJobException.
   */
  public boolean isCrawlJobDone(String crawlJobId, String tenant) {
    requireNotNullOrEmpty(crawlJobId, "crawlJobId");
    requireNotNullOrEmpty(tenant, "tenant");
    assertNotClosed();
    
    synchronized (incrementalCrawlJobLock) {
      for (IncrementalCrawlJob incrementalCrawlJob : incrementalCrawlJobsPerActivity.values()) {
        if (!crawlJobId.equals(incrementalCrawlJob.getIdentifier())) {
          continue;
        }
        if (incrementalCrawlJob.getStatus().isUncompleted()) {
          return !incrementalCrawlJob.isCrawlingTenant(tenant);
        }
        // A matching incremental job that is already completed falls through to the cache lookup.
        break;
      }
    }
    
    CrawlJobStatus crawlJobStatus = crawlJobStatusCache.getCrawlJobStatus(crawlJobId);
    if (crawlJobStatus == null) {
      throw new UnknownCrawlJobException(crawlJobId);
    }
    return crawlJobStatus.isCompleted();
  }
  
  /**
   * The closed check comes before argument checks here, so on a closed service even an empty id
   * gives IllegalStateException.
   */
  public void monitorCrawl(String crawlJobId, String tenant) {
    assertNotClosed();
    requireNotNullOrEmpty(crawlJobId, "crawlJobId");
    requireNotNullOrEmpty(tenant, "tenant");
    
    this.crawlSupervisor.monitorCrawl(crawlJobId, tenant);
  }
  
  /**
   * Snapshots every registered job's status and hands the list to the cache in one call; it has no
   * closed check.
   */
  public void refreshCrawlJobsStatuses() {
    List<ICrawlJob> crawlJobs = crawlJobsRegistry.listRegisteredCrawlJobs();
    List<CrawlJobStatus> statuses = new ArrayList<>(crawlJobs.size());
    for (ICrawlJob crawlJob : crawlJobs) {
      statuses.add(crawlJob.getStatus());
    }
    crawlJobStatusCache.refreshCrawlJobsStatuses(statuses);
  }
  
  /**
   * The tenant must be registered before any job is built. For an incremental strategy, the
   * returned id can be the same one already returned to other tenants of that activity.
   */
  public String startCrawl(ICrawlStrategy crawlStrategy,
                           ITenantRegistryService tenantRegistrySvc,
                           String tenant,
                           Map<String, String> extraParameters) {
    // valid params
    assertNotClosed();
    Objects.requireNonNull(crawlStrategy, "crawlStrategy");
    Objects.requireNonNull(tenantRegistrySvc, "tenantRegistrySvc");
    requireNotNullOrEmpty(tenant, "tenant");
    tenantRegistrySvc.assertTenantRegistered(tenant);
    
    ICrawlJob crawlJob;
    if (crawlStrategy instanceof IncrementalCrawlStrategy) {
      synchronized (incrementalCrawlJobLock) {
        // Submission happens inside the lock, so two concurrent calls for one activity cannot both
        // create a job; the lock, not compute, is what guards the HashMap.
        crawlJob = incrementalCrawlJobsPerActivity.compute(tenantRegistrySvc.getActivity(),
                                                           (activity, existingIncrementalCrawlJob) -> {
          IncrementalCrawlJob incrementalCrawlJob;
          // A job is reused only while it is not completed. If activity x's job has finished, the
          // next call builds a new job with a new id and replaces the map entry.
          if (existingIncrementalCrawlJob != null &&
              !existingIncrementalCrawlJob.getStatus().isCompleted()) {
            incrementalCrawlJob = existingIncrementalCrawlJob;
          } else {
            IncrementalCrawlJobRunner crawlJobRunner =
              new IncrementalCrawlJobRunner(tenantDatabaseContextsTLCache,
                                            tenantRegistrySvc,
                                            crawlJobsCommonTaskSvc,
                                            crawlJobStatusUpdater,
                                            (IncrementalCrawlStrategy) crawlStrategy,
                                            incrementalCrawlIntervalInMilli,
                                            upgradeStatusProvider,
                                            extraParameters);
            ListenableFuture<Void> crawlJobFuture =
              incrementalCrawlJobsExecutorSvc.submit(crawlJobRunner);
            incrementalCrawlJob = new IncrementalCrawlJob(crawlJobRunner, crawlJobFuture);
            
            // The callback is added after the job object exists because it needs that object. If
            // the future has already finished, Futures.addCallback runs the callback right away on
            // this thread through directExecutor.
            Futures.addCallback(crawlJobFuture,
                                new CrawlJobFutureCallback(LOGGER,
                                                           crawlJobsRegistry,
                                                           incrementalCrawlJob),
                                directExecutor());
          }
          // Runs for both new and reused jobs, joining this tenant to the shared job.
          incrementalCrawlJob.startTenantCrawl(tenant);
          return incrementalCrawlJob;
        });
      }
    } else {
      // A generic job serves a single tenant, and each call creates a new one.
      GenericCrawlJobRunner crawlJobRunner = new GenericCrawlJobRunner(tenantDatabaseContextsTLCache,
                                                                       tenant,
                                                                       tenantRegistrySvc,
                                                                       crawlJobsCommonTaskSvc,
                                                                       crawlJobStatusUpdater,
                                                                       crawlStrategy,
                                                                       upgradeStatusProvider,
                                                                       extraParameters);
      // Throws RejectedExecutionException when the pool and its queue are full; nothing has been
      // put in the cache at that point.
      ListenableFuture<Void> crawlJobFuture = crawlJobsExecutorSvc.submit(crawlJobRunner);
      crawlJob = new CrawlJob(crawlJobRunner, crawlJobFuture);
      Futures.addCallback(crawlJobFuture,
                          new CrawlJobFutureCallback(LOGGER, crawlJobsRegistry, crawlJob),
                          directExecutor());
    }
    
    // Puts the first status in the cache at once, so status queries and waitUntilCrawlJobIsDone
    // find the id before the next scheduled refresh.
    crawlJobStatusCache.refreshCrawlJobsStatuses(crawlJob.getStatus());
    
    // The parameter block is logged on its own line only when it is non-empty.
    String extraParametersDebugString = getExtraParametersDebugString(extraParameters);
    LOGGER.info("Registered & started crawl job '{}' for tenant '{}' using '{}':{}{}{}",
                crawlJob.getIdentifier(),
                tenant,
                crawlStrategy.getClass().getSimpleName(),
                System.lineSeparator(),
                crawlStrategy.toString(),
                (extraParametersDebugString != null && extraParametersDebugString.length() > 0) ?
                 (System.lineSeparator() + extraParametersDebugString) : (""));  
    return crawlJob.getIdentifier();
  }
  
  /**
   * Monitoring is registered after the job has started. When the supervisor reports the allowed
   * silence exceeded, the callback stops the crawl for that tenant, and it treats
   * UnknownCrawlJobException as meaning the job already ended.
   */
  public String startMonitoredCrawl(ICrawlStrategy crawlStrategy,
                                    ITenantRegistryService tenantRegistrySvc,
                                    String tenant,
                                    long maxSilentTimeInNanos,
                                    Map<String, String> extraParameters) {
    String crawlJobId = startCrawl(crawlStrategy, tenantRegistrySvc, tenant, extraParameters);
    crawlSupervisor.startCrawlMonitoring(crawlJobId,
                                         tenant,
                                         maxSilentTimeInNanos,
                                         (crawlJobIdentifier, tenantIdentifier, sinceTimelapseInNanos) -> {
      LOGGER.info("Stopping crawl job '{}' for tenant '{}': not monitored since '{}'",
                  crawlJobIdentifier,
                  tenantIdentifier,
                  StringUtils.nanosecondsToString(sinceTimelapseInNanos));
      try {
        stopCrawl(crawlJobIdentifier, tenantIdentifier);
      } catch (UnknownCrawlJobException e) {
        LOGGER.trace("Can't stop unknown crawl job '{}', already terminated", crawlJobIdentifier);
      }
    });
    return crawlJobId;
  }
  
  /**
   * If job X has tenants A and B, stopCrawl(X, A) returns at once while X keeps running, and
   * stopCrawl(X, B) cancels X, drops its map entry and blocks until it is done. A generic job is
   * cancelled through the registry, and an unknown id throws UnknownCrawlJobException.
   */
  public void stopCrawl(String crawlJobId,  String tenant) throws UnknownCrawlJobException {
    requireNotNullOrEmpty(crawlJobId, "crawlJobId");
    requireNotNullOrEmpty(tenant, "tenant");
    assertNotClosed();
    
    if (crawlSupervisor.isMonitoringCrawl(crawlJobId, tenant)) {
      crawlSupervisor.stopCrawlMonitoring(crawlJobId, tenant);
    }
    
    ICrawlJob crawlJob = null;
    synchronized (incrementalCrawlJobLock) {
      Iterator<IncrementalCrawlJob> iterator = incrementalCrawlJobsPerActivity.values().iterator();
      while (iterator.hasNext()) {
        IncrementalCrawlJob incrementalCrawlJob = iterator.next();
        if (!crawlJobId.equals(incrementalCrawlJob.getIdentifier())) {
          continue;
        }
        incrementalCrawlJob.stopTenantCrawl(tenant);
        if (incrementalCrawlJob.isCrawlingTenants()) {
          return;
        }
        // Only the last tenant's stop cancels the shared job; removing it through the iterator is
        // the one allowed way to change the map while iterating.
        unsafeStopCrawl(crawlJobId);
        crawlJob = incrementalCrawlJob;
        iterator.remove(); 
        break;
      }
    }

    // This path covers generic jobs and ids not in the map, including incremental jobs that were
    // already removed.
    if (crawlJob == null) {
      crawlJob = unsafeStopCrawl(crawlJobId);
      if (crawlJob == null) {
        throw new UnknownCrawlJobException(crawlJobId);
      }
    }
    
    try {
      // The wait runs outside incrementalCrawlJobLock, so other threads can start or stop
      // incremental crawls meanwhile. An interrupt is rethrown as RuntimeException with the flag
      // restored.
      crawlJob.waitUntilDone();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RuntimeException("interrupted", e);
    }
  }
  
  /**
   * A null activity matches every job of the tenant. A failure on one job is logged and the loop
   * goes on; on a closed service each stopCrawl throws and is logged this way.
   */
  public void stopUncompletedCrawlJobs(String tenant, String activity) {
    LOGGER.info("Stopping uncompleted crawl jobs for tenant '{}' & activity '{}'...",
                tenant,
                activity);
    List<CrawlJobStatus> crawlJobsStatuses = getUncompletedCrawlJobsStatuses(tenant);
    crawlJobsStatuses.forEach((CrawlJobStatus crawlJobStatus) -> {
      if (activity == null || (activity != null && activity.equals(crawlJobStatus.getActivity()))) {
        try {
          stopCrawl(crawlJobStatus.getJobId(), tenant);
        } catch (Exception e) {
          LOGGER.error("An error happened while stopping crawl job '{}' for tenant '{}' & activity '{}': '{}'",
                       crawlJobStatus.getJobId(),
                       tenant,
                       activity,
                       e.getMessage(),
                       e);
        }
      }
    });
  }
  
  /**
   * A job missing from the registry is taken as finished, so its cached status must be completed;
   * that is checked only when assertions are enabled. An id unknown to both throws.
   */
  public void waitUntilCrawlJobIsDone(String crawlJobId) throws UnknownCrawlJobException, InterruptedException {
    requireNotNullOrEmpty(crawlJobId, "crawlJobId");
    assertNotClosed();
    
    ICrawlJob crawlJob = this.crawlJobsRegistry.getRegisteredCrawlJob(crawlJobId);
    if (crawlJob != null) {
      crawlJob.waitUntilDone();
    } else {
      // job may have been started or not
      CrawlJobStatus crawlJobStatus = crawlJobStatusCache.getCrawlJobStatus(crawlJobId);
      if (crawlJobStatus == null) {
        throw new UnknownCrawlJobException(crawlJobId);
      } else {
        assert crawlJobStatus.isCompleted() :
               "Crawl job status cache not updated properly: " + crawlJobStatus.toString();
      }
    }
  }
  
  
  /* private methods */
  
  private void assertNotClosed() {
    if (closed) {
      throw new IllegalStateException("closed");
    }
  }
  
  /**
   * Never returns null; it returns an empty string for a null or empty map. For {a=1} it gives
   * "ExtraParameters {", then a line with a tab and a='1', then "}", with entries in the map's
   * iteration order.
   */
  private final String getExtraParametersDebugString(Map<String, String> extraParameters) {
    
    StringBuilder extraParametersDebugString = new StringBuilder();
    
    if (extraParameters != null && extraParameters.size() > 0) {
      extraParametersDebugString.append("ExtraParameters {");
      for (Map.Entry<String, String> extraParam : extraParameters.entrySet()) {
        extraParametersDebugString.append(System.lineSeparator())
                                  .append("\t")
                                  .append(extraParam.getKey())
                                  .append("='")
                                  .append(extraParam.getValue())
                                  .append("'");
      }
      extraParametersDebugString.append(System.lineSeparator()).append("}");
    }
    
    return extraParametersDebugString.toString();
  }
  
  /**
   * Only cancels the registered job and returns it, or returns null if none is registered. It does
   * not touch the incremental map or the supervisor and does not wait; callers do those parts.
   */
  private ICrawlJob unsafeStopCrawl(String crawlJobId) {
    LOGGER.info("Stopping crawl job '{}'", crawlJobId);
    
    ICrawlJob crawlJob = this.crawlJobsRegistry.getRegisteredCrawlJob(crawlJobId);
    if (crawlJob != null) {
      crawlJob.cancel();
      LOGGER.info("Stopped crawl job '{}'", crawlJobId);
    } else {
      LOGGER.info("Crawl job '{}' already cancelled, stopped or unknown", crawlJobId);
    }
    
    return crawlJob;
  }
  
  
  /* private inner classes */
  
  private class CrawlJobStatusUpdater implements ICrawlJobStatusListener {
    /**
     * Called by runners. Every status is stored in the cache, and a completed one also ends
     * supervision, keyed by job id alone rather than by tenant.
     */
    @Override
    public void onCrawlJobStatusUpdate(@Nonnull CrawlJobStatus crawlJobStatus) {
      crawlJobStatusCache.refreshCrawlJobsStatuses(crawlJobStatus);
      if (crawlJobStatus.isCompleted()) {
        crawlSupervisor.stopCrawlMonitoring(crawlJobStatus.getJobId());
      }
    }
  }
  
  
  /**
   * Holds its own MetricRegistry with one gauge; asMetricSet exposes that registry.
   */
  private class Metrics implements ICrawlJobsServiceMetrics {
    
    private final MetricRegistry metrics;
    
    public Metrics() {
      this.metrics = new MetricRegistry();
      // The registry is new for each instance, so this single name cannot clash. The gauge is a
      // lambda, so the value is read again on each poll.
      metrics.register(ERCrawlerConstants.Crawler.CrawlJobsService.Metric.JOBS_QUEUE_SIZE
                                                                    .getRegistryName(),
                       (Gauge<Integer>) () -> getJobsQueueSize());
    }
    
    @Override
    public MetricSet asMetricSet() {
      return metrics;
    }
    
    @Override
    public int getJobsQueueSize() {
      // Counts only generic jobs waiting in the queue; running jobs and incremental jobs are not
      // included.
      return crawlJobsExecutorSvcQueue.size();
    }
  }
}
