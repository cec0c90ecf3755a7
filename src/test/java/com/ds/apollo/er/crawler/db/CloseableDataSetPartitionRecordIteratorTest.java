package com.ds.apollo.er.crawler.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ds.apollo.er.crawler.DataSetHelper;
import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.SampleDatabase;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dset.CrawlDataSet;
import com.ds.apollo.er.crawler.dset.CrawlError;
import com.ds.apollo.er.crawler.dset.PartitionWriter;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Crawling records from INIT and ERROR partitions of a data set, as InitialCrawlStrategy builds the iterator. */
class CloseableDataSetPartitionRecordIteratorTest {
    private static final Logger LOGGER = LoggerFactory.getLogger(CloseableDataSetPartitionRecordIteratorTest.class);
    /**
     * The two keys differ in kind, business object versus connection, which the iterator uses to
     * pick the record kind.
     */
    private static final String PART = DataSetHelper.createDataSetPartitionEntryStringKey(new RecordDescription("x", "Part"), RecordKind.BUSINESS_OBJECT);
    private static final String EBOM = DataSetHelper.createDataSetPartitionEntryStringKey(new RecordDescription("x", "EBOM"), RecordKind.CONNECTION);
    private static final String P1 = "A1000000000000000000000000000001";
    private static final String P2 = "A1000000000000000000000000000002";
    private static final String C1 = "A2000000000000000000000000000001";

    @TempDir
    Path dir;
    private RecordDataLoaderService loader;
    private CrawlDataSet dataSet;
    /**
     * Thread-safe lists are used because the loader runs two threads and listener calls may come
     * from them.
     */
    private final List<RecordDescription> processed = new CopyOnWriteArrayList<>();
    private final List<String> failed = new CopyOnWriteArrayList<>();

    @BeforeEach
    void setUp() throws Exception {
        // The loader reads a copy under "db", so writes never reach the sample.
        loader = new RecordDataLoaderService(SampleDatabase.newContextFactory(dir.resolve("db")), ERCrawlerConstants.Crawler.DEFAULT_SELECTABLE_SETS, 2, false);
        dataSet = new CrawlDataSet(dir, "initial-crawl-TenantA");
    }

    @AfterEach
    void tearDown() throws Exception {
        loader.close();
    }

    /** Writes two business objects and a connection to an INIT partition, and returns its id. */
    private String writeInitPartition() throws Exception {
        // The writer must be closed before the partition ids are read, so the partition is
        // complete.
        try (PartitionWriter<String> writer = dataSet.openInitPartitionWriter(100)) {
            writer.write(PART, DataSetHelper.createDataSetPartitionEntryValueForBOOC("40001.1.1.1", P1, false));
            // The true flag here must come back as the fourth field of its RecordDescription.
            writer.write(PART, DataSetHelper.createDataSetPartitionEntryValueForBOOC("40001.1.1.2", P2, true));
            writer.write(EBOM, DataSetHelper.createDataSetPartitionEntryValueForBOOC("41001.1.1.1", C1, false));
        }
        // Only one INIT partition is written, so the first id is that partition.
        return dataSet.readPartitionIds(EnumSet.of(CrawlDataSet.PartitionType.INIT)).iterator().next();
    }

    @Test
    void readsInitPartitionIntoRecords() throws Exception {
        List<String> ids = crawl(new CloseableDataSetPartitionRecordIterator<>(LOGGER, "job", "TenantA", dataSet.readInitPartition(writeInitPartition()),
                new RecordPartitionValueToIdentifierTransformer(), loader, 128));

        // crawl() sorts the ids, so the order in which batches load does not matter.
        assertEquals(List.of("40001.1.1.1", "40001.1.1.2", "41001.1.1.1"), ids);
        assertEquals(Set.of(new RecordDescription("40001.1.1.1", "Part", P1, false),
                new RecordDescription("40001.1.1.2", "Part", P2, true),
                new RecordDescription("41001.1.1.1", "EBOM", C1, false)), Set.copyOf(processed));
        assertEquals(List.of(), failed);
    }

