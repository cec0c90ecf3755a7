/*
 * Stores crawl data sets on disk as partition files and reads them back. Writers get unique
 * partition ids from newPartitionId and use the header, escaping and file-name helpers defined
 * here, so writing and reading share one format. A reader lists the complete partitions with
 * readPartitionIds, then loads one with a typed read method, which checks the header type and
 * decodes each line into a sorted set per key. The only mutable state is the partition counter,
 * which is seeded once from the directory under the instance lock.
 */
package com.ds.apollo.er.crawler.dset;

import com.ds.apollo.er.crawler.util.Strings;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Data set of record identifiers stored on disk, split in typed partitions: records to crawl (INIT), crawled
 * records (SUCCESS) and records whose crawl failed (ERROR).
 * <p>
 * Layout: the directory {@code <stateStorageDir>/<dataSetId>} holds one file {@code <type>-<number>.partition}
 * per partition ({@code <type>-<number>} is the partition id, numbers are unique in the data set). A partition
 * is written as {@code <name>.partition.tmp} and renamed once complete. Its first line is the header
 * {@code <type>\t<nbValues>}, then one line per value: {@code <key>\t<field>...} (one field for String values;
 * record id, physical id (empty if none) and stack trace for {@link CrawlError} values), where backslash, tab,
 * new line and carriage return are escaped as {@code \\ \t \n \r}.
 */
@ThreadSafe
public class CrawlDataSet {
    /**
     * Type of a partition.
     */
    public enum PartitionType {
        INIT("init"), SUCCESS("success"), ERROR("error");

        @Nonnull
        private final String id;

        PartitionType(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /**
         * Scans the three constants in order; an id that is not exactly "init", "success" or
         * "error" throws IllegalArgumentException.
         */
        static PartitionType fromId(String id) {
            for (PartitionType type : values()) {
                if (type.id.equals(id)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown partition type '" + id + "'");
        }
    }

    static final String PARTITION_FILE_SUFFIX = ".partition";
    static final String TMP_FILE_SUFFIX = ".tmp";

    /**
     * Encoders produce the fields written after the key, and decoders receive those fields already
     * unescaped, without the key.
     */
    private static final Function<String, String[]> STRING_ENCODER = value -> new String[] { value };
    private static final Function<String[], String> STRING_DECODER = fields -> fields[0];
    /**
     * A null physical id is stored as an empty field and decoded back to null, so an empty-string
     * physical id also reads back as null.
     */
    private static final Function<CrawlError, String[]> CRAWL_ERROR_ENCODER = error -> new String[] { error.getRecordId(),
            error.getPhysicalId() == null ? "" : error.getPhysicalId(), error.getStackTrace() };
    /**
     * The file stores record id, physical id, stack trace, but the constructor takes record id,
     * stack trace, physical id, hence indexes 0, 2, 1.
     */
    private static final Function<String[], CrawlError> CRAWL_ERROR_DECODER = fields -> new CrawlError(fields[0], fields[2],
            fields[1].isEmpty() ? null : fields[1]);

    @Nonnull
    private final String id;
    @Nonnull
    private final Path rootPath;
    /**
     * Number of the next partition, -1 until the data set directory has been scanned.
     */
    private long nextPartitionNumber = -1;

    /**
     * Only computes the path stateStorageDir/dataSetId; nothing is created on disk here, and the
     * directory first appears when a PartitionWriter is opened.
     */
    public CrawlDataSet(Path stateStorageDir, String dataSetId) {
        this.id = Strings.requireNotNullOrEmpty(dataSetId, "dataSetId");
        this.rootPath = Objects.requireNonNull(stateStorageDir, "stateStorageDir").resolve(dataSetId);
    }

    public String getId() {
        return id;
    }

    public Path getRootPath() {
        return rootPath;
    }

    /**
     * @return ids of the complete partitions of the given types, oldest first (empty if the data set does not exist)
     */
    public Set<String> readPartitionIds(EnumSet<PartitionType> types) throws IOException {
        // Sorting by the numeric suffix gives creation order across types, e.g. error-000002
        // before init-000010; this relies on numbers being unique in the data set.
        Set<String> ids = new TreeSet<>(Comparator.comparingLong(CrawlDataSet::getPartitionNumber));
        if (Files.isDirectory(rootPath)) {
            try (Stream<Path> files = Files.list(rootPath)) {
                // Only names ending exactly in ".partition" are kept, so ".partition.tmp" files
                // still being written are never listed.
                files.map(file -> file.getFileName().toString()).filter(name -> name.endsWith(PARTITION_FILE_SUFFIX))
                        .map(name -> name.substring(0, name.length() - PARTITION_FILE_SUFFIX.length()))
                        .filter(partitionId -> types.contains(getPartitionType(partitionId))).forEach(ids::add);
            }
        }
        return ids;
    }

    public PartitionType getPartitionType(String partitionId) {
        // Takes the text before the last '-', e.g. "error-000012" gives ERROR; an id without '-'
        // is looked up whole.
        int sep = partitionId.lastIndexOf('-');
        return PartitionType.fromId(sep < 0 ? partitionId : partitionId.substring(0, sep));
    }

    /**
     * Reads only the first line, so the count is cheap to get without loading the values.
     */
    public PartitionHeader readPartitionHeader(String partitionId) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(getPartitionFile(partitionId), StandardCharsets.UTF_8)) {
            return readHeader(reader, partitionId);
        }
    }

