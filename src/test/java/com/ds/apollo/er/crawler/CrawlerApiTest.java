/*
 * Exercises the Crawler and its registry services in the test JVM. Each test gets a fresh database
 * directory under workDir and a default configuration whose incremental crawl interval is cut to
 * 200 ms. Kafka end points write into MockProducers. BusMessages.reassemble turns their recorded
 * records back into bus messages, so the assertions see what a topic consumer would read. The
 * tests cover initial, incremental and filtered maintenance crawls, the maintenance registry's
 * hold on a tenant, statuses and metrics, moving and deleting crawl resources between activities,
 * and jobs held back by a pending upgrade. Waits poll with waitFor, which fails after thirty
 * seconds.
 */
package com.ds.apollo.er.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ds.apollo.er.crawler.config.CrawlerConfigurations;
import com.ds.apollo.er.crawler.config.v2.CrawlerConfiguration;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.event.EventMonitorManagementHelper;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;
import com.ds.apollo.er.crawler.db.tenant.TenantStats;
import com.ds.apollo.er.crawler.db.tenant.TenantStatsFactory;
import com.ds.apollo.er.crawler.endpoint.CrawlEndPoints;
import com.ds.apollo.er.crawler.endpoint.KafkaChunkSerializer;
import com.ds.apollo.er.crawler.job.CrawlFilters;
import com.ds.apollo.er.crawler.job.status.CrawlJobStatus;
import com.ds.apollo.er.crawler.job.status.ICrawlStatus;
import com.ds.apollo.er.crawler.job.status.IIncrementalCrawlStatus;
import com.ds.bus.message.BusMessageProtos.Chunk;
import com.ds.bus.message.BusMessageProtos.Message;
import com.ds.bus.message.BusMessageProtos.Order;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The crawler API as another program uses it, on a copy of the sample database.
 */
class CrawlerApiTest {

    @TempDir
    Path workDir;

    /**
     * Built in setUp on the db subdirectory. Both the crawlers and the tests that read the
     * database directly use this factory, so they see the same data.
     */
    private TenantDatabaseContextFactory contextFactory;

    private CrawlerConfiguration configuration;

    @BeforeEach
    void setUp() throws IOException {
        contextFactory = SampleDatabase.newContextFactory(workDir.resolve("db"));
        configuration = CrawlerConfigurations.newDefaultCrawlerConfiguration();
        // A 200 ms interval makes incremental passes frequent enough that the waitFor calls finish
        // quickly.
        configuration.setIncrementalCrawlIntervalInMilli(200);
    }

    @Test
    void initialThenIncrementalCrawlToKafka() throws Exception {
        final MockProducer<String, Chunk> producer = newProducer();
        try (Crawler crawler = new Crawler("c1", new DirectoryBasedCrawlerEnvironment(workDir, contextFactory), configuration)) {
            crawler.registerOrUpdateTenant("TenantA", "default", id -> CrawlEndPoints.newKafkaCrawlEndPoint(producer, "topicA"));
            final String jobId = crawler.startInitialCrawl(true, "TenantA", "default");
            crawler.waitUntilCrawlJobIsDone(jobId);

            // Messages come back in the order their first chunks were sent, so the first must be
            // the startCrawl notification and the last the stopCrawl one.
            final List<Message> messages = BusMessages.reassemble(producer.history());
            assertTrue(producer.history().stream().allMatch(record -> "topicA".equals(record.topic())));
            assertEquals("startCrawl", messages.get(0).getNotification().getType());
            assertEquals("stopCrawl", messages.get(messages.size() - 1).getNotification().getType());
            final ICrawlStatus status = crawler.getStatus().getCrawlJobStatus(jobId).getTenantStatuses().iterator().next();
            final Map<String, Order> puts = putOrders(messages);
            // Each loaded record and dependent record must give one PUT order. putOrders collects
            // with toMap, which throws on a duplicate identifier, so a record sent twice also
            // fails here.
            assertEquals(status.getNbLoadedRecords() + status.getNbLoadedDependentRecords(), puts.size());
            assertEquals("Bracket", puts.get("A1000000000000000000000000000001").getItem().getAttributesOrThrow("Title").getString());
            assertTrue(crawler.getTenantStatus("TenantA", "default", true).isCrawlInitialized());

            // A change made after the initial crawl is sent as one transaction, then purged.
            final Path tenantFile = workDir.resolve("db/TenantA.json");
            // The title is changed in the file before the transaction is appended, so the
            // incremental crawl that reloads 40001.1.1.2 reads "Screw M6".
            Files.writeString(tenantFile, Files.readString(tenantFile).replace("\"Screw\"", "\"Screw M6\""));
            SampleDatabase.appendTransaction(tenantFile, "T1", "2026-01-02T03:04:05Z",
                    "{'event': 'modify', 'kind': 'businessobject', 'oid': '40001.1.1.2'},"
                    + "{'event': 'delete', 'kind': 'connection', 'oid': '41001.1.1.9', 'physicalid': 'A2000000000000000000000000000009', 'type': 'EBOM'}");
            // Clearing the history keeps only what the incremental crawl sends.
            producer.clear();
            final String incrementalJobId = crawler.startIncrementalCrawl("TenantA", "default");
            // Waits until something was sent and the tenant's crawlable event count has dropped to
            // zero, meaning the transaction was purged.
            waitFor(() -> !producer.history().isEmpty() && crawler.getTenantStatus("TenantA", "default", true).getCrawlableEventCount() == 0);
            crawler.stopCrawl(incrementalJobId, "TenantA");

            // Both events belong to one transaction, so they arrive as the orders of a single
            // transaction message, the first one reassembled.
            final List<Order> orders = BusMessages.reassemble(producer.history()).get(0).getTransactionOrder().getOrdersList();
            final Map<Order.Operation, List<String>> byOperation = orders.stream().collect(Collectors.groupingBy(Order::getOperation,
                    Collectors.mapping(Order::getIdentifier, Collectors.toList())));
            // The modify event becomes a PUT keyed by the object's physical id. The deleted
            // connection becomes a DELETE keyed by the physicalid carried in the event itself.
            assertEquals(List.of("A1000000000000000000000000000002"), byOperation.get(Order.Operation.PUT));
            assertEquals(List.of("A2000000000000000000000000000009"), byOperation.get(Order.Operation.DELETE));
            assertEquals("Screw M6", orders.stream().filter(o -> o.getOperation() == Order.Operation.PUT).findFirst().get()
                    .getItem().getAttributesOrThrow("Title").getString());
        }
    }

