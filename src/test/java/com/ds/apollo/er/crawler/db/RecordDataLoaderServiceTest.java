/*
 * Each test copies the sample database into its own temp directory and builds a
 * RecordDataLoaderService over it, closing it afterwards. The helper load calls the five-argument
 * loadRecordsData and blocks on getResult, so a failed promise surfaces as an ExecutionException.
 * The tests cover loading by id across record kinds, partial and total failures with their
 * metrics, the cache used by transaction loads, and the listener of a failing request.
 * firstRequestLoadsNoRecord builds a subclass whose first request returns a successful promise
 * with no records.
 */
package com.ds.apollo.er.crawler.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.SampleDatabase;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loading records of the sample database by id through RecordDataLoaderService, as Crawler sets it up. */
class RecordDataLoaderServiceTest {

    @TempDir
    Path dir;

    private RecordDataLoaderService service;

    @BeforeEach
    void setUp() throws Exception {
        // Working on a copy lets the cache test edit TenantA.json without touching the sample.
        service = new RecordDataLoaderService(SampleDatabase.newContextFactory(dir),
                ERCrawlerConstants.Crawler.DEFAULT_SELECTABLE_SETS, 2, false);
    }

    @AfterEach
    void tearDown() throws Exception {
        // Closing the service after each test stops it before the next one builds a new one.
        service.close();
    }

    private IRecordsPromise.Result load(RecordKind kind, RecordDescription... descriptions) throws Exception {
        return service.loadRecordsData("test", kind, "TenantA", List.of(descriptions), true).getResult();
    }

    @Test
    void loadsBusinessObjectsConnectionsPathsAndAdminRecordsById() throws Exception {
        // values reads records in order, so this expects the loaded records in the order they were
        // requested.
        final List<Record> objects = load(RecordKind.BUSINESS_OBJECT, new RecordDescription("40001.1.1.1", "Part"),
                new RecordDescription("40001.1.1.3", "Document")).getLoadedRecords();
        assertEquals(List.of("Bracket", "Bracket drawing"), values(objects, "attribute[Title]"));
        assertEquals(List.of("2024-01-15T10:30:00Z", "2024-01-12T11:45:00Z"), values(objects, "modified"));

        final Record ebom = load(RecordKind.CONNECTION, new RecordDescription("41001.1.1.1", "EBOM")).getLoadedRecords().get(0);
        // values flattens per record, so one connection gives its quantity, then the from and to
        // ids.
        assertEquals(List.of("4", "40001.1.1.1", "40001.1.1.2"), values(List.of(ebom), "attribute[Quantity]", "from.id", "to.id"));
        final Record path = load(RecordKind.PATH, new RecordDescription("50001.1.1.1", "SemanticRelation")).getLoadedRecords().get(0);
        assertEquals(List.of(RecordKind.PATH, "SemanticRelation"), List.of(path.getKind(), path.getAttributeValue("type")));

        // admin records are loaded by name, with their dependent records (policy states)
        final IRecordsPromise.Result policy = load(RecordKind.POLICY, new RecordDescription("EC Part", "Policy"));
        assertEquals(List.of("P-1"), values(policy.getLoadedRecords(), "id"));
        // Compared as a set since the order of dependent records is not asserted.
        assertEquals(Set.of("In Work", "Released"), Set.copyOf(values(policy.getLoadedDependentRecords(), "name")));
    }