    @Test
    void goesOnPastABatchThatLoadsNoRecord() throws Exception {
        // The setUp loader is closed here because tearDown closes only the loader held at the end.
        loader.close();
        final List<String> emptied = new ArrayList<>();
        // "emptied" receives the ids of the first request, which loads nothing.
        loader = RecordDataLoaderServiceTest.firstRequestLoadsNoRecord(dir.resolve("db2"), emptied);
        List<String> ids = crawl(new CloseableDataSetPartitionRecordIterator<>(LOGGER, "job", "TenantA", dataSet.readInitPartition(writeInitPartition()),
                new RecordPartitionValueToIdentifierTransformer(), loader, 128));

        final List<String> expected = new ArrayList<>(List.of("40001.1.1.1", "40001.1.1.2", "41001.1.1.1"));
        expected.removeAll(emptied);
        // Guards against every record having been emptied, where an empty ids list would pass
        // trivially.
        assertFalse(expected.isEmpty());
        assertEquals(expected, ids);
    }

    @Test
    void readsErrorPartitionAndReportsRecordsStillFailing() throws Exception {
        try (PartitionWriter<CrawlError> writer = dataSet.openErrorPartitionWriter(100)) {
            writer.write(PART, new CrawlError("40001.1.1.2", "trace\n\tat x", P2));
            // This id loads no record and must be reported through the failure listener, not
            // returned.
            writer.write(PART, new CrawlError("40001.9.9.9", "trace", "A1000000000000000000000000000009"));
            // a key the iterator cannot map to a record kind is skipped, not fatal
            writer.write("NoSuchPackage", new CrawlError("40001.1.1.1", "trace", null));
        }
        String partitionId = dataSet.readPartitionIds(EnumSet.of(CrawlDataSet.PartitionType.ERROR)).iterator().next();
        List<String> ids = crawl(new CloseableDataSetPartitionRecordIterator<>(LOGGER, "job", "TenantA", dataSet.readErrorPartition(partitionId),
                new CrawlErrorPartitionValueToIdentifierTransformer(), loader, 128));

        assertEquals(List.of("40001.1.1.2"), ids);
        // a crawl error keeps no ownership flag: its vectors are rebuilt
        assertEquals(Set.of(new RecordDescription("40001.1.1.2", "Part", P2, true),
                new RecordDescription("40001.9.9.9", "Part", "A1000000000000000000000000000009", true)), Set.copyOf(processed));
        // Failures are recorded as tenant/kind/id; the unmappable key adds no entry.
        assertEquals(List.of("TenantA/BUSINESS_OBJECT/40001.9.9.9"), failed);
    }

    private List<String> crawl(CloseableDataSetPartitionRecordIterator<?> iterator) throws Exception {
        List<String> ids = new ArrayList<>();
        // The iterator is closed even when an assertion inside fails.
        try (iterator) {
            // The listener is registered before forEachRemaining drives the loading, so every
            // batch it processes is recorded.
            iterator.registerEventListener(new IDataSetPartitionRecordIteratorEventListener() {
                @Override
                public void onPartitionRecordsProcessed(List<RecordDescription> descriptions) {
                    processed.addAll(descriptions);
                }

                @Override
                public void onRecordDataLoaded(String tenant, List<Record> records) {
                }

                @Override
                public void onDependentRecordsLoaded(String tenant, List<Record> records) {
                }

                @Override
                public void onRecordDataLoadingFailure(String tenant, RecordKind kind, List<RecordDescription> descriptions, Throwable failure) {
                    // Both failure overloads record the same tenant/kind/id form, so the test does
                    // not depend on which one the iterator calls.
                    descriptions.forEach(d -> failed.add(tenant + "/" + kind + "/" + d.getId()));
                }

                @Override
                public void onRecordDataLoadingFailure(String tenant, RecordKind kind, RecordDescription description, Throwable failure) {
                    failed.add(tenant + "/" + kind + "/" + description.getId());
                }
            });
            iterator.forEachRemaining(record -> ids.add(record.getId()));
            assertFalse(iterator.hasNext());
        }
        // Sorted because batches may finish in any order across loader threads.
        ids.sort(null);
        return ids;
    }
}
