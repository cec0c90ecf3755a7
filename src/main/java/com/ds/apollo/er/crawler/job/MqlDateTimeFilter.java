/*
 * Holds one date-time condition (an MQL selectable, a comparison operator and a positive
 * epoch-millisecond instant) and renders it as an MQL where-clause fragment. asMqlWhereClause
 * picks the generic database date format for selectables ending in ".generic" and the plain
 * database format otherwise. It then formats the instant with that format's pattern and time zone.
 * For example, selectable "modified" with GREATER_THAN yields modified > 'date', the date written
 * in the database format.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.util.Strings;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A date-time filter that can be converted into a MQL where clause
 * through {@link #asMqlWhereClause(SimpleDateFormat, SimpleDateFormat)}.
 */
public class MqlDateTimeFilter {
    /**
     * A date-time comparison operator.
     */
    public enum ComparisonOperator {
        /**
         * Each constant carries the operator text that is written verbatim between the selectable
         * and the quoted date.
         */
        EQUAL("=="),
        NOT_EQUAL("!="),
        GREATER_THAN_OR_EQUAL(">="),
        GREATER_THAN(">"),
        LESS_THAN("<"),
        LESS_THAN_OR_EQUAL("<=");

        @Nonnull
        private String op;

        private ComparisonOperator(String op) {
            this.op = Strings.requireNotNullOrEmpty(op, "");
        }

        public String asMqlOperator() {
            return this.op;
        }
    }

    /**
     * A date-time selectable in MQL language.
     */
    @Nonnull
    private final String dateTimeSelectable;
    /**
     * The date-time value with which the filter is applied.
     */
    private final long timeInEpochMilli;
    /**
     * The {@link ComparisonOperator} used to apply the filter on a
     * date-time value.
     */
    private final ComparisonOperator comparisonOperator;

    public MqlDateTimeFilter(@Nonnull final String dateTimeSelectable,
                             final long timeInEpochMilli,
                             @Nonnull final MqlDateTimeFilter.ComparisonOperator comparisonOperator) {
        // Zero and negative values are rejected, so neither the epoch itself nor any earlier
        // instant can be filtered on.
        if (timeInEpochMilli <= 0L) {
            throw new IllegalArgumentException("timeInEpochMilli MUST BE greater than 0");
        }
        this.dateTimeSelectable = Strings.requireNotNullOrEmpty(dateTimeSelectable, "dateTimeSelectable");
        this.timeInEpochMilli = timeInEpochMilli;
        this.comparisonOperator = Objects.requireNonNull(comparisonOperator, "comparisonOperator");
    }

    @Nonnull
    public String getDateTimeSelectable() {
        return this.dateTimeSelectable;
    }

    public long getTimeInEpochMilli() {
        return this.timeInEpochMilli;
    }

    @Nonnull
    public ComparisonOperator getComparisonOperator() {
        return this.comparisonOperator;
    }

    @Nonnull
    public String asMqlWhereClause(@Nonnull final SimpleDateFormat databaseDateFormat,
            @Nonnull final SimpleDateFormat genericDatabaseDateFormat) {
        final StringBuilder sb = new StringBuilder();
        // The operator is set off by single spaces and the date is wrapped in single quotes; a
        // selectable such as "x.generic" takes the generic format.
        sb.append(this.dateTimeSelectable)
                .append(" ").append(this.comparisonOperator.asMqlOperator()).append(" ")
                .append("'").append(transformInstantToMqlDateTime(Instant.ofEpochMilli(this.timeInEpochMilli),
                        this.dateTimeSelectable.endsWith(".generic") ? genericDatabaseDateFormat : databaseDateFormat))
                .append("'");
        return sb.toString();
    }

    /**
     * Only the pattern and time zone of the given SimpleDateFormat are read, and a new
     * DateTimeFormatter does the formatting, so the passed format object itself never formats
     * anything. The instant is shifted into that zone first, so the text shows the database zone's
     * local time.
     */
    private static final String transformInstantToMqlDateTime(@Nonnull final Instant instant,
            final SimpleDateFormat databaseDateFormat) {
        return DateTimeFormatter.ofPattern(databaseDateFormat.toPattern())
                .withZone(databaseDateFormat.getTimeZone().toZoneId())
                .format(instant.atZone(databaseDateFormat.getTimeZone().toZoneId()));
    }
}
