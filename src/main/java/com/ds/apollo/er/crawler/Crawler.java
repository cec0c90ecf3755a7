/*
 * Runs a crawler that owns one record data loader service, an optional upgrade status updater and
 * one crawl jobs service, plus an ActivityServices instance per activity that is created on first
 * use and kept in a lock-guarded map. Public calls check their arguments, fail once the crawler is
 * closed, and then hand the work to the activity's tenant registry service or to the crawl jobs
 * service. Each crawl start builds an incremental, initial or maintenance strategy from the loader
 * service and the activity's event monitor name, then passes it to the crawl jobs service, with a
 * monitoring period for the monitored variants. moveCrawlResources and deleteCrawlResources stop
 * unfinished jobs and hold crawl resources while they rename or delete a tenant's event monitor
 * and datasets directory; the move keeps backups and rolls back on failure. close runs its
 * shutdown once and closes every service it created.
 */
package com.ds.apollo.er.crawler;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.MetricSet;
import com.ds.apollo.er.crawler.config.CrawlerConfigurationRO;
import com.ds.apollo.er.crawler.config.v2.CrawlerConfiguration;
import com.ds.apollo.er.crawler.db.IRecordDataLoaderServiceMetrics;
import com.ds.apollo.er.crawler.db.RecordDataLoaderService;
import com.ds.apollo.er.crawler.db.event.EventMonitorManagementHelper;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.db.tenant.TenantStats;
import com.ds.apollo.er.crawler.job.CrawlFilters;
import com.ds.apollo.er.crawler.job.CrawlJobsService;
import com.ds.apollo.er.crawler.job.ICrawlJobsServiceMetrics;
import com.ds.apollo.er.crawler.job.ICrawlStrategy;
import com.ds.apollo.er.crawler.job.IncrementalCrawlStrategy;
import com.ds.apollo.er.crawler.job.InitialCrawlStrategy;
import com.ds.apollo.er.crawler.job.MaintenanceCrawlStrategy;
import com.ds.apollo.er.crawler.util.Strings;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import matrix.util.MatrixException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @threadsafe This class is thread-safe.
 */

@ThreadSafe
public class Crawler implements Closeable, ICrawler {

    /**
     * Gathers the metrics of the loader and crawl jobs services into one registry. It is a
     * non-static inner class and reads Crawler's service fields, so it can only be built once
     * recordDataLoaderSvc and crawlJobsSvc are set.
     */
    private class Metrics implements ICrawlerMetrics {
        private final MetricRegistry metrics;
        public Metrics() {
            metrics = new MetricRegistry();
            // These calls go through the getters below, which read Crawler.this fields. Building
            // Metrics before those fields are assigned would throw a NullPointerException.
            metrics.register(ERCrawlerConstants.Crawler.Metric.RECORD_DATA_LOADER_SVC.getRegistryName(""), getRecordDataLoaderServiceMetrics().asMetricSet());
            metrics.register(ERCrawlerConstants.Crawler.Metric.CRAWL_JOBS_SVC.getRegistryName(""), getCrawlJobsServiceMetrics().asMetricSet());
        }

        @Override
        public MetricSet asMetricSet() {
            // The registry is itself a MetricSet, so one object exposes the metric sets of both
            // services.
            return this.metrics;
        }

        @Override
        public ICrawlJobsServiceMetrics getCrawlJobsServiceMetrics() {
            // Asks the service on each call. No reference is cached, so the result follows
            // whatever the service currently returns.
            return Crawler.this.crawlJobsSvc.getMetrics();
        }

        @Override
        public IRecordDataLoaderServiceMetrics getRecordDataLoaderServiceMetrics() {
            return Crawler.this.recordDataLoaderSvc.getMetrics();
        }

    }
    @Nonnull
    private final static Logger LOGGER = LoggerFactory.getLogger(Crawler.class);


    /**
     * Used in log lines, handed to every ActivityServices, and used as the prefix of the owner
     * name when move and delete acquire crawl resources.
     */
    @Nonnull
    private final String id;

    @Nonnull
    private final ICrawlerEnvironment crawlerEnvironment;

    @Nonnull
    private final CrawlerConfigurationRO crawlerConfiguration;

    @Nonnull
    private final RecordDataLoaderService recordDataLoaderSvc;

    /**
     * Null when the environment reports no upgrade status. CrawlJobsService receives this value as
     * it is, and close checks for null before closing it.
     */
    @Nullable
    private final UpgradeStatusUpdaterService upgradeStatusUpdaterSvc;

    @Nonnull
    private final CrawlJobsService crawlJobsSvc;



    /**
     * Built with the creation time in epoch milliseconds and the crawl jobs service.
     */
    @Nonnull
    private final CrawlerStatus crawlerStatus;


