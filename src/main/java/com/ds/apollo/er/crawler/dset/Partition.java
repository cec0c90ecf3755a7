package com.ds.apollo.er.crawler.dset;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.SortedSet;

import javax.annotation.Nonnull;

/**
 * Content of a partition read in memory: its values grouped by key.
 *
 * @param <V> value type
 */
public class Partition<V> {
    @Nonnull
    private final Map<String, SortedSet<V>> data;

    public Partition(Map<String, SortedSet<V>> data) {
        // Only the map is read-only; the sets it holds are returned as they are and stay
        // modifiable.
        this.data = Collections.unmodifiableMap(Objects.requireNonNull(data, "data"));
    }

    public Map<String, SortedSet<V>> getData() {
        return data;
    }
}
