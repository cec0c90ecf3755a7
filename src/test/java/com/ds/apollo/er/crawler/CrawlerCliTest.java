/*
 * Runs CrawlerCli as a separate java process with the test's class path. The working directory is
 * workDir, and standard output and error are merged into one file. The test then checks the data
 * sets, logs and database state the process leaves. setUp writes a connection file whose url is
 * the db directory URI, so the program and contextFactory read the same data. run waits up to two
 * minutes and expects exit code 0, even for help and errors. start alone leaves the process
 * running, which the incremental test needs.
 */
package com.ds.apollo.er.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ds.apollo.er.crawler.db.event.EventMonitorManagementHelper;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;
import com.ds.apollo.er.crawler.db.tenant.TenantStateFactory;
import com.ds.apollo.er.crawler.dset.CrawlDataSet;
import com.ds.apollo.er.crawler.dset.CrawlError;
import com.ds.apollo.er.crawler.dset.PartitionWriter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line program run as a user runs it, in its own JVM on a copy of the sample database.
 */
class CrawlerCliTest {

    /**
     * The partition key of Part business objects, used both to write and to read partitions.
     */
    private static final String PART = "ER_BUSINESS_OBJECTS#Part";

    @TempDir
    Path workDir;

    private Path dbDir;

    private Path configFile;

    private TenantDatabaseContextFactory contextFactory;

    @BeforeEach
    void setUp() throws IOException {
        dbDir = workDir.resolve("db");
        contextFactory = SampleDatabase.newContextFactory(dbDir);
        configFile = workDir.resolve("crawl-connections.json");
        Files.writeString(configFile, "{\"serverConnections\": [{\"url\": \"" + dbDir.toUri() + "\", "
                + "\"contextUsername\": \"crawler\", \"contextPassword\": \"crawler\", \"contextRole\": \"reader\"}]}");
    }

    @Test
    void helpMissingConfigAndBadOptionEndWithoutCrawling() throws Exception {
        // None of these three runs may create the er-crawler_data directory.
        assertTrue(run("-h").contains("usage: com.ds.apollo.er.crawler.CrawlerCli"));
        assertTrue(run("-config", "missing.json", "-target", "VOID").contains("missing.json file not found"));
        final String badOption = run("-config", configFile.toString(), "-bogus");
        assertTrue(badOption.contains("Unrecognized option: -bogus") && badOption.contains("usage:"));
        assertFalse(Files.exists(workDir.resolve("er-crawler_data")));
    }

    @Test
    void initialCrawlToVoidBuildsDataSetsAndInitializesEventMonitors() throws Exception {
        run("-config", configFile.toString(), "-target", "VOID");

        for (final String tenant : List.of("TenantA", "TenantB")) {
            final CrawlDataSet dataSet = dataSet(tenant);
            // A finished crawl leaves no INIT or ERROR partitions, only SUCCESS ones.
            assertTrue(dataSet.readPartitionIds(EnumSet.of(CrawlDataSet.PartitionType.INIT, CrawlDataSet.PartitionType.ERROR)).isEmpty());
            assertTrue(successValues(dataSet).stream().anyMatch(value -> value.startsWith("ER_BUSINESS_OBJECTS#Part=")));
            try (TenantDatabaseContext context = contextFactory.makeContext(tenant)) {
                assertEquals("true", EventMonitorManagementHelper.getPropertyValue(context, "er-crawler", "initialized_crawl"));
            }
        }
        // TenantC gets no data set directory from a run without a tenant filter.
        assertFalse(Files.exists(dataSet("TenantC").getRootPath()));
        final String log = Files.readString(workDir.resolve("er-crawler_data/log/er-crawler.log"));
        assertTrue(log.contains("Crawl of data set 'initial-crawl_TenantA' done"), log);
    }

    @Test
    void continueResumesTheDataSetAndRetriesErrors() throws Exception {
        run("-config", configFile.toString(), "-target", "VOID", "-tenant", "TenantA");
        final CrawlDataSet dataSet = dataSet("TenantA");
        // These ids are recorded so the rerun can be checked to add partitions instead of
        // rebuilding the data set.
        final Set<String> firstSuccessPartitions = dataSet.readPartitionIds(EnumSet.of(CrawlDataSet.PartitionType.SUCCESS));
        // What an interrupted run leaves: an INIT partition not crawled yet (one id deleted from the
        // database since) and an ERROR partition of a failed record.
        try (PartitionWriter<String> init = dataSet.openInitPartitionWriter(10)) {
            init.write(PART, "40001.1.1.1#A1000000000000000000000000000001#0");
            init.write(PART, "40001.9.9.9#A1999999999999999999999999999999#0");
        }
        try (PartitionWriter<CrawlError> error = dataSet.openErrorPartitionWriter(10)) {
            error.write(PART, new CrawlError("40001.1.1.2", "java.lang.RuntimeException: failed", "A1000000000000000000000000000002"));
        }

        // With -continue, 40001.1.1.1 from INIT and 40001.1.1.2 from ERROR both succeed. The
        // deleted 40001.9.9.9 lands in a new ERROR partition.
        run("-config", configFile.toString(), "-target", "VOID", "-tenant", "TenantA", "-continue");

        final Set<String> successPartitions = dataSet.readPartitionIds(EnumSet.of(CrawlDataSet.PartitionType.SUCCESS));
        assertTrue(successPartitions.containsAll(firstSuccessPartitions), "the data set was rebuilt");
        successPartitions.removeAll(firstSuccessPartitions);
        final Set<String> retried = new HashSet<>();
        for (final String partitionId : successPartitions) {
            // Values look like "40001.1.1.1#A1000000000000000000000000000001#0", so the part
            // before the first # is the record id.
            dataSet.readSuccessPartition(partitionId).getData().values().forEach(values -> values.forEach(v -> retried.add(v.split("#")[0])));
        }
        assertEquals(Set.of("40001.1.1.1", "40001.1.1.2"), retried);
        final Set<String> errors = dataSet.readPartitionIds(EnumSet.of(CrawlDataSet.PartitionType.ERROR));
        assertEquals(1, errors.size());
        assertEquals("40001.9.9.9", dataSet.readErrorPartition(errors.iterator().next()).getData().get(PART).first().getRecordId());
        assertTrue(dataSet.readPartitionIds(EnumSet.of(CrawlDataSet.PartitionType.INIT)).isEmpty());
    }

