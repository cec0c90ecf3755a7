package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.data.Record;
import com.google.common.base.Splitter;

import java.util.Objects;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * <p>
 * An attribute of an index data model class and how its values are read from a {@link Record record}.
 * </p>
 * <ul>
 * <li>no {@link #getStructure() structure}: the single value of the {@link #getValueSelectable() selectable};</li>
 * <li>{@link Structure#COLLECTION COLLECTION}/{@link Structure#LIST LIST}: the values of the selectable, or, when
 * the selectable holds {@code []} (e.g. {@code state[].name}), the values of every record attribute starting with the
 * {@link #getValueMatchingPrefix() matching prefix} and matching the {@link #getValueMatchingPattern() matching
 * pattern};</li>
 * <li>{@link Structure#MAP MAP}, {@link Structure#MULTIMAP MULTIMAP}, {@link Structure#INVERTED_MAP INVERTED_MAP}:
 * keyed by the {@code mapKey} group of the matching pattern.</li>
 * </ul>
 */
@Immutable
public final class ERCrawlerDataModelAttribute {

    /**
     * Value types of attributes.
     */
    public enum Type {
        /**
         * Value types of attributes.
         */
        STRING, INTEGER, FLOAT, BOOLEAN, DATE, BINARY;

        /**
         * Type of a database attribute data type ({@code attribute[X].type}): {@code integer}, {@code real},
         * {@code boolean}, {@code timestamp}, {@code binary}; anything else (e.g. {@code string}) is
         * {@link #STRING}.
         */
        public static Type fromDataTypeStr(@Nullable String dataType) {
            // A missing data type is treated as a string.
            if (dataType == null) {
                return STRING;
            }
            // Trimmed and lower-cased first, so " Integer " gives INTEGER.
            switch (dataType.trim().toLowerCase()) {
            case "integer":
                return INTEGER;
            case "real":
                return FLOAT;
            case "boolean":
                return BOOLEAN;
            case "timestamp":
                return DATE;
            case "binary":
                return BINARY;
            default:
                return STRING;
            }
        }
    }

    /**
     * Multi-valued attribute structures.
     */
    public enum Structure {
        /**
         * The factory methods shown build only COLLECTION or no structure.
         */
        COLLECTION, LIST, INVERTED_MAP, MAP, MULTIMAP
    }

    /**
     * Builds the prefix put in front of every value of an attribute of a record.
     */
    @FunctionalInterface
    public interface ValuePrefixBuilder {

        /**
         * All factory methods shown pass null, so no attribute built here has a prefix builder.
         */
        String buildValuePrefix(Record record);
    }

    @Nonnull
    private final String name;
    @Nonnull
    private final String valueSelectable;
    @Nonnull
    private final Type type;
    @Nullable
    private final String typeParameter;
    @Nullable
    private final Structure structure;
    @Nullable
    private final String valueMatchingPrefix;
    @Nullable
    private final Pattern valueMatchingPattern;
    /**
     * When null, each value of a collection is kept whole.
     */
    @Nullable
    private final Splitter valueSplitter;
    @Nullable
    private final ValuePrefixBuilder valuePrefixBuilder;

    /**
     * Only name, valueSelectable and type are required; every other part may be null.
     */
    private ERCrawlerDataModelAttribute(String name, String valueSelectable, Type type, String typeParameter,
            Structure structure, String valueMatchingPrefix, Pattern valueMatchingPattern, Splitter valueSplitter,
            ValuePrefixBuilder valuePrefixBuilder) {
        this.name = Objects.requireNonNull(name, "name");
        this.valueSelectable = Objects.requireNonNull(valueSelectable, "valueSelectable");
        this.type = Objects.requireNonNull(type, "type");
        this.typeParameter = typeParameter;
        this.structure = structure;
        this.valueMatchingPrefix = valueMatchingPrefix;
        this.valueMatchingPattern = valueMatchingPattern;
        this.valueSplitter = valueSplitter;
        this.valuePrefixBuilder = valuePrefixBuilder;
    }

    /**
     * A single-valued attribute.
     */
    static ERCrawlerDataModelAttribute single(String name, String valueSelectable, Type type, String typeParameter) {
        // No structure, matching prefix, pattern, splitter or prefix builder.
        return new ERCrawlerDataModelAttribute(name, valueSelectable, type, typeParameter, null, null, null, null, null);
    }

    /**
     * A collection of the values of one selectable, each value split with {@code splitter} when given.
     */
    static ERCrawlerDataModelAttribute collection(String name, String valueSelectable, Splitter splitter) {
        // Always Type.STRING. Values come from the selectable itself, with no prefix matching.
        return new ERCrawlerDataModelAttribute(name, valueSelectable, Type.STRING, null, Structure.COLLECTION, null,
                null, splitter, null);
    }

    /**
     * A collection of the values of every record attribute with the prefix that matches the pattern.
     */
    static ERCrawlerDataModelAttribute collection(String name, String valueSelectable, String valueMatchingPrefix,
            Pattern valueMatchingPattern) {
        // For selectables holding [], e.g. "state[].name" with prefix "state". Prefix and pattern
        // are given together, and the values are strings.
        return new ERCrawlerDataModelAttribute(name, valueSelectable, Type.STRING, null, Structure.COLLECTION,
                valueMatchingPrefix, valueMatchingPattern, null, null);
    }

    public String getName() {
        return name;
    }

    public String getValueSelectable() {
        return valueSelectable;
    }

    public Type getType() {
        return type;
    }

    /**
     * The parameter of the type, e.g. the pattern of {@link Type#DATE DATE} values; may be null.
     */
    public String getTypeParameter() {
        // Null for every type but DATE among the attributes built here.
        return typeParameter;
    }

    /**
     * The structure of a multi-valued attribute, null for a single-valued one.
     */
    public Structure getStructure() {
        return structure;
    }

    public String getValueMatchingPrefix() {
        return valueMatchingPrefix;
    }

    public Pattern getValueMatchingPattern() {
        return valueMatchingPattern;
    }

    public Splitter getValueSplitter() {
        return valueSplitter;
    }

    public ValuePrefixBuilder getValuePrefixBuilder() {
        return valuePrefixBuilder;
    }

    @Override
    public String toString() {
        // Leaves out the type parameter, matching, splitter and prefix builder.
        return "ERCrawlerDataModelAttribute [name='" + name + "', valueSelectable='" + valueSelectable + "', type='"
                + type + "', structure='" + structure + "']";
    }
}
