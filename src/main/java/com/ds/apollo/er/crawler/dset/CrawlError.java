/*
 * Holds one failed record: its record id, stack trace and optional physical id. Comparison,
 * equality and hash all use record id then physical id and ignore the stack trace, so a TreeSet
 * keeps one error per record and physical id pair.
 */
package com.ds.apollo.er.crawler.dset;

import java.util.Comparator;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * ERROR partition value: a record whose crawl failed. Errors are identified (and ordered) by record id then
 * physical id, so a record failing several times is kept once in a partition.
 */
public class CrawlError implements Comparable<CrawlError> {
    /**
     * nullsFirst puts a missing physical id before any present one, e.g. ("r1", null) sorts before
     * ("r1", "p1").
     */
    private static final Comparator<CrawlError> COMPARATOR = Comparator.comparing(CrawlError::getRecordId)
            .thenComparing(CrawlError::getPhysicalId, Comparator.nullsFirst(Comparator.naturalOrder()));

    @Nonnull
    private final String recordId;
    @Nonnull
    private final String stackTrace;
    @Nullable
    private final String physicalId;

    /**
     * Record id and stack trace are required; physical id may be null.
     */
    public CrawlError(String recordId, String stackTrace, @Nullable String physicalId) {
        this.recordId = Objects.requireNonNull(recordId, "recordId");
        this.stackTrace = Objects.requireNonNull(stackTrace, "stackTrace");
        this.physicalId = physicalId;
    }

    public String getRecordId() {
        return recordId;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    @Nullable
    public String getPhysicalId() {
        return physicalId;
    }

    @Override
    public int compareTo(CrawlError other) {
        return COMPARATOR.compare(this, other);
    }

    @Override
    public boolean equals(Object obj) {
        // Returns false for null or other types; hashCode uses the same two fields, which keeps it
        // consistent with equals.
        return obj instanceof CrawlError && compareTo((CrawlError) obj) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(recordId, physicalId);
    }

    @Override
    public String toString() {
        return "CrawlError [recordId='" + recordId + "', physicalId='" + physicalId + "']";
    }
}