    /**
     * Makes the test-and-set of closed in close atomic, so only the first caller goes on to the
     * shutdown steps.
     */
    @Nonnull
    private final Object closeLock = new Object();

    /**
     * Volatile so that assertNotClosed can read it without taking closeLock and still see a close
     * made on another thread.
     */
    private volatile boolean closed = false;

    /**
     * A plain HashMap with one entry per activity name. Every access in this class holds
     * activityServicesLock, including reads and the clear in close.
     */
    @Nonnull
    private final Map<String, ActivityServices> activityServices = new HashMap<>();

    @Nonnull
    private final Object activityServicesLock = new Object();


    @Nonnull
    private final Metrics metrics;



    /**
     * Wraps the configuration in a CrawlerConfigurationRO and uses the given id.
     */
    public Crawler(String crawlerId, ICrawlerEnvironment crawlerEnvironment, CrawlerConfiguration crawlerConfiguration) {
        this(crawlerId, crawlerEnvironment, new CrawlerConfigurationRO(crawlerConfiguration));
    }

    /**
     * Generates a random UUID string as the crawler id.
     */
    public Crawler(ICrawlerEnvironment crawlerEnvironment, CrawlerConfiguration crawlerConfiguration) {
        this(UUID.randomUUID().toString(), crawlerEnvironment, new CrawlerConfigurationRO(crawlerConfiguration));
    }

    public Crawler(ICrawlerEnvironment crawlerEnvironment, CrawlerConfigurationRO crawlerConfiguration) {
        this(UUID.randomUUID().toString(), crawlerEnvironment, crawlerConfiguration);
    }


    /**
     * Builds the services in dependency order: the loader, then the optional upgrade updater, then
     * the crawl jobs service (which takes the updater), then the status, and Metrics last because
     * it reads both services.
     */
    public Crawler(String crawlerId, ICrawlerEnvironment crawlerEnvironment, CrawlerConfigurationRO crawlerConfiguration) {
        // Validates the id and keeps the value that Strings.requireNotNullOrEmpty returns.
        this.id = Strings.requireNotNullOrEmpty(crawlerId, "crawlerId");
        this.crawlerEnvironment = Objects.requireNonNull(crawlerEnvironment, "crawlerEnvironment");
        this.crawlerConfiguration = Objects.requireNonNull(crawlerConfiguration, "crawlerConfiguration");


        LOGGER.info("Starting crawler '{}'...", this.id);
        LOGGER.info(CrawlerEnvironmentHelper.toDebugString(crawlerEnvironment));
        LOGGER.info(this.crawlerConfiguration.toString());

        // The thread count and the ownership-vectors flag come from the configuration. The crawl
        // strategies built later all share this one loader.
        this.recordDataLoaderSvc =
                new RecordDataLoaderService(this.crawlerEnvironment.getTenantDatabaseContextFactory(),
                        ERCrawlerConstants.Crawler.DEFAULT_SELECTABLE_SETS, this.crawlerConfiguration.getNbDataLoaderThreads(),
                        this.crawlerConfiguration.isEnableOwnershipVectorsUpdaterService());
        // The refresh interval for the updater's cache is read from CrawlerVariable at
        // construction time, so a later change to it does not affect this instance.
        if (this.crawlerEnvironment.hasUpgradeStatus()) {
            this.upgradeStatusUpdaterSvc =
                    new UpgradeStatusUpdaterService(this.crawlerEnvironment.getTenantDatabaseContextFactory(), CrawlerVariable.IntVariable.UPGRADE_STATUS_CACHE_UPDATE_INTERVAL_IN_SECONDS.getValue());
        } else {
            this.upgradeStatusUpdaterSvc = null;
        }
        // Gets the updater, which may be null, along with four configuration limits: parallel
        // jobs, maximum queued jobs, the incremental crawl interval in milliseconds and the number
        // of completed job statuses to keep.
        this.crawlJobsSvc =
                new CrawlJobsService(this.crawlerEnvironment.getTenantDatabaseContextFactory(), this.upgradeStatusUpdaterSvc,
                        this.crawlerConfiguration.getNbParallelCrawlJobs(), this.crawlerConfiguration.getMaxQueuedCrawlJobs(),
                        this.crawlerConfiguration.getIncrementalCrawlIntervalInMilli(), this.crawlerConfiguration.getMaxCompletedCrawlJobStatuses());
        this.crawlerStatus = new CrawlerStatus(Instant.now().toEpochMilli(), this.crawlJobsSvc);
        // Must come last, because the Metrics constructor dereferences crawlJobsSvc and
        // recordDataLoaderSvc.
        this.metrics = new Metrics();


        LOGGER.info("Crawler '{}' started", this.id);
    }