    @Test
    void incrementalCrawlKeepsSameTimeTransactionsOfTwoTenants() throws Exception {
        try (Crawler crawler = new Crawler("c1", new DirectoryBasedCrawlerEnvironment(workDir, contextFactory), configuration)) {
            for (final String tenant : List.of("TenantA", "TenantB")) {
                crawler.registerOrUpdateTenant(tenant, "default", id -> CrawlEndPoints.newVoidCrawlEndPoint());
                crawler.waitUntilCrawlJobIsDone(crawler.startInitialCrawl(true, tenant, "default"));
            }
            // Both tenants get a transaction with the same id and the same timestamp.
            SampleDatabase.appendTransaction(workDir.resolve("db/TenantA.json"), "T1", "2026-01-02T03:04:05Z",
                    "{'event': 'modify', 'kind': 'businessobject', 'oid': '40001.1.1.1'}");
            SampleDatabase.appendTransaction(workDir.resolve("db/TenantB.json"), "T1", "2026-01-02T03:04:05Z",
                    "{'event': 'modify', 'kind': 'businessobject', 'oid': '60001.1.1.1'}");
            // Only TenantA's job id is kept. The loop below reads the tenant statuses of that job
            // after both tenants' events are purged.
            final String jobId = crawler.startIncrementalCrawl("TenantA", "default");
            crawler.startIncrementalCrawl("TenantB", "default");
            waitFor(() -> crawler.getTenantStatus("TenantA", "default", true).getCrawlableEventCount() == 0
                    && crawler.getTenantStatus("TenantB", "default", true).getCrawlableEventCount() == 0);

            // each transaction was found once: none was skipped by the pass that found it and found again later
            for (final ICrawlStatus status : crawler.getStatus().getCrawlJobStatus(jobId).getTenantStatuses()) {
                // Exactly one transaction per status means a same-time transaction was neither
                // missed nor counted twice.
                assertEquals(1, ((IIncrementalCrawlStatus) status).getNbTransactions(), status.getTenant());
            }
        }
    }

