package com.ds.apollo.er.crawler.util;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Argument checks and small string helpers.
 */
public final class Strings {

  /**
   * Returns the value when it is neither null nor empty.
   *
   * @throws NullPointerException if value is null
   * @throws IllegalArgumentException if value is empty
   */
  public static String requireNotNullOrEmpty(final String value, final String name) {
    // The null check comes first, so a null value raises a NullPointerException whose message is
    // the name.
    Objects.requireNonNull(value, name);
    if (value.isEmpty())
      throw new IllegalArgumentException(name + " can't be empty");

    return value;
  }

  /**
   * Removes one pair of enclosing double quotes, e.g. {@code "\"My Type\""} gives {@code "My Type"}. A value
   * that is not enclosed in double quotes, or null, is returned unchanged.
   */
  @Nullable
  public static String stripDoubleQuotes(@Nullable final String value) {
    // The length check stops a lone '"' from counting as both the opening and the closing quote;
    // "\"\"" gives the empty string.
    if (value != null && value.length() >= 2 && value.charAt(0) == '"' && value.charAt(value.length() - 1) == '"')
      return value.substring(1, value.length() - 1);

    return value;
  }

  private Strings() {}

}