    @Test
    void missingIdIsALoadingFailureCountedInMetrics() throws Exception {
        // among found records, a missing one is a loading failure of a partly successful promise
        final IRecordsPromise.Result mixed = load(RecordKind.BUSINESS_OBJECT, new RecordDescription("40001.1.1.2", "Part"),
                new RecordDescription("40001.9.9.9", "Part"));
        assertEquals(List.of("Screw"), values(mixed.getLoadedRecords(), "attribute[Title]"));
        // The failure carries the descriptions it could not load, so the missing id can be read
        // back.
        final RecordDataLoaderException failure = assertInstanceOf(RecordDataLoaderException.class, mixed.getLoadingFailures().get(0));
        assertEquals("40001.9.9.9", failure.getRecordDescriptions().get(0).getId());
        // alone, it fails the promise
        final ExecutionException e = assertThrows(ExecutionException.class,
                () -> load(RecordKind.CONNECTION, new RecordDescription("41001.9.9.9", "EBOM")));
        assertInstanceOf(RecordDataLoaderException.class, e.getCause());

        final IRecordDataLoaderServiceMetrics metrics = service.getMetrics();
        // Polls every 10 ms for up to 5 seconds until both failures are counted, then expects 2
        // failures in all, one per kind, and 1 loaded record, the Screw.
        final long deadline = System.nanoTime() + 5_000_000_000L;
        while (metrics.getLoadingFailureCount() < 2 && System.nanoTime() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(List.of(2L, 1L, 1L, 1L), List.of(metrics.getLoadingFailureCount(), metrics.getLoadingFailureCount(RecordKind.CONNECTION),
                metrics.getLoadingFailureCount(RecordKind.BUSINESS_OBJECT), metrics.getLoadedCount()));
    }

    @Test
    void transactionLoadsReuseARecordCachedAfterTheTransactionOnly() throws Exception {
        final Instant before = Instant.now();
        final List<String> titles = new ArrayList<>();
        // Trace: i=0 loads "Bracket" with time before; i=1 edits the file but still uses time
        // before, so the cached "Bracket" is reused; i=2 uses a time after the cache entry, so the
        // record is reloaded as "Bracket v2".
        for (int i = 0; i < 3; i++) {
            if (i == 1) {
                final Path file = dir.resolve("TenantA.json");
                // Only the copy on disk changes, which shows whether a load hit the cache or the
                // database.
                Files.writeString(file, Files.readString(file).replace("\"Bracket\"", "\"Bracket v2\""));
            }
            // as TransactionPromise loads the records of a transaction
            final RecordDescription description = new RecordDescription("40001.1.1.1", "Part", "T" + i, i < 2 ? before : Instant.now());
            titles.add(service.loadRecordsData("em", RecordKind.BUSINESS_OBJECT, "TenantA", "T" + i, List.of(description), true, true)
                    .getResult().getLoadedRecords().get(0).getAttributeValue("attribute[Title]"));
        }
        assertEquals(List.of("Bracket", "Bracket", "Bracket v2"), titles);
    }

    @Test
    void requestForADependentKindNotifiesItsListener() throws Exception {
        final CompletableFuture<IRecordsPromise> done = new CompletableFuture<>();
        // The listener completes the future with the promise once it finishes.
        service.loadRecordsData("test", RecordKind.POLICY_STATE, "TenantA", List.of(new RecordDescription("S-1", "Policy State")), true,
                done::complete);
        // policy states are made from their policy, not loaded: the request fails, and its listener is told
        assertInstanceOf(RecordDataLoaderException.class, assertThrows(ExecutionException.class,
                () -> done.get(5, TimeUnit.SECONDS).getResult()).getCause());
        // The refused request counts as exactly one loading failure.
        assertEquals(1L, service.getMetrics().getLoadingFailureCount());
    }

    /**
     * A service on a copy of the sample database made in {@code dir} whose first load request loads no record, as
     * when every record of that request is gone; the ids of that request go to {@code emptied}.
     */
    static RecordDataLoaderService firstRequestLoadsNoRecord(Path dir, List<String> emptied) throws Exception {
        return new RecordDataLoaderService(SampleDatabase.newContextFactory(dir), ERCrawlerConstants.Crawler.DEFAULT_SELECTABLE_SETS, 2, false) {
            @Override
            public IRecordsPromise loadRecordsData(String actorName, RecordKind kind, String tenant, String transactionId,
                    List<RecordDescription> descriptions, boolean loadDependents, boolean useCache,
                    IRecordsPromiseCompletionListener listener) throws InterruptedException {
                // emptied doubles as the flag: once it holds an id, every later request goes to
                // the real loader; a first request with no descriptions leaves it empty, so the
                // next request is still answered empty.
                if (!emptied.isEmpty()) {
                    return super.loadRecordsData(actorName, kind, tenant, transactionId, descriptions, loadDependents, useCache, listener);
                }
                descriptions.forEach(d -> emptied.add(d.getId()));
                // Built with the same arguments and marked successful with no records and no
                // dependents, so the caller sees an empty success, not a failure.
                final RecordsPromise promise = new RecordsPromise(actorName, kind, tenant, transactionId, descriptions, loadDependents,
                        useCache, listener);
                promise.setSuccess(List.of(), List.of());
                return promise;
            }
        };
    }

    private static List<String> values(List<Record> records, String... names) {
        // Each record yields one value per name, in the order of names.
        return records.stream().flatMap(r -> Stream.of(names).map(r::getAttributeValue)).toList();
    }
}
