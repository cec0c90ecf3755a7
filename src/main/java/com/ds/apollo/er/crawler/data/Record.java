package com.ds.apollo.er.crawler.data;

import com.ds.apollo.er.crawler.util.DateTimeHelper;
import com.google.common.base.Splitter;
import com.matrixone.jdl.bosSelectObjectsDataSt;

import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * <p>
 * A record loaded from a database (business object, connection, path, administration object) or generated from
 * another record: its {@link RecordKind kind} and its attributes, each a select expression (e.g. {@code name},
 * {@code attribute[Title]}, {@code from.id}) with one or several values.
 * </p>
 * <p>
 * The transaction a record was loaded for is kept in its {@value #TRANSACTION_ID_ATTRIBUTE} attribute.
 * </p>
 */
@Immutable
public class Record {

    /**
     * Builds records from select keys and values. Several values of one key are either given as repeated keys or
     * joined with {@code '\u0007'} in one value. With date formatters, the values of {@code modified} and
     * {@code originated} given in the input (database) format are written in the output (index) format.
     */
    @NotThreadSafe
    public static class Builder {

        private static final Splitter MULTI_VALUE_SPLITTER = Splitter.on('\u0007');
        private static final Set<String> DATE_TIME_SELECTABLES = Set.of("modified", "originated");

        @Nullable
        private final DateTimeFormatter inputFormatter;
        @Nullable
        private final DateTimeFormatter outputFormatter;
        @Nonnull
        private final TreeMap<String, List<String>> attributes = new TreeMap<>();

        public Builder() {
            this(null, null);
        }

        public Builder(DateTimeFormatter inputFormatter, DateTimeFormatter outputFormatter) {
            this.inputFormatter = inputFormatter;
            this.outputFormatter = outputFormatter;
        }

        /**
         * Adds the values of parallel lists of select keys and values.
         */
        public Builder withKeyValues(List<String> keys, List<String> values) {
            if (keys.size() != values.size()) {
                throw new IllegalArgumentException("Keys and values differ in size [keys='" + keys.size()
                        + "', values='" + values.size() + "']");
            }
            for (int i = 0; i < keys.size(); i++) {
                withKeyValue(keys.get(i), values.get(i));
            }
            return this;
        }

        /**
         * Adds the select keys and values of one object loaded in a {@link bosSelectObjectsDataSt}: its key and
         * value indexes point into the shared string table {@code strings}.
         */
        public Builder withKeyValues(bosSelectObjectsDataSt.bosSelectObjectData object, String[] strings) {
            for (int i = 0; i < object.keys.length; i++) {
                for (int value : object.values[i]) {
                    withKeyValue(strings[object.keys[i]], strings[value]);
                }
            }
            return this;
        }

        public Record build(RecordKind kind, @Nullable String transactionId) {
            return build(kind, Optional.ofNullable(transactionId));
        }

        public Record build(RecordKind kind, Optional<String> transactionId) {
            final TreeMap<String, List<String>> recordAttributes = new TreeMap<>();
            for (Map.Entry<String, List<String>> entry : this.attributes.entrySet()) {
                recordAttributes.put(entry.getKey(), Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
            }
            transactionId.ifPresent(id -> recordAttributes.put(TRANSACTION_ID_ATTRIBUTE, List.of(id)));
            return new Record(Objects.requireNonNull(kind, "kind"), recordAttributes);
        }

        /**
         * Forgets the keys and values added so far, to build another record.
         */
        public void recycle() {
            this.attributes.clear();
        }

        private void withKeyValue(String key, @Nullable String value) {
            Objects.requireNonNull(key, "key");
            final List<String> values = this.attributes.computeIfAbsent(key, k -> new ArrayList<>());
            if (value == null) {
                return;
            }
            for (String v : MULTI_VALUE_SPLITTER.split(value)) {
                values.add(formatDateTime(key, v));
            }
        }

        private String formatDateTime(String key, String value) {
            if (this.inputFormatter == null || this.outputFormatter == null || value.isEmpty()
                    || !DATE_TIME_SELECTABLES.contains(key)) {
                return value;
            }
            try {
                return DateTimeHelper.formatLocalDateTimeValueToUTC(value, this.inputFormatter, this.outputFormatter);
            } catch (DateTimeParseException e) {
                // not in the input format: already written in the output format (copied from a built record)
                return value;
            }
        }
    }

    /**
     * The attribute holding the id of the transaction a record was loaded for.
     */
    public static final String TRANSACTION_ID_ATTRIBUTE = "_crawl_transaction_id";

    @Nonnull
    private final RecordKind kind;
    @Nonnull
    private final NavigableMap<String, List<String>> attributes;

    /**
     * Copy constructor; the attributes, which cannot change, are shared.
     */
    public Record(Record record) {
        this.kind = record.kind;
        this.attributes = record.attributes;
    }

    private Record(RecordKind kind, TreeMap<String, List<String>> attributes) {
        this.kind = kind;
        this.attributes = Collections.unmodifiableNavigableMap(attributes);
    }

    public RecordKind getKind() {
        return kind;
    }

    /**
     * The value of the {@code id} attribute; for generated records without one (policy states, units), the value
     * of the {@code name} attribute. Null when there is neither.
     */
    public String getId() {
        final String id = getAttributeValue("id");
        return id != null ? id : getAttributeValue("name");
    }

    /**
     * The first value of the attribute, null when the record has no value for it.
     */
    public String getAttributeValue(String name) {
        final List<String> values = this.attributes.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /**
     * The values of the attribute, empty when the record has none.
     */
    public List<String> getAttributeValues(String name) {
        final List<String> values = this.attributes.get(name);
        return values == null ? Collections.emptyList() : values;
    }

    public Set<String> getAttributeNames() {
        return this.attributes.keySet();
    }

    /**
     * The attribute names starting with {@code prefix}, sorted.
     */
    public Set<String> getAttributeNamesMatchingPrefix(String prefix) {
        return this.attributes.subMap(prefix, true, prefix + Character.MAX_VALUE, false).keySet();
    }

    /**
     * The attribute names starting with {@code prefix} that match the whole {@code pattern}, sorted.
     */
    public Set<String> getAttributeNamesMatchingPattern(String prefix, Pattern pattern) {
        return getAttributeNamesMatchingPrefix(prefix).stream().filter(n -> pattern.matcher(n).matches())
                .collect(Collectors.toCollection(TreeSet::new));
    }

    /**
     * The attributes, sorted by name.
     */
    public NavigableMap<String, List<String>> getAttributes() {
        return this.attributes;
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, attributes);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final Record other = (Record) obj;
        return kind == other.kind && attributes.equals(other.attributes);
    }

    @Override
    public String toString() {
        return "Record [kind='" + kind + "', attributes='" + attributes + "']";
    }
}
