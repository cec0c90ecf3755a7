package com.ds.apollo.er.crawler.db;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

import matrix.db.Context;

/**
 * Release of the database client API, e.g. {@code R2020x}; releases are ordered by their year.
 */
@Immutable
public final class MatrixApiVersion {

    /**
     * Whole text must match, in any case: "r2021X" gives 2021, but "R2020x FP3" does not match.
     */
    private static final Pattern RELEASE_PATTERN = Pattern.compile("R(\\d{4})x", Pattern.CASE_INSENSITIVE);

    public static final MatrixApiVersion R2020X = new MatrixApiVersion(2020);

    /**
     * Parsed at class init. A client API version that parse rejects makes class init fail, and
     * every later use of the class fails too.
     */
    private static final MatrixApiVersion CURRENT = parse(Context.getVersion());

    private final int year;

    private MatrixApiVersion(final int year) {
        this.year = year;
    }

    /**
     * The release of the client API in use.
     */
    @Nonnull
    public static MatrixApiVersion get() {
        return CURRENT;
    }

    /**
     * Throws IllegalArgumentException when the text is not a release such as {@code R2020x}.
     */
    @Nonnull
    private static MatrixApiVersion parse(final String release) {
        final Matcher matcher = RELEASE_PATTERN.matcher(Objects.requireNonNull(release, "release"));
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid database client API release '" + release + "'");
        }
        return new MatrixApiVersion(Integer.parseInt(matcher.group(1)));
    }

    public boolean isGreaterThanOrEqualsTo(@Nonnull final MatrixApiVersion other) {
        // Only the year is compared.
        return this.year >= Objects.requireNonNull(other, "other").year;
    }

    @Override
    public String toString() {
        return "R" + this.year + "x";
    }
}