    public void deletePartition(String partitionId) throws IOException {
        // No error if the partition file is already gone.
        Files.deleteIfExists(getPartitionFile(partitionId));
    }

    public PartitionWriter<String> openInitPartitionWriter(int maxValues) throws IOException {
        return new PartitionWriter<>(this, PartitionType.INIT, maxValues, STRING_ENCODER);
    }

    public PartitionWriter<String> openSuccessPartitionWriter(int maxValues) throws IOException {
        return new PartitionWriter<>(this, PartitionType.SUCCESS, maxValues, STRING_ENCODER);
    }

    public PartitionWriter<CrawlError> openErrorPartitionWriter(int maxValues) throws IOException {
        return new PartitionWriter<>(this, PartitionType.ERROR, maxValues, CRAWL_ERROR_ENCODER);
    }

    public Partition<String> readInitPartition(String partitionId) throws IOException {
        return readPartition(partitionId, PartitionType.INIT, STRING_DECODER);
    }

    public Partition<String> readSuccessPartition(String partitionId) throws IOException {
        return readPartition(partitionId, PartitionType.SUCCESS, STRING_DECODER);
    }

    public Partition<CrawlError> readErrorPartition(String partitionId) throws IOException {
        return readPartition(partitionId, PartitionType.ERROR, CRAWL_ERROR_DECODER);
    }

    @Override
    public String toString() {
        return "CrawlDataSet [id='" + id + "', rootPath='" + rootPath + "']";
    }

    /**
     * @return a new partition id of the given type, unique in this data set (also among partitions being written)
     */
    synchronized String newPartitionId(PartitionType type) throws IOException {
        // Seeded once per instance; the method is synchronized, so concurrent writers never get
        // the same number.
        if (nextPartitionNumber < 0) {
            nextPartitionNumber = 1;
            if (Files.isDirectory(rootPath)) {
                try (Stream<Path> files = Files.list(rootPath)) {
                    // "contains" rather than "endsWith" also matches ".partition.tmp" files, so
                    // partitions still being written count too, e.g. init-000003.partition and
                    // error-000005.partition.tmp give a next number of 6.
                    nextPartitionNumber += files.map(file -> file.getFileName().toString()).filter(name -> name.contains(PARTITION_FILE_SUFFIX))
                            .mapToLong(name -> getPartitionNumber(name.substring(0, name.indexOf(PARTITION_FILE_SUFFIX)))).max().orElse(0L);
                }
            }
        }
        // E.g. SUCCESS with counter 6 gives "success-000006" and moves the counter to 7; numbers
        // past 999999 just get longer.
        return String.format("%s-%06d", type.getId(), nextPartitionNumber++);
    }

