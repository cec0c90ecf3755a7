/*
 * Keeps at most one object per tenant in a concurrent map, keyed by the tenant string that the
 * object itself reports, so a later put for the same tenant replaces the earlier one. Lookups,
 * removals and atomic recomputation reject a null or empty tenant before they touch the map. asMap
 * copies the entries that match a filter into a new map, so callers get a snapshot rather than a
 * live view.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.dm.ITenantAware;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class TenantAwareObjectCache<ObjectType extends ITenantAware> {

    @Nonnull
    private final ConcurrentMap<String, ObjectType> cache = new ConcurrentHashMap<>();

    public ObjectType get(final String tenant) {
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        return cache.get(tenant);
    }

    public boolean invalidate(final String tenant) {
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        return cache.remove(tenant) != null;
    }

    public void put(final ObjectType value) {
        Objects.requireNonNull(value, "value");
        // The key is taken from the value, so a value whose getTenant returns null fails here,
        // because ConcurrentHashMap rejects null keys.
        cache.put(value.getTenant(), value);
    }

    public ObjectType compute(
        final String tenant,
        final BiFunction<? super String, ? super ObjectType, ? extends ObjectType> function
    ) {
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        // ConcurrentHashMap runs the function atomically for this key; a null result removes the
        // entry, and an exception thrown by the function leaves the mapping unchanged.
        return cache.compute(tenant, function);
    }

    public Map<String, ObjectType> asMap() {
        return asMap(aware -> true);
    }

    public Map<String, ObjectType> asMap(final Predicate<ObjectType> filterPredicate) {
        Objects.requireNonNull(filterPredicate, "filterPredicate");
        // The map holds no null values, so Collectors.toMap never sees one, and no duplicate keys
        // can reach it.
        return cache.entrySet()
                    .stream()
                    .filter(entry -> filterPredicate.test(entry.getValue()))
                    .collect(Collectors.toMap(entry -> entry.getKey(), entry -> entry.getValue()));
    }

}
