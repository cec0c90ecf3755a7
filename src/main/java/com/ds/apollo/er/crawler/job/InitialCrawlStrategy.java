/*
 * Runs an initial crawl for each tenant in three stages. First it makes sure the state storage
 * directory exists. Next it builds an on-disk crawl data set of record identifiers, but only when
 * none exists or a reset is requested. Finally it walks the data set's INIT and ERROR partitions,
 * loading the records and passing them to the crawl end point. Building runs one query task per
 * record kind on the shared executor, and access-list records go in a separate pass before the
 * other kinds. A partition is deleted only after it has been crawled without an exception, so a
 * run that stops part-way leaves the remaining partitions for a later run to reuse. Per-tenant
 * status is updated through listeners that are registered around each partition, and an
 * 'initialized_crawl' event monitor property is set at the end.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.CrawlActivity;
import com.ds.apollo.er.crawler.CrawlerVariable;
import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.NotificationHelper;
import com.ds.apollo.er.crawler.bus.NotificationKind;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.BuildDataSetFromQueryTask;
import com.ds.apollo.er.crawler.db.CloseableDataSetPartitionRecordIterator;
import com.ds.apollo.er.crawler.db.CrawlErrorPartitionValueToIdentifierTransformer;
import com.ds.apollo.er.crawler.db.RecordDataLoaderService;
import com.ds.apollo.er.crawler.db.RecordPartitionValueToIdentifierTransformer;
import com.ds.apollo.er.crawler.db.event.EventMonitorManagementHelper;
import com.ds.apollo.er.crawler.db.query.QueryContext;
import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseContextsProvider;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.dset.CrawlDataSet;
import com.ds.apollo.er.crawler.dset.CrawlDataSets;
import com.ds.apollo.er.crawler.dset.PartitionHeader;
import com.ds.apollo.er.crawler.dset.PartitionWriterTLCache;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.job.status.MutableInitialCrawlStatus;
import com.ds.apollo.er.crawler.util.StringUtils;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.annotation.Nonnull;

import matrix.util.MatrixException;

import org.slf4j.MDC;

/**
 * Crawl strategy performing an initial crawl: for each tenant, a data set of record identifiers is built (unless it already exists and no reset is
 * requested), then its INIT and ERROR partitions are crawled one by one.
 */
public class InitialCrawlStrategy extends AbstractCrawlStrategy<MutableInitialCrawlStatus> {
    /**
     * Records data loader service
     */
    @Nonnull
    private final RecordDataLoaderService recordDataLoaderSvc;
    /**
     * Event monitor name
     */
    @Nonnull
    private final String eventMonitorName;
    /**
     * State storage path
     */
    @Nonnull
    private final Path stateStorageDirPath;
    /**
     * Reset state flag
     */
    private final boolean resetState;
    /**
     * Filters applied to the crawl
     */
    @Nonnull
    private final CrawlFilters crawlFilters;

