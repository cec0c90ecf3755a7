package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.data.RecordKind;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TimeZone;

import javax.annotation.Nonnull;

/**
 * A collection of filters to be used to filter data when an {@link ICrawlJob} runs.
 *
 */
public class CrawlFilters {

	@Nonnull
	private final EnumSet<RecordKind> recordKinds;
	@Nonnull
	private final Map<RecordKind, String> mqlWhereClauses;
	@Nonnull
	private final Map<RecordKind, List<MqlDateTimeFilter>> mqlDateTimeFilters;

	public static class Builder {

		private final EnumSet<RecordKind> recordKinds = EnumSet.noneOf(RecordKind.class);
		private final Map<RecordKind, String> mqlWhereClauses = new HashMap<>();
		private final Map<RecordKind, List<MqlDateTimeFilter>> mqlDateTimeFilters = new HashMap<>();

		/**
		 * Builds the {@link CrawlFilters}.
		 * 
		 * @return The built {@link CrawlFilters}.
		 */
		public CrawlFilters build() {
			return new CrawlFilters(this.recordKinds, this.mqlWhereClauses, this.mqlDateTimeFilters);
		}

		/**
		 * Adds a {@link MqlDateTimeFilter} filter to this {@link CrawlFilters}.
		 *
		 * @param recordKind
		 *            The {@link RecordKind} to apply the filter to.
		 * @param mqlDateTimeFilter
		 *            The filter to apply. Must not be <code>null</code>.
		 * @return This instance for fluid programming.
		 * @see RecordKind#isQueryable()
		 */
		public Builder withMqlDateTimeFilter(final RecordKind recordKind, final MqlDateTimeFilter mqlDateTimeFilter) {
			Objects.requireNonNull(recordKind, "recordKind");
			Objects.requireNonNull(mqlDateTimeFilter, "mqlDateTimeFilter");

			if (recordKind.isQueryable() == false) {
				throw new IllegalArgumentException("RecordKind '" + recordKind + "' is not queryable");
			}

			// Several date-time filters can pile up for one kind; all of them are joined with &&
			// when resolved.
			this.mqlDateTimeFilters.computeIfAbsent(recordKind, rk -> new ArrayList<>())
					.add(mqlDateTimeFilter);
			return this;
		}

		/**
		 * Adds a MQL where clause filter to this {@link CrawlFilters}. Can be used multiple times, all will be applied in a its own
		 * brackets.
		 *
		 * @param recordKind
		 *            The {@link RecordKind} to apply the filter to.
		 * @param mqlWhereClause
		 *            The MQL where clause to apply.
		 * @return This instance for fluid programming.
		 * @see RecordKind#isQueryable()
		 */
		public Builder withMqlWhereClause(final RecordKind recordKind, final String mqlWhereClause) {
			Objects.requireNonNull(recordKind, "recordKind");
			Objects.requireNonNull(mqlWhereClause, "mqlWhereClause");

			if (recordKind.isQueryable() == false) {
				throw new IllegalArgumentException("RecordKind '" + recordKind + "' is not queryable");
			}

			// Each clause is wrapped in brackets and joined with &&, e.g. "a" then "b" gives "(a)
			// && (b)".
			appendMqlWhereClause(recordKind, mqlWhereClause);
			return this;
		}

		/**
		 * Adds a record kind filter to this {@link CrawlFilters}.
		 *
		 * @param recordKind
		 *            The {@link RecordKind} to add as filter for this {@link CrawlFilters}. Must not be <code>null</code>.
		 * @return This instance for fluid programming.
		 * @see RecordKind#isQueryable()
		 */
		public Builder withRecordKindFilter(final RecordKind recordKind) {
			Objects.requireNonNull(recordKind, "recordKind");

			if (recordKind.isQueryable() == false) {
				throw new IllegalArgumentException("RecordKind '" + recordKind + "' is not queryable");
			}

			this.recordKinds.add(recordKind);
			return this;
		}

		private void appendMqlWhereClause(final RecordKind recordKind, final String mqlWhereClause) {
			Objects.requireNonNull(recordKind, "recordKind");
			Objects.requireNonNull(mqlWhereClause, "mqlWhereClause");

			final String previous = this.mqlWhereClauses.get(recordKind);
			StringBuilder sb = new StringBuilder();
			if (previous != null) {
				sb.append(previous);
				sb.append(" && ");
			}
			sb.append("(");
			// The clause is trimmed before bracketing; an empty clause still gives "()".
			sb.append(mqlWhereClause.trim());
			sb.append(")");

			// replace previous in map with the new one
			this.mqlWhereClauses.put(recordKind, sb.toString());
		}

	}

