package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * The selectable sets of the record kinds that can be loaded.
 */
@Immutable
public class SelectableSets {

    @Nonnull
    private final Map<RecordKind, SelectableSet> selectableSets;

    /**
     * @throws IllegalArgumentException if two sets are of the same kind
     */
    public SelectableSets(SelectableSet... selectableSets) {
        // An EnumMap iterates in enum declaration order, so toString lists sets by kind, not in
        // argument order.
        final Map<RecordKind, SelectableSet> sets = new EnumMap<>(RecordKind.class);
        for (SelectableSet selectableSet : selectableSets) {
            // The duplicate is found only after put has replaced the first set. The map is then
            // dropped with the exception.
            if (sets.put(selectableSet.getRecordKind(), selectableSet) != null) {
                throw new IllegalArgumentException("Several selectable sets of kind '" + selectableSet.getRecordKind() + "'");
            }
        }
        this.selectableSets = Collections.unmodifiableMap(sets);
    }

    /**
     * The selectable set of the kind, null when records of that kind cannot be loaded.
     */
    @Nullable
    public SelectableSet getSelectableSet(RecordKind kind) {
        // Null for every kind not given to the constructor.
        return selectableSets.get(kind);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SelectableSets {");
        for (SelectableSet selectableSet : selectableSets.values()) {
            sb.append(System.lineSeparator()).append('\t').append(selectableSet);
        }
        return sb.append(System.lineSeparator()).append('}').toString();
    }
}