    /**
     * Constructor.
     *
     * @param recordDataLoaderSvc
     *            Record data loader service
     * @param eventMonitorName
     *            Event monitor name
     * @param stateStoragePath
     *            State storage path
     * @param resetState
     *            Reset state flag
     * @param crawlFilters
     *            Filters applied to the crawl
     */
    public InitialCrawlStrategy(RecordDataLoaderService recordDataLoaderSvc, String eventMonitorName, Path stateStoragePath, boolean resetState, CrawlFilters crawlFilters) {
        // Each reference is checked here, so a missing dependency fails at construction instead of
        // partway through a crawl; resetState is a primitive and needs no check.
        this.recordDataLoaderSvc = Objects.requireNonNull(recordDataLoaderSvc, "recordDataLoaderSvc");
        this.eventMonitorName = Objects.requireNonNull(eventMonitorName, "eventMonitorName");
        this.stateStorageDirPath = Objects.requireNonNull(stateStoragePath, "stateStoragePath");
        this.resetState = resetState;
        this.crawlFilters = Objects.requireNonNull(crawlFilters, "crawlFilters");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        // Produces a multi-line description: the scalar settings on the first line, then the
        // filters indented by a tab and closed by a brace.
        sb.append("InitialCrawlStrategy [eventMonitorName='").append(eventMonitorName).append("', resetState='").append(resetState).append("', stateStorageDirPath='")
                .append(stateStorageDirPath).append("'] {").append(System.lineSeparator());
        sb.append(crawlFilters.asString("\t")).append(System.lineSeparator());
        sb.append("}");
        return sb.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected MutableInitialCrawlStatus initializeCrawlStatus(String tenant) {
        // Creates the per-tenant status object that onCrawl fills with timestamps, the execution
        // error and the partition and record counters.
        return new MutableInitialCrawlStatus(tenant);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCrawl(CrawlContext crawlContext) {
        if (logger.isDebugEnabled()) {
            logger.debug("{}", crawlContext.toString());
        }
        // Tenants are crawled one after another on the calling thread. An exception from one
        // tenant is rethrown at the end of its catch block, which leaves this loop, so any later
        // tenants are not crawled.
        for (TenantCrawlContext tenantCrawlContext : crawlContext.getContexts()) {
            // Tags every log line written during this tenant's crawl with the tenant; the outer
            // finally removes the key so it does not leak into later logging on the same thread.
            MDC.put("tenant", tenantCrawlContext.getTenant());
            try {
                MutableInitialCrawlStatus status = getCrawlStatus(tenantCrawlContext.getTenant());
                status.setCrawlCreationTimeInEpochMilli(crawlContext.getCrawlCreationTimeInEpochMilli());
                // The start time is taken before the start notification, so the notification's own
                // duration falls inside the crawl's start-to-end interval.
                status.setCrawlStartTimeInEpochMilli(Instant.now().toEpochMilli());
                try {
                    // If this start notification throws, the crawl and the stop notification are
                    // both skipped and no execution error is recorded, but the finally block below
                    // still sets the end time.
                    NotificationHelper.sendStartCrawlNotificationMessage(crawlContext, tenantCrawlContext, CrawlActivity.INITIAL_CRAWL, "");
                    try {
                        onCrawlTenant(crawlContext.getCrawlJobId(), tenantCrawlContext.getTenant(), crawlContext, crawlContext.getCommonTaskService(),
                                tenantCrawlContext.getCrawlEndPoint(), status);
                        // This send is inside the same try as the crawl. If the success
                        // notification itself fails, the catch below records that failure as the
                        // execution error and sends an ERROR stop notification as well.
                        NotificationHelper.sendStopCrawlNotificationMessage(crawlContext, tenantCrawlContext, CrawlActivity.INITIAL_CRAWL, NotificationKind.SUCCESS, "");
                    } catch (Throwable e) {
                        // The error is stored on the status before any notification is attempted,
                        // so the status shows the failure even when notifying also fails.
                        status.setExecutionError(e);
                        try {
                            NotificationHelper.sendStopCrawlNotificationMessage(crawlContext, tenantCrawlContext, CrawlActivity.INITIAL_CRAWL, NotificationKind.ERROR,
                                    Throwables.getStackTraceAsString(e));
                        } catch (Throwable e2) {
                            // A failure while sending the error notification is only logged, so
                            // the crawl's own exception, not this secondary one, is the one
                            // rethrown.
                            logger.error("An error happened while sending `stopCrawl` notification message '{}'", e2.getMessage(), e2);
                        }
                        // Rethrowing stops the remaining tenants and lets the caller see the crawl
                        // failure.
                        throw e;
                    }
                } finally {
                    // Runs on success, on a crawl failure and on a start-notification failure, so
                    // every started tenant gets an end time.
                    status.setCrawlEndTimeInEpochMilli(Instant.now().toEpochMilli());
                }
            } finally {
                MDC.remove("tenant");
            }
        }
    }

    /**
     * Crawl the given tenant.
     *
     * @param crawlJobId
     *            Crawl job id
     * @param tenant
     *            The given tenant
     * @param provider
     *            Tenant database context provider
     * @param commonTaskService
     *            Common task service
     * @param crawlEndPoint
     *            Crawl endpoint
     * @param status
     *            Crawl status
     */
    protected void onCrawlTenant(String crawlJobId, String tenant, ITenantDatabaseContextsProvider provider, ExecutorService commonTaskService, ICrawlEndPoint crawlEndPoint,
            MutableInitialCrawlStatus status) {
        Objects.requireNonNull(tenant, "tenant");
        Objects.requireNonNull(crawlEndPoint, "crawlEndPoint");
        Objects.requireNonNull(status, "crawlStatus");

        // check if state storage directory exists, otherwise create it
        if (Files.notExists(stateStorageDirPath)) {
            final String stateStorageDirAbsolutePath = stateStorageDirPath.toAbsolutePath().toString();
            logger.debug("State storage directory '{}' does not exists, creating it...", stateStorageDirAbsolutePath);
            try {
                // Missing parent directories are created as well. An IOException is wrapped
                // unchecked, so it reaches onCrawl's catch and produces an ERROR stop
                // notification.
                Files.createDirectories(stateStorageDirPath);
                logger.debug("Created state storage directory '{}'", stateStorageDirAbsolutePath);
            } catch (IOException e) {
                throw new RuntimeException(
                        "An error happened while creating Data Sets parent directory '" + stateStorageDirPath.toAbsolutePath().toString() + "': " + e.getMessage(), e);
            }
        }

        // decide whether the data set must be built (missing, or reset requested)
        final String dataSetId = ERCrawlerConstants.Crawler.DataSet.createFullyQualifiedDataSetId("initial-crawl", tenant);
        // The data set id combines the fixed prefix "initial-crawl" with the tenant, so each
        // tenant has its own directory under the state storage path, and leftover partitions stay
        // there between runs.
        final CrawlDataSet ds = new CrawlDataSet(stateStorageDirPath, dataSetId);
        boolean buildDataSet = false;
        // Outcomes: with reset requested and the root present, the root is deleted and rebuilt.
        // With reset requested but no root, the else branch still builds because the root is
        // missing. Without reset and with a root present, the existing partitions are reused as
        // they are.
        if (resetState && Files.exists(ds.getRootPath())) {
            logger.warn("Data set '{}' will be overwritten", dataSetId);
            try {
                // The old data set is removed before rebuilding so that its leftover partitions
                // cannot mix with the newly built ones.
                CrawlDataSets.delete(logger, ds);
                buildDataSet = true;
            } catch (IOException e) {
                throw new RuntimeException("An error happened while clearing the data set '" + ds.getId() + "': " + e.getMessage(), e);
            }
        } else {
            final String rootPathAbsolutePath = ds.getRootPath().toAbsolutePath().toString();
            if (Files.notExists(ds.getRootPath())) {
                logger.debug("Data set root path '{}' does not exist, let's build it", rootPathAbsolutePath);
                buildDataSet = true;
            } else {
                logger.debug("Data set root path '{}' found, but reset flag not set, skip build of data set", rootPathAbsolutePath);
            }
        }
        if (buildDataSet) {
            try {
                TenantDatabaseContext databaseContext = provider.getTenantDatabaseContext(tenant);
                // check if event monitor exists (otherwise create it)
                if (!EventMonitorManagementHelper.add(databaseContext, eventMonitorName, ERCrawlerConstants.Crawler.EventMonitor.SUPPORTED_EVENT_TYPES)) {
                    // event monitor already exists: clear it and remove the 'initialized_crawl' property
                    EventMonitorManagementHelper.clear(databaseContext, eventMonitorName);
                    // Together with the clear above, this returns an existing monitor to an
                    // uninitialized state; the property is added again only after this data set
                    // has been crawled, at the end of this method.
                    EventMonitorManagementHelper.removeProperty(databaseContext, eventMonitorName, "initialized_crawl");
                }
                // build Data Set
                logger.info("Start build of data set '{}' [targetDir='{}']", ds.getId(), ds.getRootPath().toAbsolutePath().toString());
                // The monotonic clock is used only to log the elapsed build time.
                final long start = System.nanoTime();
                // Uses the kinds from the filters if any are set, otherwise a clone of the default
                // queryable kinds. The clone keeps the remove() below from changing the shared
                // constant set.
                EnumSet<RecordKind> recordKinds = crawlFilters.getRecordKindFilters().orElse(ERCrawlerConstants.Crawler.QUERYABLE_RECORD_KINDS.clone());
                // Build access list first
                if (recordKinds.remove(RecordKind.ACCESS_LIST)) {
                    // Access-list identifiers are built in their own pass, and that pass's writer
                    // cache is closed before the other kinds start. For example, the kinds
                    // {ACCESS_LIST, A, B} become one call for {ACCESS_LIST} and then a second call
                    // for {A, B}.
                    buildDataSetPartitionsForRecordKinds(ds, provider, tenant, databaseContext, commonTaskService, EnumSet.of(RecordKind.ACCESS_LIST));
                }
                // Build rest if any
                if (!recordKinds.isEmpty()) {
                    // The second pass is skipped when only access lists were requested, because
                    // the build method rejects an empty set.
                    buildDataSetPartitionsForRecordKinds(ds, provider, tenant, databaseContext, commonTaskService, recordKinds);
                }
                // The build time is logged only when both passes succeed.
                logger.info("Built data set '{}' in '{}' [dir='{}']", ds.getId(), StringUtils.nanosecondsToString(System.nanoTime() - start), ds.getRootPath().toAbsolutePath().toString());
            } catch (RuntimeException | ExecutionException | IOException | MatrixException e) {
                // A failed build is deleted because an existing root is reused without rebuilding
                // when no reset is requested; keeping it would mean crawling an incomplete set of
                // identifiers on the next run.
                logger.error("An error happened while building data set, removing data set...", e);
                try {
                    CrawlDataSets.delete(logger, ds);
                } catch (Exception e2) {
                    // When cleanup also fails, the cleanup exception becomes the cause and the
                    // original build error appears only in the log line above.
                    throw new RuntimeException(
                            "An error happened while building data set '" + ds.getId() + "', and another one happened while trying to clean it: please, delete it manually or overwrite it on the next run: " + e2.getMessage(),
                            e2);
                }
                // Only build-stage failures reach this catch; the crawl below runs outside it, so
                // a crawl failure never deletes the data set.
                throw new RuntimeException("An error happened while building data set '" + ds.getId() + "': " + e.getMessage(), e);
            }

        }

        // crawl from data set
        try {
            // The crawl runs for both a freshly built data set and a reused one; its checked
            // IOException is wrapped unchecked.
            crawlFromDataSet(ds, crawlJobId, tenant, provider, crawlEndPoint, recordDataLoaderSvc, status);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // add 'initialized_crawl' property when the data set was built or when the property is missing
        try {
            final TenantDatabaseContext databaseContext = provider.getTenantDatabaseContext(tenant);
            // The property is written whenever the data set was just built, because any earlier
            // property was removed above. Otherwise it is written only if it is missing, so reuse
            // runs do not rewrite an existing value.
            if (buildDataSet || !EventMonitorManagementHelper.hasProperty(databaseContext, eventMonitorName, "initialized_crawl")) {
                // Stores the text "true".
                EventMonitorManagementHelper.addProperty(databaseContext, eventMonitorName, "initialized_crawl",
                        Boolean.toString(true).toLowerCase());
            }
        } catch (MatrixException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Build data set partitions.
     *
     * @param dataSet
     *            target data set
     * @param provider
     *            tenant database context provider
     * @param tenant
     *            Tenant
     * @param context
     *            tenant database context
     * @param executor
     *            {@link ExecutorService} used to build data set partitions in parallel
     * @param recordKinds
     *            record kinds to target
     * @throws IOException
     *             Thrown when an I/O error of some sort has occured
     * @throws ExecutionException
     *             if a build task throws an exception
     * @throws MatrixException
     *             An error occurred during the operation
     */
    private void buildDataSetPartitionsForRecordKinds(CrawlDataSet dataSet, ITenantDatabaseContextsProvider provider, String tenant, TenantDatabaseContext context,
            ExecutorService executor, EnumSet<RecordKind> recordKinds) throws IOException, ExecutionException, MatrixException {
        // Rejects a null or empty kind set before any writer is opened or any task is submitted.
        if (recordKinds == null || recordKinds.isEmpty()) {
            throw new IllegalArgumentException("recordKinds can't be null or empty");
        }

        // The cache gets writers from this supplier, and each call opens a new INIT partition
        // capped at DATASET_PARTITION_MAX_VALUES values. An IOException is rethrown unchecked and
        // carries the original as its cause. The cache is closed when the try block exits, after
        // every task has finished.
        try (PartitionWriterTLCache<String> writerTLCache = new PartitionWriterTLCache<>(() -> {
            try {
                return dataSet.openInitPartitionWriter(CrawlerVariable.IntVariable.DATASET_PARTITION_MAX_VALUES.getValue());
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        })) {
            // one build task per record kind
            List<BuildDataSetFromQueryTask> buildTasks = new ArrayList<>();
            // Each kind gets its own query. Its where clause is the filter clause resolved with
            // the tenant database's date formats for that kind, or none when the filters give
            // none. It selects identifier columns only and pages by ID_QUERY_PAGE_SIZE.
            for (RecordKind recordKind : recordKinds) {
                // build index (ID) query definition
                final QueryContext queryContext = new QueryContext.Builder()
                        .withQueryWhereClause(crawlFilters.getResolvedMqlWhereClause(context.getDatabaseDateFormat(), context.getGenericDatabaseDateFormat(), recordKind).orElse(null))
                        .withQuerySelectStmts(ERCrawlerConstants.Crawler.getIdQuerySelectStmts(recordKind)).withQueryPageSize(CrawlerVariable.IntVariable.ID_QUERY_PAGE_SIZE.getValue())
                        .build(tenant, recordKind);
                // build index of IDs
                buildTasks.add(new BuildDataSetFromQueryTask(logger, provider, queryContext, writerTLCache));
            }

            // run all tasks in executor and wait for their completion
            for (Future<?> indexDatasetFuture : executor.invokeAll(buildTasks)) {
                // invokeAll waits until every task is done, so all tasks have stopped by this
                // loop. get() then rethrows the first failed task's error, in task order, as an
                // ExecutionException, and onCrawlTenant treats that as a build failure.
                indexDatasetFuture.get();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller. The unchecked exception reaches
            // onCrawlTenant's build catch, which deletes the partial data set.
            Thread.currentThread().interrupt();
            throw new RuntimeException("interrupted", e);
        }
    }

    /**
     * Crawl from data set.
     *
     * @param dataSet
     *            Crawl data set
     * @param crawlJobId
     *            Crawl job id
     * @param tenant
     *            Tenant
     * @param provider
     *            Tenant database context provider
     * @param point
     *            Crawl end point
     * @param recordDataLoaderService
     *            Record data loader service
     * @param status
     *            Crawl status
     * @throws IOException
     *             Thrown when an I/O error of some sort has occured
     */
    private void crawlFromDataSet(CrawlDataSet dataSet, String crawlJobId, String tenant, ITenantDatabaseContextsProvider provider, ICrawlEndPoint point,
            RecordDataLoaderService recordDataLoaderService, MutableInitialCrawlStatus status) throws IOException {
        // The thread is captured once and its interrupt flag is polled between partitions.
        final Thread currentThread = Thread.currentThread();
        // Only ERROR and INIT partitions are crawled.
        Set<String> partitionIds = dataSet.readPartitionIds(EnumSet.of(CrawlDataSet.PartitionType.ERROR, CrawlDataSet.PartitionType.INIT));
        // An empty result returns before any status counters are set. For example, a reused data
        // set whose partitions were all deleted by an earlier run leaves nothing to crawl.
        if (partitionIds.isEmpty()) {
            logger.info("Crawl done ! No crawlable partitions available in data set '{}'", dataSet.getId());
            return;
        }
        final long startNanos = System.nanoTime();
        logger.info("Start crawl of data set '{}' [dir='{}']", dataSet.getId(), dataSet.getRootPath().toAbsolutePath().toString());
        // The partition total is the n in the "(k/n)" progress logs.
        status.setNbPartitions(partitionIds.size());
        // One status listener serves every partition, so its counters build up over the whole data
        // set, while a new state-partitions builder is created for each partition.
        InitialCrawlEventListener initialCeaEventListener = new InitialCrawlEventListener(status);
        for (String partitionId : partitionIds) {
            // Interruption is checked only between partitions, so a partition already started is
            // finished. Returning here leaves the unprocessed partitions on disk for the next run.
            if (currentThread.isInterrupted()) {
                logger.warn("Crawl interrupted");
                return;
            }
            final long partitionStartNanos = System.nanoTime();
            // The partition type selects how the iterator reads values and turns them into record
            // identifiers.
            final CrawlDataSet.PartitionType partitionType = dataSet.getPartitionType(partitionId);
            // The try-with-resources closes the builder first and the iterator afterwards, and it
            // does so even when crawling fails.
            try (CloseableDataSetPartitionRecordIterator<?> recordIterator = createDataSetPartitionRecordIterator(crawlJobId, provider.getTenantDatabaseContext(tenant), dataSet, partitionId,
                    partitionType)) {
                try (InitialCrawlStatePartitionsBuilder initialCeaStatePartitionsBuilder = new InitialCrawlStatePartitionsBuilder(logger, dataSet)) {
                    final PartitionHeader header = dataSet.readPartitionHeader(partitionId);
                    // The builder listens to both the end point and the iterator, while the status
                    // listener listens only to the iterator.
                    point.registerEventListener(initialCeaStatePartitionsBuilder);
                    recordIterator.registerEventListener(initialCeaStatePartitionsBuilder);
                    recordIterator.registerEventListener(initialCeaEventListener);

                    // The partition's value count from its header is set as the current partition
                    // size, which the log line below reads back.
                    status.startPartitionProcessing(header.getNbDataValues());
                    try {
                        // The +1 turns the count of finished partitions into the position of the
                        // current one. For example, with none finished yet out of 3, it logs
                        // "(1/3)".
                        logger.info("Process records from partition '{}' ({}/{}) of type '{}' of data set '{}' [partitionSize='{}']", //
                                partitionId, //
                                status.getNbProcessedPartitions() + 1, //
                                status.getNbPartitions(), //
                                header.getType(), //
                                dataSet.getId(), //
                                status.getNbRecordsBeingProcessedPartition() //
                        );
                        // crawl
                        crawlRecords(tenant, point, recordIterator);
                        logger.info(
                                "Processed partition '{}' ({}/{}) of data set '{}' in '{}'{}\tRecord: totalLoaded='{}', totalDependentLoaded='{}', totalLoadFailures='{}'", //
                                partitionId, //
                                status.getNbProcessedPartitions() + 1, //
                                status.getNbPartitions(), //
                                dataSet.getId(), //
                                StringUtils.nanosecondsToString(System.nanoTime() - partitionStartNanos), //
                                System.lineSeparator(), //
                                status.getNbLoadedRecordsBeingProcessedPartition(), //
                                status.getNbLoadedDependentRecordsBeingProcessedPartition(), //
                                status.getNbLoadFailureBeingProcessedPartition() //
                        );
                    } finally {
                        // Per-partition status is closed and listeners are removed in reverse
                        // order even when the crawl throws, so the end point, which outlives this
                        // partition, keeps no listener from it.
                        status.endPartitionProcessing();
                        recordIterator.unregisterEventListener(initialCeaEventListener);
                        recordIterator.unregisterEventListener(initialCeaStatePartitionsBuilder);
                        point.unregisterEventListener(initialCeaStatePartitionsBuilder);
                    }
                }
            }
            // delete processed partition
            dataSet.deletePartition(partitionId);
            // Deletion is reached only if crawling and closing the resources succeeded; an
            // exception leaves the partition on disk, so a later run without reset crawls it
            // again.
            logger.info("Deleted processed partition '{}' of data set '{}'", partitionId, dataSet.getId());
        }
        // The final totals come from the status counters that the shared listener built up across
        // all partitions.
        logger.info("Crawl of data set '{}' done in '{}'{}\tRecord: totalLoaded='{}', totalDependentLoaded='{}', totalLoadFailures='{}'", //
                dataSet.getId(), //
                StringUtils.nanosecondsToString(System.nanoTime() - startNanos), //
                System.lineSeparator(), //
                status.getNbLoadedRecords(), //
                status.getNbLoadedDependentRecords(), //
                status.getNbLoadFailures() //
        );
    }

    /**
     * Create a {@link CloseableDataSetPartitionRecordIterator} from given crawl data set and partition id.
     *
     * @param crawlJobId
     *            Crawl job id
     * @param databaseContext
     *            Tenant database context
     * @param dataSet
     *            Crawl data set
     * @param partitionId
     *            Crawl data set partition id
     * @param partitionType
     *            Crawl data set partition type
     * @return {@link CloseableDataSetPartitionRecordIterator}
     * @throws IOException
     *             Thrown when an I/O error of some sort has occured
     */
    private CloseableDataSetPartitionRecordIterator<?> createDataSetPartitionRecordIterator(String crawlJobId, TenantDatabaseContext databaseContext, CrawlDataSet dataSet, String partitionId,
            CrawlDataSet.PartitionType partitionType) throws IOException {
        // INIT and SUCCESS partitions share the record-value transformer, while ERROR partitions
        // use the crawl-error transformer. Every case loads records through the same loader
        // service in batches of RECORDS_PROMISE_SIZE.
        switch (partitionType) {
        case INIT:
            return new CloseableDataSetPartitionRecordIterator<>(logger, crawlJobId, databaseContext.getTenant(), dataSet.readInitPartition(partitionId),
                    new RecordPartitionValueToIdentifierTransformer(), recordDataLoaderSvc, CrawlerVariable.IntVariable.RECORDS_PROMISE_SIZE.getValue());
        case SUCCESS:
            return new CloseableDataSetPartitionRecordIterator<>(logger, crawlJobId, databaseContext.getTenant(), dataSet.readSuccessPartition(partitionId),
                    new RecordPartitionValueToIdentifierTransformer(), recordDataLoaderSvc, CrawlerVariable.IntVariable.RECORDS_PROMISE_SIZE.getValue());
        case ERROR:
            return new CloseableDataSetPartitionRecordIterator<>(logger, crawlJobId, databaseContext.getTenant(), dataSet.readErrorPartition(partitionId),
                    new CrawlErrorPartitionValueToIdentifierTransformer(), recordDataLoaderSvc, CrawlerVariable.IntVariable.RECORDS_PROMISE_SIZE.getValue());
        default:
            // Any other partition type fails with an exception that carries the type's id.
            throw new UnsupportedOperationException(partitionType.getId());
        }
    }
}
