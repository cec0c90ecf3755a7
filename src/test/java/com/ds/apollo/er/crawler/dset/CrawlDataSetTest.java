/*
 * Drives CrawlDataSet through its writers and readers in a temp directory. The first test writes
 * five values into init partitions of two values each, listening for the notice sent when a
 * partition is complete, then reads every partition back and compares the merged key groups. It
 * goes on with error and success writers, which continue the same partition numbering. The second
 * test shows that a reopened data set resumes numbering, that a partition and then the whole set
 * can be deleted, and that a second delete is tolerated. The third checks that the writer cache
 * hands each thread its own writer and that closing it completes every partition.
 */
package com.ds.apollo.er.crawler.dset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ds.apollo.er.crawler.DataSetHelper;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dset.CrawlDataSet.PartitionType;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/** Writing a crawl data set in rolling partitions, reading it back grouped by key, deleting partitions and the set. */
class CrawlDataSetTest {
    /**
     * Partition keys built from a record description and kind; Part is a business object and EBOM
     * a connection, so values fall under two keys.
     */
    private static final String PART = DataSetHelper.createDataSetPartitionEntryStringKey(new RecordDescription("x", "Part"), RecordKind.BUSINESS_OBJECT);
    private static final String EBOM = DataSetHelper.createDataSetPartitionEntryStringKey(new RecordDescription("x", "EBOM"), RecordKind.CONNECTION);

    @TempDir
    Path dir;

    @Test
    void writesRollingPartitionsNotifiesAndReadsBackGroupedByKey() throws IOException {
        CrawlDataSet ds = new CrawlDataSet(dir, "ds");
        List<String> events = new ArrayList<>();
        Map<String, SortedSet<String>> expected = new TreeMap<>();
        // A limit of 2 values per partition: five writes give partitions of 2, 2 and 1.
        try (PartitionWriter<String> writer = ds.openInitPartitionWriter(2)) {
            // The listener receives the set name, partition id, type, file, value count and byte
            // size; the size must already equal the file's length on disk when notified.
            writer.registerEventListener((set, partition, type, file, n, size) -> {
                assertEquals(size, file.toFile().length());
                events.add(set + "/" + partition + "/" + type + "/" + n);
            });
            for (int i = 1; i <= 5; i++) {
                // Even i go to EBOM and odd i to PART, so values 1, 3 and 5 share one key and 2
                // and 4 the other.
                String key = i % 2 == 0 ? EBOM : PART;
                // The third argument is true only for i == 3; expected keeps values per key in
                // sorted sets, so order within a key is not asserted.
                String value = DataSetHelper.createDataSetPartitionEntryValueForBOOC("4000" + i + ".1.1.1", "P" + i, i == 3);
                writer.write(key, value);
                expected.computeIfAbsent(key, k -> new TreeSet<>()).add(value);
            }
            // the 5th value sits in an incomplete partition, neither visible nor notified yet
            assertEquals(2, events.size());
            // Only the two complete partitions are listed while the writer is still open.
            assertEquals(2, ds.readPartitionIds(EnumSet.of(PartitionType.INIT)).size());
        }
        // Closing the writer completes the third partition with its single value; ids carry the
        // type and a six-digit zero-padded number.
        assertEquals(List.of("ds/init-000001/init/2", "ds/init-000002/init/2", "ds/init-000003/init/1"), events);
        List<String> ids = new ArrayList<>(ds.readPartitionIds(EnumSet.of(PartitionType.INIT)));
        Map<String, SortedSet<String>> read = new TreeMap<>();
        List<String> headers = new ArrayList<>();
        for (String id : ids) {
            // Each header's type and value count must match what was written: 2, 2 and 1.
            headers.add(ds.readPartitionHeader(id).getType() + "/" + ds.readPartitionHeader(id).getNbDataValues());
            // Merges each partition's key map into one map, because a key's values are spread over
            // several partitions.
            ds.readInitPartition(id).getData().forEach((k, v) -> read.computeIfAbsent(k, x -> new TreeSet<>()).addAll(v));
        }
        assertEquals(List.of("INIT/2", "INIT/2", "INIT/1"), headers);
        assertEquals(expected, read);

        // errors (real stack traces hold tabs and new lines) and successes share the numbering of the data set
        Exception failure = new IllegalStateException("load failed\tbadly\\");
        CrawlError error = new CrawlError("40001.1.1.1", Throwables.getStackTraceAsString(failure), "P1");
        CrawlError adminError = new CrawlError("Part", "", null);
        // Both writers are open at once with a limit of 10, so each leaves one partition on close.
        try (PartitionWriter<CrawlError> writer = ds.openErrorPartitionWriter(10);
                PartitionWriter<String> success = ds.openSuccessPartitionWriter(10)) {
            // The same error written twice under one key reads back as a single set entry, while
            // the header still counts 3 values.
            writer.write(PART, error);
            writer.write(PART, error);
            writer.write("ER#Type", adminError);
            success.write(EBOM, "40002.1.1.1#P2#0");
        }
        String errorId = ds.readPartitionIds(EnumSet.of(PartitionType.ERROR)).iterator().next();
        // Numbering continues after init-000003 regardless of type, so the error partition gets 4.
        assertEquals("error-000004", errorId);
        assertEquals(3, ds.readPartitionHeader(errorId).getNbDataValues());
        Map<String, SortedSet<CrawlError>> errors = ds.readErrorPartition(errorId).getData();
        assertEquals(Map.of(PART, new TreeSet<>(List.of(error)), "ER#Type", new TreeSet<>(List.of(adminError))), errors);
        // Checks that the trace with its tab, backslash and new lines comes back unchanged.
        assertEquals(error.getStackTrace(), errors.get(PART).first().getStackTrace());
        // adminError was built with a null third argument, which reads back as a null physical id.
        assertNull(errors.get("ER#Type").first().getPhysicalId());
        String successId = ds.readPartitionIds(EnumSet.of(PartitionType.SUCCESS)).iterator().next();
        assertEquals(Map.of(EBOM, new TreeSet<>(List.of("40002.1.1.1#P2#0"))), ds.readSuccessPartition(successId).getData());
        // Reading an error partition as an init partition is expected to throw IOException.
        assertThrows(IOException.class, () -> ds.readInitPartition(errorId));
    }

