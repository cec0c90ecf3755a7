package com.ds.apollo.er.crawler.dset;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Writes key/value entries into partitions of a {@link CrawlDataSet}: a partition file is opened at the first
 * write, completed (and listeners notified) once it holds the maximum number of values, the next write opening
 * a new one. {@link #close()} completes the partition being written; no empty partition is written.
 *
 * @param <V> value type
 */
@ThreadSafe
public class PartitionWriter<V> implements Closeable {
    @Nonnull
    private final CopyOnWriteArraySet<IPartitionWriterEventListener> eventListeners = new CopyOnWriteArraySet<>();
    @Nonnull
    private final CrawlDataSet dataSet;
    @Nonnull
    private final CrawlDataSet.PartitionType type;
    private final int maxValues;
    @Nonnull
    private final Function<? super V, String[]> valueEncoder;

    @Nullable
    private String partitionId;
    @Nullable
    private Path tmpFile;
    @Nullable
    private BufferedWriter writer;
    private int nbValues;

    PartitionWriter(CrawlDataSet dataSet, CrawlDataSet.PartitionType type, int maxValues, Function<? super V, String[]> valueEncoder)
            throws IOException {
        this.dataSet = Objects.requireNonNull(dataSet, "dataSet");
        this.type = Objects.requireNonNull(type, "type");
        if (maxValues <= 0) {
            throw new IllegalArgumentException("maxValues must be positive: " + maxValues);
        }
        this.maxValues = maxValues;
        this.valueEncoder = Objects.requireNonNull(valueEncoder, "valueEncoder");
        // the data set directory exists as soon as a writer is opened on it
        Files.createDirectories(dataSet.getRootPath());
    }

    public boolean registerEventListener(IPartitionWriterEventListener listener) {
        return eventListeners.add(Objects.requireNonNull(listener, "listener"));
    }

    public boolean unregisterEventListener(IPartitionWriterEventListener listener) {
        return eventListeners.remove(listener);
    }

    public synchronized void write(String key, V value) throws IOException {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(value, "value");
        if (writer == null) {
            // The id and the file are taken only at the first value, so closing an unused writer
            // leaves no empty partition.
            partitionId = dataSet.newPartitionId(type);
            tmpFile = dataSet.getRootPath().resolve(partitionId + CrawlDataSet.PARTITION_FILE_SUFFIX + CrawlDataSet.TMP_FILE_SUFFIX);
            writer = Files.newBufferedWriter(tmpFile, StandardCharsets.UTF_8);
            // Placeholder count 0, with the same width as the final header that completePartition
            // writes over it.
            writer.write(CrawlDataSet.createHeaderLine(type, 0));
            nbValues = 0;
        }
        writer.write(CrawlDataSet.escape(key));
        for (String field : valueEncoder.apply(value)) {
            writer.write('\t');
            writer.write(CrawlDataSet.escape(field));
        }
        writer.write('\n');
        // A partition never holds more than maxValues. E.g. maxValues 3 and 7 writes give
        // partitions of 3, 3, then 1 on close.
        if (++nbValues >= maxValues) {
            completePartition();
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (writer != null) {
            completePartition();
        }
    }

    /**
     * Writes the final header, makes the partition visible under its final name and notifies the listeners.
     */
    private void completePartition() throws IOException {
        // Cleared before anything can throw, so after a failure here the next write starts a new
        // partition and the ".tmp" file stays behind.
        BufferedWriter completedWriter = writer;
        writer = null;
        completedWriter.close();
        try (FileChannel channel = FileChannel.open(tmpFile, StandardOpenOption.WRITE)) {
            // Overwrites only the header bytes at offset 0. The new header has the same length, so
            // the value lines after it are untouched.
            channel.write(ByteBuffer.wrap(CrawlDataSet.createHeaderLine(type, nbValues).getBytes(StandardCharsets.UTF_8)), 0L);
        }
        Path file = dataSet.getPartitionFile(partitionId);
        // ATOMIC_MOVE means readers listing ".partition" files never see a half-written one. It
        // throws if the file system cannot move atomically.
        Files.move(tmpFile, file, StandardCopyOption.ATOMIC_MOVE);
        long fileSize = Files.size(file);
        // Listeners run on the writing thread under this writer's lock. A listener exception
        // leaves write or close after the file is already in place.
        for (IPartitionWriterEventListener listener : eventListeners) {
            listener.onNewPartitionWritten(dataSet.getId(), partitionId, type.getId(), file, nbValues, fileSize);
        }
    }
}
