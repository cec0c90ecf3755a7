/*
 * Immutable pairing of one record kind with the ordered selectables loaded for records of that
 * kind, readable as a list or as a new database StringList.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

import matrix.util.StringList;

/**
 * The database selectables loaded for the records of one kind.
 */
@Immutable
public class SelectableSet {

    @Nonnull
    private final RecordKind recordKind;
    @Nonnull
    private final List<String> selectables;

    public SelectableSet(RecordKind recordKind, String... selectables) {
        this.recordKind = Objects.requireNonNull(recordKind, "recordKind");
        // The varargs array is cloned before wrapping, so later writes to the caller's array do
        // not change this set; the list is read-only, keeps the given order and keeps any
        // duplicates.
        this.selectables = Collections.unmodifiableList(Arrays.asList(selectables.clone()));
    }

    public RecordKind getRecordKind() {
        return recordKind;
    }

    public List<String> getSelectables() {
        return selectables;
    }

    /**
     * A new {@link StringList} of the selectables.
     */
    public StringList getSelectablesAsStringList() {
        return new StringList(selectables);
    }

    @Override
    public String toString() {
        return "SelectableSet [recordKind='" + recordKind + "', selectables='" + String.join(",", selectables) + "']";
    }
}