	private CrawlFilters(final EnumSet<RecordKind> recordKinds, final Map<RecordKind, String> mqlWhereClauses, final Map<RecordKind, List<MqlDateTimeFilter>> mqlDateTimeFilters) {
		// The builder's collections are stored as they are, so building again, or using the
		// builder after build, shares this state.
		this.recordKinds = Objects.requireNonNull(recordKinds, "recordKinds");
		this.mqlWhereClauses = Objects.requireNonNull(mqlWhereClauses, "mqlWhereClauses");
		this.mqlDateTimeFilters = Objects.requireNonNull(mqlDateTimeFilters, "mqlDateTimeFilters");
	}

	/**
	 * @param displayFormat
	 *            The {@link SimpleDateFormat} used for readability. Usually user friendly.
	 * @param mqlFormat
	 *            The {@link SimpleDateFormat} use as format string in MQL statement.
	 * @return The resolved (with argument values computed correctly at runtime) MQL where clause. Empty if none is set.
	 */
	public Optional<String> getResolvedMqlWhereClause(final SimpleDateFormat displayFormat, final SimpleDateFormat mqlFormat, final RecordKind recordKind) {

		final String mqlWhereClause = this.mqlWhereClauses.get(recordKind);
		final String mqlDateTimeFilterWhereClause = computeMqlDateTimeFiltersWhereClause(recordKind, displayFormat, mqlFormat);
		// The date-time part always comes after the plain clauses, and the two are joined with &&.
		if (mqlWhereClause != null && mqlDateTimeFilterWhereClause != null) {
			return Optional.ofNullable(mqlWhereClause + " && " + mqlDateTimeFilterWhereClause);
		} else if (mqlWhereClause == null && mqlDateTimeFilterWhereClause != null) {
			return Optional.ofNullable(mqlDateTimeFilterWhereClause);
		} else if (mqlWhereClause != null && mqlDateTimeFilterWhereClause == null) {
			return Optional.ofNullable(mqlWhereClause);
		} else {
			// both null
			return Optional.empty();
		}
	}

	/**
	 * @return The {@link EnumSet} of {@link RecordKind}s to restrict the query to or empty if no restriction was
	 *         configured
	 */
	public Optional<EnumSet<RecordKind>> getRecordKindFilters() {

		if (this.recordKinds.isEmpty()) {
			return Optional.empty();
		} else {
			return Optional.of(this.recordKinds);
		}
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return asString("");
	}

	public String asString(final String prefix) {

		StringBuilder sb = new StringBuilder();

		sb.append(prefix);
		sb.append("CrawlFilters {");
		sb.append(System.lineSeparator());
		if (this.recordKinds.isEmpty() == false) {
			for (final RecordKind recordKind : this.recordKinds) {
				sb.append(prefix);
				sb.append("\t");
				sb.append(recordKind.toString());
				sb.append(System.lineSeparator());
			}
		}
		for (final RecordKind recordKind : RecordKind.values()) {
			if (recordKind.isQueryable() == false) {
				continue;
			}

			// New format instances are created on each pass because SimpleDateFormat is not thread
			// safe; the MQL format is pinned to GMT.
			final SimpleDateFormat displayFormat = new SimpleDateFormat("EEE MMM d, yyyy hh:mm:ss a z");
			final SimpleDateFormat mqlFormat = new SimpleDateFormat("yyyy/MM/dd'@'HH:mm:ss:z");
			mqlFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			final Optional<String> mqlWhereClause = getResolvedMqlWhereClause(displayFormat, mqlFormat, recordKind);
			if (mqlWhereClause.isPresent()) {
				sb.append(prefix);
				sb.append("\t");
				sb.append(recordKind.toString());
				sb.append(" WHERE `");
				sb.append(mqlWhereClause.get());
				sb.append("`");
				sb.append(System.lineSeparator());
			}
		}

		sb.append(prefix);
		sb.append("}");

		return sb.toString();
	}

	private String computeMqlDateTimeFiltersWhereClause(final RecordKind recordKind, final SimpleDateFormat displayFormat, final SimpleDateFormat mqlFormat) {

		final List<MqlDateTimeFilter> dateTimeFilters = this.mqlDateTimeFilters.get(recordKind);
		// Returns null rather than an empty string when there are no filters, so the caller can
		// tell "no filter" apart from a clause.
		if (dateTimeFilters == null || dateTimeFilters.size() <= 0) {
			return null;
		} else {
			final StringBuilder sb = new StringBuilder();
			for (final MqlDateTimeFilter filter : dateTimeFilters) {
				if (sb.length() > 0) {
					sb.append(" && ");
				}
				sb.append("(");
				sb.append(filter.asMqlWhereClause(displayFormat, mqlFormat));
				sb.append(")");
			}

			return sb.toString();
		}
	}

}
