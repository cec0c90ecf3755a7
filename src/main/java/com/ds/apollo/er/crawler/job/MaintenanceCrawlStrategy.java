/*
 * Runs a maintenance crawl for each tenant of a crawl context. onCrawl wraps every tenant in start
 * and stop notifications and stamps the creation, start and end times on that tenant's status,
 * while onCrawlTenant does the actual work. onCrawlTenant may first clear the named event monitor.
 * Then, for each record kind in the filters (or the default queryable kinds), it builds a paged id
 * query from the filter's where clause and hands the resulting record iterator to crawlRecords. A
 * MaintenanceCrawlEventListener on each iterator writes into the same status object, so the counts
 * logged at the end cover all kinds.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.CrawlActivity;
import com.ds.apollo.er.crawler.CrawlerVariable;
import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.NotificationHelper;
import com.ds.apollo.er.crawler.bus.NotificationKind;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.CloseableQueryRecordIterator;
import com.ds.apollo.er.crawler.db.RecordDataLoaderService;
import com.ds.apollo.er.crawler.db.event.EventMonitorManagementHelper;
import com.ds.apollo.er.crawler.db.query.QueryContext;
import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseContextsProvider;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.job.status.MutableMaintenanceCrawlStatus;
import com.ds.apollo.er.crawler.util.StringUtils;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.EnumSet;
import java.util.Objects;

import javax.annotation.Nonnull;

import matrix.util.MatrixException;

import org.slf4j.MDC;

/**
 * A strategy to perform a maintenance crawl of the Record in ER. The job
 * optionally clears the configured event monitor and loads each Record that can
 * be reached by the passed {@link CrawlFilters}. Then it crawls the loaded
 * records, tracking progress through the
 * {@link MaintenanceCrawlEventListener}.
 */
public class MaintenanceCrawlStrategy extends AbstractCrawlStrategy<MutableMaintenanceCrawlStatus> {
    /**
     * Extra parameter name of the flag asking to reconfigure the index unit.
     * The flag is no longer supported and is ignored.
     */
    private static final String EXTRA_PARAMETER_CONFIGURE_IU = "CONFIGURE_INDEX_UNIT";
    @Nonnull
    private final RecordDataLoaderService recordDataLoaderSvc;
    /**
     * Supplies the optional record-kind restriction and the per-kind MQL where clause used to
     * build each query.
     */
    @Nonnull
    private final CrawlFilters crawlFilters;
    /**
     * Name of the event monitor that is checked and cleared when clearEventMonitor is true; it
     * plays no part in the record queries.
     */
    @Nonnull
    private final String eventMonitorName;
    /**
     * When true, each tenant's event monitor is emptied once, before any of its records are
     * queried; when false the monitor is left untouched.
     */
    private final boolean clearEventMonitor;

    public MaintenanceCrawlStrategy(
            @Nonnull final RecordDataLoaderService recordDataLoaderSvc,
            @Nonnull final CrawlFilters crawlFilters,
            @Nonnull final String eventMonitorName,
            final boolean clearEventMonitor) {
        this.recordDataLoaderSvc = Objects.requireNonNull(recordDataLoaderSvc, "recordDataLoaderSvc");
        this.crawlFilters = Objects.requireNonNull(crawlFilters, "crawlFilters");
        this.eventMonitorName = Objects.requireNonNull(eventMonitorName, "eventMonitorName");
        this.clearEventMonitor = clearEventMonitor;
    }

