package com.ds.apollo.er.crawler.util;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;

/**
 * Date-time conversions between the database and the index formats.
 */
public final class DateTimeHelper {

  /**
   * Parses a database date-time value without zone and formats the same instant in UTC with the output formatter.
   * The value is read in the zone of the input formatter when it has one, otherwise in UTC (the database writes
   * its dates in GMT).
   *
   * @throws java.time.format.DateTimeParseException if the value does not match the input formatter
   */
  public static String formatLocalDateTimeValueToUTC(final String value, final DateTimeFormatter inputFormatter,
      final DateTimeFormatter outputFormatter) {
    Strings.requireNotNullOrEmpty(value, "value");
    Objects.requireNonNull(inputFormatter, "inputFormatter");
    Objects.requireNonNull(outputFormatter, "outputFormatter");

    // Example: with an input zone of UTC+02:00, 10:00 is formatted as 08:00; without an input
    // zone, 10:00 stays 10:00.
    final ZoneId zone = inputFormatter.getZone() != null ? inputFormatter.getZone() : ZoneOffset.UTC;
    // A local time inside a daylight-saving gap is moved forward by the length of the gap.
    final ZonedDateTime dateTime = LocalDateTime.parse(value, inputFormatter).atZone(zone);
    return outputFormatter.format(dateTime.withZoneSameInstant(ZoneOffset.UTC));
  }

  private DateTimeHelper() {}

}