    Path getPartitionFile(String partitionId) {
        return rootPath.resolve(partitionId + PARTITION_FILE_SUFFIX);
    }

    /**
     * E.g. INIT with 42 gives "init\t0000000042\n"; the ids are ASCII, so the line has the same
     * byte length for any count up to ten digits.
     */
    static String createHeaderLine(PartitionType type, int nbValues) {
        // fixed width, so that the writer can rewrite it in place once the partition is complete
        return String.format("%s\t%010d\n", type.getId(), nbValues);
    }

    /**
     * Escaping the backslash itself keeps decoding unambiguous: a raw tab becomes backslash + 't',
     * while a literal backslash + 't' becomes two backslashes + 't'.
     */
    static String escape(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '\\': sb.append("\\\\"); break;
            case '\t': sb.append("\\t"); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the same string when it holds no backslash, skipping the copy.
     */
    static String unescape(String value) {
        if (value.indexOf('\\') < 0) {
            return value;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // A backslash followed by anything other than t, n or r yields that character, so a
            // doubled backslash gives one; a lone trailing backslash is kept as is.
            if (c == '\\' && i + 1 < value.length()) {
                c = value.charAt(++i);
                c = c == 't' ? '\t' : c == 'n' ? '\n' : c == 'r' ? '\r' : c;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Parses the text after the last '-', e.g. "init-000012" gives 12; a non-numeric suffix counts
     * as 0.
     */
    private static long getPartitionNumber(String partitionId) {
        try {
            return Long.parseLong(partitionId.substring(partitionId.lastIndexOf('-') + 1));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * An empty file or a first line without a tab gives IOException; an unknown type throws
     * IllegalArgumentException and a non-numeric count throws NumberFormatException.
     */
    private static PartitionHeader readHeader(BufferedReader reader, String partitionId) throws IOException {
        String line = reader.readLine();
        int sep = line == null ? -1 : line.indexOf('\t');
        if (sep < 0) {
            throw new IOException("Invalid header in partition '" + partitionId + "'");
        }
        // Integer.parseInt accepts the zero padding, e.g. "0000000042" gives 42.
        return new PartitionHeader(PartitionType.fromId(line.substring(0, sep)), Integer.parseInt(line.substring(sep + 1)));
    }

    private <V extends Comparable<V>> Partition<V> readPartition(String partitionId, PartitionType type, Function<String[], V> decoder)
            throws IOException {
        // TreeMap keeps the keys sorted, and each key's TreeSet keeps its values sorted and drops
        // duplicates by compareTo, e.g. two errors with the same record and physical id keep the
        // first one read.
        Map<String, SortedSet<V>> data = new TreeMap<>();
        try (BufferedReader reader = Files.newBufferedReader(getPartitionFile(partitionId), StandardCharsets.UTF_8)) {
            PartitionHeader header = readHeader(reader, partitionId);
            if (header.getType() != type) {
                throw new IOException("Partition '" + partitionId + "' is of type '" + header.getType() + "', not '" + type + "'");
            }
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // The -1 limit keeps trailing empty fields, so an error whose stack trace is empty
                // still has three value fields.
                String[] fields = line.split("\t", -1);
                String[] valueFields = new String[fields.length - 1];
                for (int i = 1; i < fields.length; i++) {
                    valueFields[i - 1] = unescape(fields[i]);
                }
                data.computeIfAbsent(unescape(fields[0]), key -> new TreeSet<>()).add(decoder.apply(valueFields));
            }
        }
        return new Partition<>(data);
    }
}