    @Test
    void tenantFilterCrawlsOnlyMatchingActiveTenants() throws Exception {
        run("-config", configFile.toString(), "-target", "VOID", "-tenant", "TenantB");
        assertTrue(Files.exists(dataSet("TenantB").getRootPath()));
        assertFalse(Files.exists(dataSet("TenantA").getRootPath()));

        // No active tenant matches TenantC, so the program reports that it has nothing to crawl.
        assertTrue(run("-config", configFile.toString(), "-target", "VOID", "-tenant", "TenantC").contains("Nothing to crawl"));
    }

    @Test
    void incrementalCrawlSendsAndPurgesAppendedTransactions() throws Exception {
        run("-config", configFile.toString(), "-target", "VOID", "-tenant", "TenantA");
        final Path crawlerConfig = workDir.resolve("er-crawler_data/config/CrawlerConfiguration.json");
        // Rewrites the interval in the configuration file the first run wrote, so the incremental
        // run polls every 500 ms.
        Files.writeString(crawlerConfig, Files.readString(crawlerConfig)
                .replaceAll("\"incrementalCrawlIntervalInMilli\" : \\d+", "\"incrementalCrawlIntervalInMilli\" : 500"));
        SampleDatabase.appendTransaction(dbDir.resolve("TenantA.json"), "T1", "2026-01-02T03:04:05Z",
                "{'event': 'modify', 'kind': 'businessobject', 'oid': '40001.1.1.2'}");
        // The appended transaction must show as pending events before the incremental run starts,
        // or the wait below would prove nothing.
        assertTrue(nbPendingEvents() > 0);

        final Process process = start(workDir.resolve("incremental.out"), "-config", configFile.toString(), "-target", "VOID", "-tenant", "TenantA", "-i");
        try {
            final long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
            while (nbPendingEvents() > 0 && System.nanoTime() < deadline) {
                Thread.sleep(200);
            }
            assertEquals(0, nbPendingEvents());
            // The process is still alive after its events are purged, so the incremental crawl
            // does not exit on its own.
            assertTrue(process.isAlive(), "the incremental crawl runs until stopped");
        } finally {
            // Killing the process and waiting for it makes sure it has exited before the temporary
            // directory is cleaned up.
            process.destroyForcibly().waitFor();
        }
        final String log = Files.readString(workDir.resolve("er-crawler_data/log/er-crawler.log"));
        assertTrue(log.contains("Processed transaction"), log);
    }

    private int nbPendingEvents() throws Exception {
        try (TenantDatabaseContext context = contextFactory.makeContext(ERCrawlerConstants.GLOBAL_TENANT)) {
            // Reads TenantA's event monitor state through the global tenant. get() throws if the
            // tenant or its monitor state is missing.
            return TenantStateFactory.make(context, "er-crawler").stream().filter(state -> "TenantA".equals(state.getName()))
                    .findFirst().get().getOptionalEventMonitorState().get().getNbEvents();
        }
    }

    private CrawlDataSet dataSet(final String tenant) {
        // The data set id comes from "initial-crawl" and the tenant, matching the
        // 'initial-crawl_TenantA' name in the log.
        return new CrawlDataSet(workDir.resolve("er-crawler_data/datasets/default"),
                ERCrawlerConstants.Crawler.DataSet.createFullyQualifiedDataSetId("initial-crawl", tenant));
    }

    private static List<String> successValues(final CrawlDataSet dataSet) throws IOException {
        final List<String> values = new ArrayList<>();
        for (final String partitionId : dataSet.readPartitionIds(EnumSet.of(CrawlDataSet.PartitionType.SUCCESS))) {
            // Each value is prefixed with its partition key and "=", so callers can match on key
            // and value together.
            dataSet.readSuccessPartition(partitionId).getData().forEach((key, set) -> set.forEach(v -> values.add(key + "=" + v)));
        }
        return values;
    }

    private Process start(final Path out, final String... args) throws IOException {
        // Uses the same java binary and class path as the running tests, so the program sees the
        // test classes and resources.
        final List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), CrawlerCli.class.getName()));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
    }

    /** Runs the program to its end and returns what it printed; it always exits with 0. */
    private String run(final String... args) throws Exception {
        // The output file is created inside workDir, so it is removed along with the temporary
        // directory.
        final Path out = Files.createTempFile(workDir, "cli", ".out");
        final Process process = start(out, args);
        assertTrue(process.waitFor(120, TimeUnit.SECONDS), "the program did not end");
        assertEquals(0, process.exitValue());
        return Files.readString(out);
    }
}