    @Test
    void reopenedDataSetKeepsNumberingAndDeletesPartitionsThenItself() throws IOException {
        CrawlDataSet ds = new CrawlDataSet(dir, "ds");
        // A limit of 1: each write completes its own partition.
        try (PartitionWriter<String> writer = ds.openInitPartitionWriter(1)) {
            writer.write(PART, "a#pa#0");
            writer.write(PART, "b#pb#0");
        }
        // Closing with nothing written uses no number: the error partition below is 3, not 4.
        try (PartitionWriter<String> empty = ds.openSuccessPartitionWriter(1)) {
            // a writer closed without values leaves no partition
        }
        // a crawl resumed later opens the data set again: new partitions must not overwrite the remaining ones
        CrawlDataSet reopened = new CrawlDataSet(dir, "ds");
        try (PartitionWriter<CrawlError> writer = reopened.openErrorPartitionWriter(1)) {
            writer.write(PART, new CrawlError("c", "trace", "pc"));
        }
        assertEquals(List.of("init-000001", "init-000002", "error-000003"), new ArrayList<>(reopened.readPartitionIds(EnumSet.allOf(PartitionType.class))));

        // Deletes only the first init partition; the second keeps its value "b#pb#0".
        reopened.deletePartition("init-000001");
        assertEquals(List.of("init-000002"), new ArrayList<>(reopened.readPartitionIds(EnumSet.of(PartitionType.INIT))));
        assertEquals(Map.of(PART, new TreeSet<>(List.of("b#pb#0"))), reopened.readInitPartition("init-000002").getData());

        // Removes the set's root directory; listing afterwards returns empty rather than failing,
        // and the second delete on the missing set is expected not to throw.
        CrawlDataSets.delete(LoggerFactory.getLogger(CrawlDataSetTest.class), reopened);
        assertFalse(Files.exists(reopened.getRootPath()));
        assertTrue(reopened.readPartitionIds(EnumSet.allOf(PartitionType.class)).isEmpty());
        CrawlDataSets.delete(LoggerFactory.getLogger(CrawlDataSetTest.class), reopened);
    }

    @Test
    void writerCacheGivesEachThreadItsOwnWriterAndClosesAll() throws Exception {
        CrawlDataSet ds = new CrawlDataSet(dir, "ds");
        // IOException is wrapped as unchecked because this lambda may not throw checked
        // exceptions.
        PartitionWriterTLCache<String> cache = new PartitionWriterTLCache<>(() -> {
            try {
                return ds.openInitPartitionWriter(10);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        PartitionWriter<String> mine = cache.get();
        // The same thread gets the same writer on repeated calls.
        assertSame(mine, cache.get());
        mine.write(PART, "a#pa#0");
        // The FutureTask calls get on a new thread, and other.get() waits for it, so the writer
        // returned is the one bound to that thread.
        FutureTask<PartitionWriter<String>> other = new FutureTask<>(cache::get);
        new Thread(other).start();
        assertNotSame(mine, other.get());
        other.get().write(PART, "b#pb#0");
        // With a limit of 10, neither one-value writer has completed a partition yet.
        assertTrue(ds.readPartitionIds(EnumSet.of(PartitionType.INIT)).isEmpty());
        cache.close();
        // Closing the cache closes the writers of both threads, each leaving one partition.
        assertEquals(2, ds.readPartitionIds(EnumSet.of(PartitionType.INIT)).size());
    }
}
