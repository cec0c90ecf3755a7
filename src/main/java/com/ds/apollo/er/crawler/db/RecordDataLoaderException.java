/*
 * Checked exception that carries, besides the message and root cause, the record kind and the
 * descriptions of the records whose data failed to load.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Failure to load the data of records, naming the kind and the descriptions of the records that failed.
 */
public class RecordDataLoaderException extends Exception {

    /** Serial version UID */
    private static final long serialVersionUID = 1L;

    @Nonnull
    private final RecordKind recordDescriptionsKind;
    @Nonnull
    private final List<RecordDescription> recordDescriptions;

    public RecordDataLoaderException(RecordKind kind, List<RecordDescription> descriptions, String message,
            Throwable rootCause) {
        super(message, rootCause);
        this.recordDescriptionsKind = Objects.requireNonNull(kind, "kind");
        // A null kind or list throws NullPointerException here; the list is wrapped read-only
        // rather than copied, so the getter returns this view and later changes to the caller's
        // list still show through it.
        this.recordDescriptions = Collections.unmodifiableList(Objects.requireNonNull(descriptions, "descriptions"));
    }

    public RecordKind getRecordDescriptionsKind() {
        return recordDescriptionsKind;
    }

    public List<RecordDescription> getRecordDescriptions() {
        return recordDescriptions;
    }
}