    @Test
    void maintenanceCrawlSendsFilteredRecordsToItsOwnEndPoint() throws Exception {
        final MockProducer<String, Chunk> tenantProducer = newProducer();
        final MockProducer<String, Chunk> maintenanceProducer = newProducer();
        try (Crawler crawler = new Crawler("c1", new DirectoryBasedCrawlerEnvironment(workDir, contextFactory), configuration)) {
            crawler.registerOrUpdateTenant("TenantA", "default", id -> CrawlEndPoints.newKafkaCrawlEndPoint(tenantProducer, "topicA"));
            // Only business objects are crawled, and only those whose type is Part.
            final CrawlFilters filters = new CrawlFilters.Builder().withRecordKindFilter(RecordKind.BUSINESS_OBJECT)
                    .withMqlWhereClause(RecordKind.BUSINESS_OBJECT, "type == 'Part'").build();
            final String jobId = crawler.startMaintenanceCrawl(id -> CrawlEndPoints.newKafkaCrawlEndPoint(maintenanceProducer, "maintenance"),
                    filters, "TenantA", "default");
            crawler.waitUntilCrawlJobIsDone(jobId);

            // The maintenance crawl uses its own end point, so the tenant's producer must receive
            // nothing.
            assertTrue(tenantProducer.history().isEmpty());
            final Map<String, Order> puts = putOrders(BusMessages.reassemble(maintenanceProducer.history()));
            // The identifiers are sorted because the map from putOrders has no defined key order.
            assertEquals(List.of("A1000000000000000000000000000001", "A1000000000000000000000000000002"),
                    puts.keySet().stream().sorted().collect(Collectors.toList()));
        }
    }

    @Test
    void maintenanceRegistryHoldsTheMaintainedTenantUntilReleased() throws Exception {
        try (TenantRegistryService parent = new TenantRegistryService(contextFactory, "default", "er-crawler", false)) {
            final MaintenanceTenantRegistryService registry = new MaintenanceTenantRegistryService(parent, "TenantA",
                    id -> CrawlEndPoints.newVoidCrawlEndPoint());
            // The first job holds the tenant's crawl resource, so the second gets null until the
            // resource is released, after which it gets one.
            final AcquiredCrawlResource first = registry.tryAcquireCrawlResource("job1", "TenantA");
            assertNull(registry.tryAcquireCrawlResource("job2", "TenantA"));
            registry.releaseCrawlResource(first);
            assertNotNull(registry.tryAcquireCrawlResource("job2", "TenantA"));
        }
    }

    @Test
    void statusesMetricsAndCrawlResources() throws Exception {
        try (Crawler crawler = new Crawler("c1", new DirectoryBasedCrawlerEnvironment(workDir, contextFactory), configuration)) {
            crawler.registerOrUpdateTenant("TenantA", "default", id -> CrawlEndPoints.newVoidCrawlEndPoint());
            final String jobId = crawler.startInitialCrawl(true, "TenantA", "default");
            crawler.waitUntilCrawlJobIsDone(jobId);

            assertEquals(List.of(jobId), crawler.getStatus().getCompletedCrawlJobsStatuses("TenantA").stream()
                    .map(CrawlJobStatus::getJobId).collect(Collectors.toList()));
            // At least the three business objects that TenantStats counts below were loaded.
            assertTrue(crawler.getMetrics().getRecordDataLoaderServiceMetrics().getLoadedCount(RecordKind.BUSINESS_OBJECT) >= 3);
            assertFalse(crawler.getMetrics().asMetricSet().getMetrics().isEmpty());
            final ITenantStatus tenantStatus = crawler.getTenantStatuses("default", true).get("TenantA");
            assertTrue(tenantStatus.isActive() && tenantStatus.isRegistered() && tenantStatus.isCrawlInitialized());
            try (TenantDatabaseContext context = contextFactory.makeContext("TenantA")) {
                final TenantStats stats = TenantStatsFactory.make(context);
                assertEquals(3, stats.getNbBusinessObjects());
                assertEquals(2, stats.getNbConnections());
            }

            // The event monitor and the data sets move to another activity, then are deleted.
            crawler.moveCrawlResources("TenantA", "default", "other");
            assertEquals("er-crawler_other", crawler.getEventMonitorName("other"));
            try (TenantDatabaseContext context = contextFactory.makeContext("TenantA")) {
                assertFalse(EventMonitorManagementHelper.hasEventMonitor(context, "er-crawler"));
                assertTrue(EventMonitorManagementHelper.hasProperty(context, "er-crawler_other", "initialized_crawl"));
            }
            final Path dataSets = workDir.resolve("er-crawler_data/datasets");
            assertTrue(Files.exists(dataSets.resolve("other/initial-crawl_TenantA")));
            assertFalse(Files.exists(dataSets.resolve("default")));

            // The tenant is registered under "other" before deleteCrawlResources is called for
            // that activity.
            crawler.registerOrUpdateTenant("TenantA", "other", id -> CrawlEndPoints.newVoidCrawlEndPoint());
            crawler.deleteCrawlResources("TenantA", "other");
            try (TenantDatabaseContext context = contextFactory.makeContext("TenantA")) {
                assertFalse(EventMonitorManagementHelper.hasEventMonitor(context, "er-crawler_other"));
            }
            assertFalse(Files.exists(dataSets.resolve("other")));
            // Removes the registration made under "default" at the start of the test.
            crawler.unregisterTenant("TenantA", "default");
            assertFalse(crawler.getTenantStatus("TenantA", "default", true).isRegistered());
        }
    }

