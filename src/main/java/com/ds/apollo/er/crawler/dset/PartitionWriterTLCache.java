package com.ds.apollo.er.crawler.dset;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Gives each thread its own {@link PartitionWriter}, opened at the thread's first {@link #get()};
 * {@link #close()} closes all of them.
 *
 * @param <V> value type
 */
@ThreadSafe
public class PartitionWriterTLCache<V> implements Closeable {
    @Nonnull
    private final Supplier<PartitionWriter<V>> writerFactory;
    @Nonnull
    private final Map<Thread, PartitionWriter<V>> writers = new ConcurrentHashMap<>();

    public PartitionWriterTLCache(Supplier<PartitionWriter<V>> writerFactory) {
        this.writerFactory = Objects.requireNonNull(writerFactory, "writerFactory");
    }

    public PartitionWriter<V> get() {
        // computeIfAbsent calls the factory at most once per thread. A Supplier cannot throw
        // IOException, so an open failure must reach here unchecked.
        return writers.computeIfAbsent(Thread.currentThread(), thread -> writerFactory.get());
    }

    /**
     * Closes every writer (the first failure is thrown once all have been tried).
     */
    @Override
    public void close() throws IOException {
        IOException failure = null;
        for (PartitionWriter<V> writer : writers.values()) {
            try {
                writer.close();
            } catch (IOException e) {
                if (failure == null) {
                    failure = e;
                } else {
                    failure.addSuppressed(e);
                }
            }
        }
        // Cleared even after a failure, so a second close does nothing and a later get opens fresh
        // writers.
        writers.clear();
        if (failure != null) {
            throw failure;
        }
    }
}