    @Override
    protected void onCrawl(@Nonnull final CrawlContext crawlContext) {
        // Boolean.valueOf returns true only for a case-insensitive "true", so an absent parameter
        // means false; the value is passed on only so that onCrawlTenant can warn about it.
        final boolean configureIndexUnit = Boolean.valueOf(crawlContext.getExtraParameterValue(EXTRA_PARAMETER_CONFIGURE_IU));
        for (final TenantCrawlContext tenantCrawlCtx : crawlContext.getContexts()) {
            // Tags every log line of this tenant's crawl; the outer finally removes the key so a
            // failing tenant does not leave its name on later log lines of this thread.
            MDC.put("tenant", tenantCrawlCtx.getTenant());
            try {
                final MutableMaintenanceCrawlStatus crawlStatus = getCrawlStatus(tenantCrawlCtx.getTenant());
                crawlStatus.setCrawlCreationTimeInEpochMilli(crawlContext.getCrawlCreationTimeInEpochMilli());
                // The start time is taken before the start notification is sent, so the time spent
                // sending it counts as part of the crawl.
                crawlStatus.setCrawlStartTimeInEpochMilli(Instant.now().toEpochMilli());
                try {
                    NotificationHelper.sendStartCrawlNotificationMessage(crawlContext, tenantCrawlCtx, CrawlActivity.MAINTENANCE_CRAWL, "");
                    try {
                        // The crawl context itself serves as the database contexts provider, and
                        // the tenant's own end point receives the crawled records.
                        onCrawlTenant(crawlContext.getCrawlJobId(), tenantCrawlCtx.getTenant(), crawlContext, tenantCrawlCtx.getCrawlEndPoint(),
                                crawlStatus, configureIndexUnit);
                        NotificationHelper.sendStopCrawlNotificationMessage(crawlContext, tenantCrawlCtx, CrawlActivity.MAINTENANCE_CRAWL,
                                NotificationKind.SUCCESS, "");
                    } catch (final Throwable throwable) {
                        // The error is stored on the status first, so it is kept even if sending
                        // the error notification fails.
                        crawlStatus.setExecutionError(throwable);
                        try {
                            NotificationHelper.sendStopCrawlNotificationMessage(crawlContext, tenantCrawlCtx, CrawlActivity.MAINTENANCE_CRAWL,
                                    NotificationKind.ERROR, Throwables.getStackTraceAsString(throwable));
                        } catch (final Throwable sendNotificationMsgThrowable) {
                            // A failure to notify is only logged, so it cannot replace the
                            // original throwable that is rethrown below.
                            logger.error("An error happened while sending `stopCrawl` notification message '{}'",
                                    sendNotificationMsgThrowable.getMessage(), sendNotificationMsgThrowable);
                        }
                        // Rethrowing leaves the for loop, so tenants after the failing one are not
                        // crawled in this run.
                        throw throwable;
                    }
                } finally {
                    // Runs on success and on any failure, including a failing start notification,
                    // so every status that got a start time also gets an end time.
                    crawlStatus.setCrawlEndTimeInEpochMilli(Instant.now().toEpochMilli());
                }
            } finally {
                MDC.remove("tenant");
            }
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(MaintenanceCrawlStrategy.class.getSimpleName()).append(" {");
        sb.append(System.lineSeparator());
        sb.append("\tclearEventMonitor='").append(this.clearEventMonitor).append("'");
        sb.append(System.lineSeparator());
        sb.append(this.crawlFilters.asString("\t"));
        sb.append(System.lineSeparator());
        sb.append("}");
        return sb.toString();
    }

    /**
     * Crawls one tenant synchronously. contextProvider resolves the tenant's database context,
     * which gives both the event monitor and the date formats used to render date filters. Checked
     * failures are wrapped in RuntimeException and reach onCrawl's error handling.
     */
    protected void onCrawlTenant(@Nonnull final String crawlJobId,
            @Nonnull final String tenant,
            @Nonnull final ITenantDatabaseContextsProvider contextProvider,
            @Nonnull final ICrawlEndPoint crawlEndPoint,
            @Nonnull final MutableMaintenanceCrawlStatus crawlStatus,
            final boolean configureIndexUnit) {
        Objects.requireNonNull(tenant, "tenant");
        Objects.requireNonNull(crawlEndPoint, "crawlEndPoint");
        Objects.requireNonNull(crawlStatus, "crawlStatus");
        if (configureIndexUnit) {
            logger.warn("configureIndexUnit flag is not supported anymore and will be ignored");
        }
        // nanoTime is monotonic, so the duration logged at the end is not affected by wall-clock
        // changes.
        final long startCrawlTimeInNano = System.nanoTime();

        final TenantDatabaseContext tenantDatabaseContext = contextProvider.getTenantDatabaseContext(tenant);
        // A monitor that does not exist is skipped with an info log rather than treated as an
        // error.
        if (this.clearEventMonitor) {
            try {
                if (EventMonitorManagementHelper.hasEventMonitor(tenantDatabaseContext, eventMonitorName)) {
                    EventMonitorManagementHelper.clear(tenantDatabaseContext, eventMonitorName);
                } else {
                    logger.info("Skipped clear of event monitor '{}' which does not exist", eventMonitorName);
                }
            } catch (final MatrixException matrixException) {
                // MatrixException is checked, so it is wrapped to propagate unchecked, with the
                // monitor name added to the message.
                throw new RuntimeException("An error happened while clearing the event monitor '" + eventMonitorName + "': "
                        + matrixException.getMessage(), matrixException);
            }
        }

        // Both formats are handed to the filters so that date conditions are written in the format
        // the database expects.
        final SimpleDateFormat databaseDateFormat = tenantDatabaseContext.getDatabaseDateFormat();
        final SimpleDateFormat genericDatabaseDateFormat = tenantDatabaseContext.getGenericDatabaseDateFormat();

        // When no kind filter is set, the default queryable kinds are used; one query and one
        // iterator are built per kind, in the set's enum order.
        final EnumSet<RecordKind> queryableRecordKinds = crawlFilters.getRecordKindFilters().orElse(ERCrawlerConstants.Crawler.QUERYABLE_RECORD_KINDS);
        for (final RecordKind queryableRecordKind : queryableRecordKinds) {
            // Each query pairs the kind's resolved where clause (null when the filters give none
            // for that kind) with the kind's id select statements and the configured page size.
            final QueryContext queryContext = new QueryContext.Builder()
                    .withQueryWhereClause(crawlFilters.getResolvedMqlWhereClause(databaseDateFormat, genericDatabaseDateFormat, queryableRecordKind)
                            .orElse(null))
                    .withQuerySelectStmts(ERCrawlerConstants.Crawler.getIdQuerySelectStmts(queryableRecordKind))
                    .withQueryPageSize(CrawlerVariable.IntVariable.ID_QUERY_PAGE_SIZE.getValue())
                    .build(tenant, queryableRecordKind);

            // try-with-resources closes the iterator after each kind, even when crawlRecords
            // throws; the IOException caught below can come from creating or closing it.
            try (final CloseableQueryRecordIterator recordIterator = new CloseableQueryRecordIterator(logger,
                    crawlJobId, contextProvider, tenant, this.recordDataLoaderSvc, queryContext)) {

                // A new listener is made per kind, but all of them write to the same crawlStatus,
                // so the counters add up across kinds; it is unregistered in the finally before
                // the iterator is closed.
                final MaintenanceCrawlEventListener maintenanceCrawlEventListener = new MaintenanceCrawlEventListener(crawlStatus);
                recordIterator.registerEventListener(maintenanceCrawlEventListener);
                try {
                    crawlRecords(tenant, crawlEndPoint, recordIterator);
                } finally {
                    recordIterator.unregisterEventListener(maintenanceCrawlEventListener);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        // The counters are read after every kind has been crawled, so they are totals for the
        // tenant.
        logger.info("Maintenance crawl done in '{}'{}\tRecord: totalLoaded='{}', totalDependentLoaded='{}', totalLoadFailures='{}'",
                StringUtils.nanosecondsToString(System.nanoTime() - startCrawlTimeInNano),
                System.lineSeparator(),
                crawlStatus.getNbLoadedRecords(),
                crawlStatus.getNbLoadedDependentRecords(),
                crawlStatus.getNbLoadFailures());
    }

    @Override
    protected MutableMaintenanceCrawlStatus initializeCrawlStatus(@Nonnull String tenant) {
        return new MutableMaintenanceCrawlStatus(tenant);
    }
}