    @Test
    void failedDataSetsMoveLeavesBothEventMonitorsInPlace() throws Exception {
        // The data sets of the activity "other" go to a directory whose parent is missing.
        final DirectoryBasedCrawlerEnvironment environment = new DirectoryBasedCrawlerEnvironment(workDir, contextFactory) {
            @Override
            public Path getDataSetsDirPath(final String activity) {
                return "other".equals(activity) ? workDir.resolve("missing/other") : super.getDataSetsDirPath(activity);
            }
        };
        try (Crawler crawler = new Crawler("c1", environment, configuration)) {
            crawler.registerOrUpdateTenant("TenantA", "default", id -> CrawlEndPoints.newVoidCrawlEndPoint());
            crawler.waitUntilCrawlJobIsDone(crawler.startInitialCrawl(true, "TenantA", "default"));
            try (TenantDatabaseContext context = contextFactory.makeContext("TenantA")) {
                // Creating er-crawler_other in advance means the failed move leaves two event
                // monitors, both checked afterwards.
                EventMonitorManagementHelper.add(context, "er-crawler_other", ERCrawlerConstants.Crawler.EventMonitor.SUPPORTED_EVENT_TYPES);
            }

            // After the failure, the original monitor still has initialized_crawl, the new one
            // does not, and the data sets stay under default.
            assertThrows(RuntimeException.class, () -> crawler.moveCrawlResources("TenantA", "default", "other"));
            try (TenantDatabaseContext context = contextFactory.makeContext("TenantA")) {
                assertTrue(EventMonitorManagementHelper.hasProperty(context, "er-crawler", "initialized_crawl"));
                assertFalse(EventMonitorManagementHelper.hasProperty(context, "er-crawler_other", "initialized_crawl"));
            }
            assertTrue(Files.exists(workDir.resolve("er-crawler_data/datasets/default/initial-crawl_TenantA")));
        }
    }

    @Test
    void upgradeStatusHoldsJobsUntilEveryTenantHasItsMarker() throws Exception {
        final DirectoryBasedCrawlerEnvironment environment = new DirectoryBasedCrawlerEnvironment(workDir, contextFactory) {
            @Override
            public boolean hasUpgradeStatus() {
                return true;
            }
        };
        try (Crawler crawler = new Crawler("c1", environment, configuration)) {
            crawler.registerOrUpdateTenant("TenantA", "default", id -> CrawlEndPoints.newVoidCrawlEndPoint());
            final String jobId = crawler.startInitialCrawl(true, "TenantA", "default");
            // TenantB has no marker program yet: the upgrade is still running.
            waitFor(() -> crawler.getStatus().getCrawlJobStatus(jobId).isPaused());
            assertFalse(crawler.isCrawlJobDone(jobId, "TenantA"));

            final Path tenantFile = workDir.resolve("db/TenantB.json");
            final String data = Files.readString(tenantFile);
            // Inserts a programs array before the last closing brace of TenantB's JSON, which
            // gives the tenant its marker program. The paused job can then finish.
            Files.writeString(tenantFile, data.substring(0, data.lastIndexOf('}'))
                    + ", \"programs\": [{\"name\": \"FTSFullIndexationNotification\"}]}");
            crawler.waitUntilCrawlJobIsDone(jobId);
            assertTrue(crawler.getTenantStatus("TenantA", "default", true).isCrawlInitialized());
        }
    }

    private static MockProducer<String, Chunk> newProducer() {
        // With autocomplete on, each send completes at once. The chunk serializer matches the one
        // reassemble uses to read chunks back.
        return new MockProducer<>(true, new StringSerializer(), new KafkaChunkSerializer());
    }

    private static void waitFor(final BooleanSupplier condition) throws InterruptedException {
        // The 30 s deadline is polled every 50 ms. The timeout fails the test instead of hanging
        // it.
        final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            Thread.sleep(50);
        }
    }

    /** The PUT orders of simple order messages, by identifier. */
    private static Map<String, Order> putOrders(final List<Message> messages) {
        // toMap throws IllegalStateException when two PUT orders share an identifier.
        return messages.stream().filter(Message::hasSimpleOrder).map(Message::getSimpleOrder)
                .filter(order -> order.getOperation() == Order.Operation.PUT)
                .collect(Collectors.toMap(Order::getIdentifier, order -> order));
    }
}
