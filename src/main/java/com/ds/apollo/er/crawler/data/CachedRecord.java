package com.ds.apollo.er.crawler.data;

import java.time.Instant;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * A record kept in the records cache, with the instant it was cached (loaded).
 */
@Immutable
public class CachedRecord {

    @Nonnull
    private final Record record;
    @Nonnull
    private final Instant cachedInstant;

    public CachedRecord(Record record) {
        this.record = Objects.requireNonNull(record, "record");
        // The instant is taken when this wrapper is constructed, not from the record.
        this.cachedInstant = Instant.now();
    }

    public Record getRecord() {
        return record;
    }

    public Instant getCachedInstant() {
        return cachedInstant;
    }
}