    /**
     * Can be called many times, but only the first call shuts anything down. The services close in
     * this order: updater, crawl jobs, loader, then the activity services. An IOException from one
     * of the first three propagates and skips the later closes; because closed is already true,
     * calling close again does nothing.
     */
    @Override
    public void close() throws IOException {
        // closed is set before any service is closed. Calls on other threads therefore start
        // failing assertNotClosed while the shutdown is still running.
        synchronized (this.closeLock) {
            if (this.closed) {
                return;
            }
            this.closed = true;
        }

        LOGGER.info("Stopping crawler '{}'...", this.id);

        if (this.upgradeStatusUpdaterSvc != null) {
            this.upgradeStatusUpdaterSvc.close();
        }
        this.crawlJobsSvc.close();
        this.recordDataLoaderSvc.close();


        // A failing activity service is logged and the loop continues, so the remaining services
        // still get closed. The map is emptied afterwards.
        synchronized (this.activityServicesLock) {
            for (ActivityServices activityService : this.activityServices.values()) {
                try {
                    activityService.close();
                } catch (IOException e) {
                    LOGGER.error("An error happened while closing activity '{}' services: '{}'", activityService.getActivity(), e.getMessage(), e);
                }
            }
            this.activityServices.clear();
        }

        LOGGER.info("Crawler '{}' stopped", this.id);
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public ICrawlerMetrics getMetrics() {
        return this.metrics;
    }

    @Override
    public ICrawlerStatus getStatus() {
        return this.crawlerStatus;
    }

    /**
     * Throws IllegalStateException after close. An activity with no services yet gets them created
     * here as a side effect of the query.
     */
    @Override
    public ITenantStatus getTenantStatus(String tenantId, String activity, boolean resetCache) {
        Strings.requireNotNullOrEmpty(tenantId, "tenant");
        Strings.requireNotNullOrEmpty(activity, "activity");

        assertNotClosed();
        return getOrCreateActivityServices(activity).getTenantRegistryService().getTenantStatus(tenantId, resetCache);
    }

    /**
     * Only covers activities whose services already exist, and returns a new list that holds every
     * tenant status of every activity. The lock is held while each registry is queried, so
     * creating a new activity's services waits until this finishes.
     */
    @Override
    public List<ITenantStatus> getTenantStatuses(boolean resetCache) {
        assertNotClosed();

        List<ITenantStatus> tenantStatuses = new ArrayList<>();
        synchronized (this.activityServicesLock) {
            for (ActivityServices services : this.activityServices.values()) {
                tenantStatuses.addAll(services.getTenantRegistryService().getTenantStatuses(resetCache).values());
            }
        }
        return tenantStatuses;
    }

    /**
     * Returns the status map keyed as the activity's tenant registry service keys it, creating
     * that activity's services if needed.
     */
    @Override
    public Map<String, ITenantStatus> getTenantStatuses(String activity, boolean resetCache) {
        Strings.requireNotNullOrEmpty(activity, "activity");
        assertNotClosed();
        return getOrCreateActivityServices(activity).getTenantRegistryService().getTenantStatuses(resetCache);
    }

    /**
     * Stats for one tenant of one activity. resetCache is passed straight to the registry service.
     */
    @Override
    public TenantStats getTenantStats(String tenantId, String activity, boolean resetCache) {
        Strings.requireNotNullOrEmpty(tenantId, "tenant");
        Strings.requireNotNullOrEmpty(activity, "activity");
        assertNotClosed();
        return getOrCreateActivityServices(activity).getTenantRegistryService().getTenantStats(tenantId, resetCache);
    }

    /**
     * Stats for every tenant of the activity, taken from its registry service.
     */
    @Override
    public Map<String, TenantStats> getTenantStats(String activity, boolean resetCache) {
        Strings.requireNotNullOrEmpty(activity, "activity");
        assertNotClosed();
        return getOrCreateActivityServices(activity).getTenantRegistryService().getTenantStats(resetCache);
    }

    /**
     * Asks the crawl jobs service. An unknown job id surfaces as UnknownCrawlJobException.
     */
    @Override
    public boolean isCrawlJobDone(String crawlJobId, String tenantId) throws UnknownCrawlJobException {
        Strings.requireNotNullOrEmpty(crawlJobId, "crawlJobId");
        Strings.requireNotNullOrEmpty(tenantId, "tenant");
        assertNotClosed();
        return this.crawlJobsSvc.isCrawlJobDone(crawlJobId, tenantId);
    }

    /**
     * Here crawlJobId is only checked for null, not for being empty as in the other job methods.
     */
    @Override
    public void monitorCrawl(String crawlJobId, String tenantId) {
        Objects.requireNonNull(crawlJobId, "crawlJobId");
        Strings.requireNotNullOrEmpty(tenantId, "tenant");
        assertNotClosed();

        this.crawlJobsSvc.monitorCrawl(crawlJobId, tenantId);
    }

    /**
     * Registers the tenant first and then refreshes crawl job statuses, so the crawl jobs service
     * sees the updated registry.
     */
    @Override
    public void registerOrUpdateTenant(String tenantId, String activity, ICrawlEndPointProvider crawlEndPointProvider) {
        Strings.requireNotNullOrEmpty(tenantId, "tenant");
        Strings.requireNotNullOrEmpty(activity, "activity");
        Objects.requireNonNull(crawlEndPointProvider, "crawlEndPointProvider");
        assertNotClosed();

        getOrCreateActivityServices(activity).getTenantRegistryService().registerTenant(tenantId, crawlEndPointProvider);
        LOGGER.info("Registered tenant: '{}'", tenantId);
        this.crawlJobsSvc.refreshCrawlJobsStatuses();
    }

    /**
     * Returns the job id produced by the crawl jobs service. The job is bound to the activity's
     * tenant registry service, which is created if it does not exist yet.
     */
    @Override
    public String startCrawl(ICrawlStrategy crawlStrategy, String tenantId, String activity, Map<String, String> parameters) {
        Objects.requireNonNull(crawlStrategy, "crawlStrategy");
        Strings.requireNotNullOrEmpty(activity, "activity");
        Strings.requireNotNullOrEmpty(tenantId, "tenant");
        assertNotClosed();

        return this.crawlJobsSvc.startCrawl(crawlStrategy, getOrCreateActivityServices(activity).getTenantRegistryService(), tenantId, parameters);
    }

    /**
     * Builds the strategy before startCrawl checks its arguments, so building it already creates
     * the activity's services. The strategy uses the configured minimum events per batched
     * transaction and maximum events per transaction.
     */
    @Override
    public String startIncrementalCrawl(String tenantId, String activity, Map<String, String> parameters) {

        return startCrawl(new IncrementalCrawlStrategy(this.recordDataLoaderSvc, getEventMonitorName(activity),
                this.crawlerConfiguration.getMinEventsPerBatchedTransactions(), this.crawlerConfiguration.getMaxEventsPerTransaction()),
                tenantId, activity, parameters);
    }

    /**
     * The strategy reads datasets from the environment's directory for this activity. resetState
     * and filters are passed through unchanged.
     */
    @Override
    public String startInitialCrawl(boolean resetState, CrawlFilters filters, String tenantId, String activity, Map<String, String> parameters) {
        return startCrawl(new InitialCrawlStrategy(this.recordDataLoaderSvc, getEventMonitorName(activity),
                this.crawlerEnvironment.getDataSetsDirPath(activity), resetState, filters), tenantId, activity, parameters);
    }

    /**
     * When a provider is given, the activity's registry is wrapped in a
     * MaintenanceTenantRegistryService for this tenant, and the crawl jobs service is called
     * directly because the checks were already done above. Otherwise startCrawl runs with the
     * activity's own registry.
     */
    @Override
    public String startMaintenanceCrawl(ICrawlEndPointProvider maintenanceEndPointProvider, CrawlFilters filters, String tenantId, String activity,
                                        boolean clearEventMonitor, Map<String, String> parameters) {
        Strings.requireNotNullOrEmpty(tenantId, "tenant");
        Strings.requireNotNullOrEmpty(activity, "activity");
        assertNotClosed();

        MaintenanceCrawlStrategy maintenanceCrawlStrategy = new MaintenanceCrawlStrategy(this.recordDataLoaderSvc, filters, getEventMonitorName(activity), clearEventMonitor);
        if (maintenanceEndPointProvider != null) {
            MaintenanceTenantRegistryService maintenanceTenantRegistry = new MaintenanceTenantRegistryService(getOrCreateActivityServices(activity)
                    .getTenantRegistryService(), tenantId, maintenanceEndPointProvider);
            return this.crawlJobsSvc.startCrawl(maintenanceCrawlStrategy, maintenanceTenantRegistry, tenantId, parameters);
        } else {
            // Use default end point provider
            return startCrawl(maintenanceCrawlStrategy, tenantId, activity, parameters);
        }
    }

    /**
     * monitoringPeriod goes unchanged to the crawl jobs service, which decides its unit and
     * meaning.
     */
    @Override
    public String startMonitoredCrawl(ICrawlStrategy crawlStrategy, String tenantId, String activity, long monitoringPeriod, Map<String, String> parameters) {
        Objects.requireNonNull(crawlStrategy, "crawlStrategy");
        Strings.requireNotNullOrEmpty(tenantId, "tenant");
        Strings.requireNotNullOrEmpty(activity, "activity");
        assertNotClosed();

        return this.crawlJobsSvc.startMonitoredCrawl(crawlStrategy, getOrCreateActivityServices(activity).getTenantRegistryService(), tenantId, monitoringPeriod, parameters);
    }

    /**
     * Builds the same incremental strategy as startIncrementalCrawl, then starts it as a monitored
     * crawl.
     */
    @Override
    public String startMonitoredIncrementalCrawl(String tenantId, String activity, long monitoringPeriod, Map<String, String> parameters) {
        return startMonitoredCrawl(new IncrementalCrawlStrategy(this.recordDataLoaderSvc, getEventMonitorName(activity),
                this.crawlerConfiguration.getMinEventsPerBatchedTransactions(), this.crawlerConfiguration.getMaxEventsPerTransaction()), tenantId, activity, monitoringPeriod, parameters);
    }

    /**
     * Builds the same initial strategy as startInitialCrawl, then starts it as a monitored crawl
     * with the given period.
     */
    @Override
    public String startMonitoredInitialCrawl(boolean resetState, CrawlFilters filters, String tenantId, String activity, long monitoringPeriod, Map<String, String> parameters) {
        return startMonitoredCrawl(new InitialCrawlStrategy(this.recordDataLoaderSvc, getEventMonitorName(activity),
                this.crawlerEnvironment.getDataSetsDirPath(activity), resetState, filters), tenantId, activity, monitoringPeriod, parameters);
    }

    /**
     * Follows the same two branches as startMaintenanceCrawl, except that both paths start a
     * monitored crawl.
     */
    @Override
    public String startMonitoredMaintenanceCrawl(ICrawlEndPointProvider maintenanceEndPointProvider, CrawlFilters filters, String tenantId, String activity, boolean clearEventMonitor, long monitoringPeriod, Map<String, String> parameters) {
        Strings.requireNotNullOrEmpty(tenantId, "tenant");
        Strings.requireNotNullOrEmpty(activity, "activity");
        assertNotClosed();

        MaintenanceCrawlStrategy maintenanceCrawlStrategy = new MaintenanceCrawlStrategy(this.recordDataLoaderSvc, filters, getEventMonitorName(activity), clearEventMonitor);
        if (maintenanceEndPointProvider != null) {
            MaintenanceTenantRegistryService maintenanceTenantRegistry = new MaintenanceTenantRegistryService(getOrCreateActivityServices(activity)
                    .getTenantRegistryService(), tenantId, maintenanceEndPointProvider);
            return this.crawlJobsSvc.startMonitoredCrawl(maintenanceCrawlStrategy, maintenanceTenantRegistry, tenantId, monitoringPeriod, parameters);
        } else {
            // Use default end point provider
            return startMonitoredCrawl(maintenanceCrawlStrategy, tenantId, activity, monitoringPeriod, parameters);
        }
    }


    /**
     * Stopping is left to the crawl jobs service. An unknown id raises UnknownCrawlJobException.
     */
    @Override
    public void stopCrawl(String crawlJobId, String tenantId) throws UnknownCrawlJobException {
        Strings.requireNotNullOrEmpty(crawlJobId, "crawlJobId");
        Strings.requireNotNullOrEmpty(tenantId, "tenant");
        assertNotClosed();
        this.crawlJobsSvc.stopCrawl(crawlJobId, tenantId);
    }

    /**
     * Creates the activity's services if they are missing, removes the tenant, then refreshes
     * crawl job statuses, just as registration does.
     */
    @Override
    public void unregisterTenant(String tenantId, String activity) {
        Strings.requireNotNullOrEmpty(tenantId, "tenant");
        Strings.requireNotNullOrEmpty(activity, "activity");
        assertNotClosed();

        getOrCreateActivityServices(activity).getTenantRegistryService().unregisterTenant(tenantId);
        LOGGER.info("Unregistered tenant: '{}'", tenantId);
        this.crawlJobsSvc.refreshCrawlJobsStatuses();
    }

    /**
     * Blocks the calling thread until the job finishes. Interruption propagates as
     * InterruptedException.
     */
    @Override
    public void waitUntilCrawlJobIsDone(String crawlJobId) throws UnknownCrawlJobException, InterruptedException {
        Strings.requireNotNullOrEmpty(crawlJobId, "crawlJobId");
        assertNotClosed();
        this.crawlJobsSvc.waitUntilCrawlJobIsDone(crawlJobId);
    }

    /**
     * Moves the tenant's event monitor and datasets from one activity to the other. For example,
     * with source monitor Ms and destination monitor Md: Md is renamed Md.bak, Ms is renamed Md,
     * and then the datasets move. If the datasets move fails, Md goes back to Ms and Md.bak back
     * to Md. If it succeeds, Md.bak is deleted.
     */
    @Override
    public void moveCrawlResources(String tenantId, String srcActivity, String destActivity) {
        Strings.requireNotNullOrEmpty(tenantId, "tenant");
        Strings.requireNotNullOrEmpty(srcActivity, "srcActivity");
        Strings.requireNotNullOrEmpty(destActivity, "destActivity");

        // Unfinished jobs for both activities are stopped before any crawl resource is acquired.
        // This method has no assertNotClosed of its own; the check happens in
        // getOrCreateActivityServices, which runs after these two stops.
        this.crawlJobsSvc.stopUncompletedCrawlJobs(tenantId, srcActivity);
        this.crawlJobsSvc.stopUncompletedCrawlJobs(tenantId, destActivity);

        ActivityServices srcActivityServices = getOrCreateActivityServices(srcActivity);
        ActivityServices destActivityServices = getOrCreateActivityServices(destActivity);
        try {
            // A resource is acquired only when the tenant is registered for the activity;
            // otherwise this is null and the finally block skips the release. The source resource
            // is taken before the destination resource.
            AcquiredCrawlResource acquiredCrawlResourceForSrcActivity =
                    srcActivityServices.getTenantRegistryService().isTenantRegistered(tenantId)
                            ? srcActivityServices.getTenantRegistryService().acquireCrawlResource(this.id + "_moveCrawlResources", tenantId) : null;

            try {
                AcquiredCrawlResource acquiredCrawlResourceForDestActivity =
                        destActivityServices.getTenantRegistryService().isTenantRegistered(tenantId)
                                ? destActivityServices.getTenantRegistryService().acquireCrawlResource(this.id + "_moveCrawlResources", tenantId) : null;
                try {

                    // Opened after both resources are held, and closed before either resource is
                    // released.
                    try (TenantDatabaseContext tenantDbContext = this.crawlerEnvironment.getTenantDatabaseContextFactory().makeContext(tenantId)) {
                        // 1. Moving event monitor
                        String srcActivityEventMonitorName = getEventMonitorName(srcActivity);
                        // Both names come from the activities' services, which were already
                        // created above.
                        String destActivityEventMonitorName = getEventMonitorName(destActivity);
                        // An existing destination monitor is first renamed to this ".bak"
                        // name. It is restored if the main rename or the datasets move fails, and
                        // deleted once both moves succeed.
                        String destActivityEventMonitorBackupName = destActivityEventMonitorName + ".bak";
                        // When the source has no event monitor, every monitor step is skipped,
                        // only the datasets move, and the destination's monitor is left alone.
                        boolean srcActivityHasEventMonitor = EventMonitorManagementHelper.hasEventMonitor(tenantDbContext, srcActivityEventMonitorName);
                        if (srcActivityHasEventMonitor) {
                            try {
                                // Create destActivity event monitor backup if it exists
                                if (EventMonitorManagementHelper.hasEventMonitor(tenantDbContext, destActivityEventMonitorName)) {
                                    // Nothing has changed yet when this rename is attempted, so a
                                    // failure here is wrapped and rethrown without any rollback.
                                    EventMonitorManagementHelper.rename(tenantDbContext, destActivityEventMonitorName, destActivityEventMonitorBackupName);
                                }
                            } catch (Exception e) {
                                throw new RuntimeException("An error happened while creating event monitor '" + destActivityEventMonitorName + "' backup: '" + e.getMessage() + "'", e);
                            }

                            try {
                                // If this rename fails, the backup is restored when it exists. The
                                // two exception messages record whether that rollback also failed.
                                EventMonitorManagementHelper.rename(tenantDbContext, srcActivityEventMonitorName, destActivityEventMonitorName);
                            } catch (Exception e) {
                                // Rollback the eventmonitor name as backup
                                try {
                                    if (EventMonitorManagementHelper.hasEventMonitor(tenantDbContext, destActivityEventMonitorBackupName)) {
                                        EventMonitorManagementHelper.rename(tenantDbContext, destActivityEventMonitorBackupName, destActivityEventMonitorName);
                                    }
                                } catch (Exception rollbackException) {
                                    LOGGER.error("Rollback of event monitor move failed: '{}'", rollbackException.getMessage(), rollbackException);
                                    throw new RuntimeException("An error happened while renaming event monitor '" + srcActivityEventMonitorName
                                            + "' to '" + destActivityEventMonitorName + "' and rollback failed: '" + e.getMessage() + "'", e);

                                }
                                throw new RuntimeException("An error happened while renaming event monitor '" + srcActivityEventMonitorName
                                        + "' to '" + destActivityEventMonitorName + "', but we rollbacked: '" + e.getMessage() + "'", e);

                            }
                        }

                        // 2. Moving datasets
                        try {
                            // When the source datasets directory is missing, the datasets step
                            // does nothing. The monitor stays moved and its backup is still
                            // cleaned up below.
                            Path srcActivityDataSetsDir = this.crawlerEnvironment.getDataSetsDirPath(srcActivity);
                            if (Files.exists(srcActivityDataSetsDir)) {
                                Path destActivityDataSets = this.crawlerEnvironment.getDataSetsDirPath(destActivity);
                                // A new temporary directory is made on each move, beside the destination
                                // datasets so that they can be moved into it atomically. They go into it,
                                // keeping their own file name, and it is removed once the move is over.
                                Path tempDir = Files.createTempDirectory(destActivityDataSets.getParent(), ".er-crawler.bak");

                                // The backup keeps the destination directory's own file name
                                // inside the temporary directory.
                                Path destActivityDataSetsBackupPath = tempDir.resolve(destActivityDataSets.getFileName());
                                // Create destActivity datasets backup if it exists
                                if (Files.exists(destActivityDataSets)) {
                                    try {
                                        Files.move(destActivityDataSets, destActivityDataSetsBackupPath,
                                                StandardCopyOption.ATOMIC_MOVE);
                                    } catch (Exception e) {
                                        // File.delete removes only an empty directory. That holds
                                        // here, because the backup move failed and nothing was
                                        // placed in it.
                                        tempDir.toFile().delete();
                                        throw new RuntimeException("An error happened while creating datasets '" + destActivityDataSets.toAbsolutePath() + "' backup: '" + e.getMessage() + "'", e);
                                    }
                                }

                                try {
                                    // With ATOMIC_MOVE, Files.move throws
                                    // AtomicMoveNotSupportedException when the move cannot be
                                    // atomic. The move does not fall back to a copy.
                                    Files.move(srcActivityDataSetsDir, destActivityDataSets, StandardCopyOption.ATOMIC_MOVE);
                                } catch (Exception e) {
                                    // Rollback the datasets as backup
                                    if (Files.exists(destActivityDataSetsBackupPath)) {
                                        try {
                                            Files.move(destActivityDataSetsBackupPath, destActivityDataSets, StandardCopyOption.ATOMIC_MOVE);
                                        } catch (Exception rollbackException) {
                                            LOGGER.error("Rollback of datasets move failed: '{}'", rollbackException.getMessage(), rollbackException);
                                            throw new RuntimeException("An error happened while moving datasets '" + srcActivityDataSetsDir
                                                    + "' to '" + destActivityDataSets + "' and rollback failed: '" + e.getMessage() + "'", e);
                                        }
                                    }
                                    // After a successful rollback the backup has moved out, so the
                                    // temporary directory is empty and File.delete can remove it.
                                    tempDir.toFile().delete();
                                    throw new RuntimeException("An error happened while moving datasets '" + srcActivityDataSetsDir
                                            + "' to '" + destActivityDataSets + "', but we rollbacked: '" + e.getMessage() + "'", e);
                                }
                                // The datasets are in place by now. A failure deleting the backup and
                                // its temporary directory is only logged.
                                try {
                                    // Removes the temporary directory together with the old
                                    // destination datasets it still holds.
                                    FileUtils.deleteDirectory(tempDir.toFile());
                                } catch (Exception e) {
                                    // We don't need to throw an exception, simply log an error because the move has been done correctly
                                    LOGGER.error("An error happened while removing datasets backup '{}': '{}'", destActivityDataSetsBackupPath, e.getMessage(), e);
                                }
                            }
                        } catch (IOException | RuntimeException e) {
                            // The event monitor moves back with the datasets: the source one gets its
                            // name again and the destination one is restored from its backup.
                            if (srcActivityHasEventMonitor) {
                                try {
                                    // Moves the monitor back to the source name. A failure here or
                                    // in restoring the backup is only logged, so the original
                                    // exception is still the one thrown.
                                    EventMonitorManagementHelper.rename(tenantDbContext, destActivityEventMonitorName, srcActivityEventMonitorName);
                                    if (EventMonitorManagementHelper.hasEventMonitor(tenantDbContext, destActivityEventMonitorBackupName)) {
                                        EventMonitorManagementHelper.rename(tenantDbContext, destActivityEventMonitorBackupName, destActivityEventMonitorName);
                                    }
                                } catch (Exception rollbackException) {
                                    LOGGER.error("Rollback of event monitor move failed: '{}'", rollbackException.getMessage(), rollbackException);
                                }
                            }
                            throw e;
                        }
                        // Runs only once the monitor and the datasets have both moved. When there
                        // was no earlier destination monitor, no backup exists and nothing is
                        // deleted.
                        if (srcActivityHasEventMonitor) {
                            // By this point the monitor and the datasets have moved. A failure removing the backup
                            // is only logged, so the ".bak" monitor may be left behind.
                            try {
                                if (EventMonitorManagementHelper.hasEventMonitor(tenantDbContext, destActivityEventMonitorBackupName)) {
                                    EventMonitorManagementHelper.delete(tenantDbContext, destActivityEventMonitorBackupName);
                                }
                            } catch (Exception e) {
                                // We don't need to throw an exception, simply log an error because the move has been done correctly
                                LOGGER.error("An error happened while removing event monitor backup '{}': '{}'", destActivityEventMonitorBackupName, e.getMessage(), e);
                            }
                        }
                    }

                } finally {
                    // Releases the destination resource on every exit path, before the source
                    // resource is released.
                    if (acquiredCrawlResourceForDestActivity != null) {
                        acquiredCrawlResourceForDestActivity.release();
                    }
                }
            } finally {
                // Releases the source resource last, reversing the order in which the resources
                // were acquired.
                if (acquiredCrawlResourceForSrcActivity != null) {
                    acquiredCrawlResourceForSrcActivity.release();
                }
            }

        } catch (IOException | MatrixException e) {
            throw new RuntimeException("An error happened while moving crawl resources from activity '" + srcActivity
                    + "' to activity '" + destActivity + "' for tenant '" + tenantId + "': '" + e.getMessage() + "'", e);

        } catch (InterruptedException e) {
            // Sets the interrupt flag again before wrapping, so callers further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new RuntimeException("interrupted", e);
        }
    }


    /**
     * Deletes the activity's event monitor first and its datasets directory second. If the monitor
     * deletion fails, the datasets are left in place. Unlike the move, this acquires the crawl
     * resource without checking that the tenant is registered.
     */
    @Override
    public void deleteCrawlResources(String tenantId, String activity) {
        Strings.requireNotNullOrEmpty(tenantId, "tenant");
        Strings.requireNotNullOrEmpty(activity, "activity");

        // Unfinished jobs for the activity are stopped before the resource is acquired and
        // anything is deleted.
        this.crawlJobsSvc.stopUncompletedCrawlJobs(tenantId, activity);
        ActivityServices activityServices = getOrCreateActivityServices(activity);
        try {
            AcquiredCrawlResource acquiredCrawlResourceForActivity =
                    activityServices.getTenantRegistryService().acquireCrawlResource(this.id + "_deleteCrawlResources", tenantId);

            try {
                String activityEventMonitorName = getEventMonitorName(activity);
                try (TenantDatabaseContext tenantDbContext = this.crawlerEnvironment.getTenantDatabaseContextFactory().makeContext(tenantId)) {
                    EventMonitorManagementHelper.delete(tenantDbContext, activityEventMonitorName);
                } catch (MatrixException | IOException e) {
                    throw new RuntimeException("An error happened while deleting eventmonitor '" + activityEventMonitorName
                            + "' for tenant '" + tenantId + "': '" + e.getMessage() + "'", e);
                }

                Path activityDataSetsDir = this.crawlerEnvironment.getDataSetsDirPath(activity);
                try {
                    // FileUtils.deleteDirectory deletes the directory and everything in it.
                    FileUtils.deleteDirectory(activityDataSetsDir.toFile());
                } catch (IOException e) {
                    throw new RuntimeException("An error happened while deleting activity '" + activity
                            + "' datasets directory '" + activityDataSetsDir.toAbsolutePath() + "': '" + e.getMessage() + "'", e);
                }

            } finally {
                // The resource is released whether the deletions succeed or throw.
                acquiredCrawlResourceForActivity.release();
            }
        } catch (InterruptedException e) {
            // The interrupt flag is set again before the InterruptedException is wrapped.
            Thread.currentThread().interrupt();
            throw new RuntimeException("interrupted", e);
        }
    }

    /**
     * Gets the event monitor name for the given activity.
     * <p/>
     * A new activity services instance will be create if it is not already present.
     *
     * @param activity the given activity
     * @return the event monitor name
     */
    @Override
    public final String getEventMonitorName(String activity) {
        // After close() this throws, as no activity services are created any more.
        return getOrCreateActivityServices(activity).getEventMonitorName();
    }


    /**
     * Returns the single ActivityServices for the activity, building it on first use with the
     * crawler id, the environment, the crawl jobs service and the compute-tenant-stats flag. The
     * services are built while the lock is held, so concurrent callers for the same activity
     * always get one shared instance.
     */
    private final ActivityServices getOrCreateActivityServices(String activity) {
        // Only checked when assertions are enabled. Public callers validate the activity
        // beforehand, although the variants that build a strategy do so only after this runs.
        assert activity != null;

        synchronized (this.activityServicesLock) {
            // Checked under the lock, so that no services are created once close() has closed them.
            assertNotClosed();
            // computeIfAbsent calls the factory only when the activity has no entry, so an
            // existing instance is returned as is.
            return this.activityServices.computeIfAbsent(activity, k ->
                    new ActivityServices(k, this.id, this.crawlerEnvironment, this.crawlJobsSvc, this.crawlerConfiguration.isComputeTenantStats()));
        }
    }


    /**
     * Reads the volatile flag without taking a lock and throws IllegalStateException once close
     * has begun.
     */
    private void assertNotClosed() {
        if (this.closed) {
            throw new IllegalStateException("closed");
        }
    }

}
