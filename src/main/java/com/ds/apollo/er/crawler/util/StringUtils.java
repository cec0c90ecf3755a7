/*
 * Formats nanosecond durations and byte counts as short text by choosing the largest unit the
 * magnitude reaches. Both helpers are static and keep no state. They format with Locale.ROOT, so
 * the decimal separator is a dot whatever the default locale is.
 */
package com.ds.apollo.er.crawler.util;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Human-readable durations and byte sizes for logs.
 */
public final class StringUtils {

  private static final String[] BYTE_UNITS = { "B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB" };

  /**
   * Examples: 850 ns gives "850 ns", 1_234_567 ns gives "1.235 ms", 83_500_000_000 ns gives "1 min 23.500 s".
   */
  public static String nanosecondsToString(final long nanos) {
    final long absNanos = Math.abs(nanos);
    final String sign = nanos < 0 ? "-" : "";
    if (absNanos < TimeUnit.MICROSECONDS.toNanos(1))
      return sign + absNanos + " ns";
    if (absNanos < TimeUnit.MILLISECONDS.toNanos(1))
      return sign + String.format(Locale.ROOT, "%.3f us", absNanos / 1e3);
    if (absNanos < TimeUnit.SECONDS.toNanos(1))
      return sign + String.format(Locale.ROOT, "%.3f ms", absNanos / 1e6);
    if (absNanos < TimeUnit.MINUTES.toNanos(1))
      return sign + String.format(Locale.ROOT, "%.3f s", absNanos / 1e9);

    // From one minute up, the value splits into whole hours, minutes within the hour, and seconds
    // with millisecond precision. For example, 83_500_000_000 ns gives 0 h, so no hour part is
    // printed, then 1 min and 23.500 s.
    final long hours = TimeUnit.NANOSECONDS.toHours(absNanos);
    final long minutes = TimeUnit.NANOSECONDS.toMinutes(absNanos) % 60;
    final double seconds = (absNanos % TimeUnit.MINUTES.toNanos(1)) / 1e9;
    return sign + (hours > 0 ? hours + " h " : "") + minutes + " min " + String.format(Locale.ROOT, "%.3f s", seconds);
  }

  /**
   * Binary units, e.g. 512 gives "512 B", 1536 gives "1.5 KiB", 12_897_484 gives "12.3 MiB".
   */
  public static String bytesToString(final long bytes) {
    if (bytes > -1024 && bytes < 1024)
      return bytes + " B";

    double value = bytes;
    int unit = 0;
    // Divides by 1024 until the value drops below 1024 or the last unit is reached. For example,
    // 12_897_484 / 1024 = 12_595.2, and / 1024 again = 12.3, so the unit is MiB.
    while (Math.abs(value) >= 1024 && unit < BYTE_UNITS.length - 1) {
      value /= 1024;
      unit++;
    }
    return String.format(Locale.ROOT, "%.1f %s", value, BYTE_UNITS[unit]);
  }

  private StringUtils() {}

}
