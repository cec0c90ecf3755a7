/*
 * Converts a logging configuration into a map from logger name to SLF4J Level, translating each
 * entry's LogLevel.
 */
package com.ds.apollo.er.crawler.config;

import com.ds.apollo.er.crawler.config.v2.LogLevel;
import com.ds.apollo.er.crawler.config.v2.LoggerConfiguration;
import com.ds.apollo.er.crawler.config.v2.LoggingConfiguration;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.slf4j.event.Level;

public class LoggingConfigurationHelper {

  public static final Map<String, Level> createLevelPerLoggerMap(LoggingConfiguration loggingConfiguration) {
    Objects.requireNonNull(loggingConfiguration, "loggingConfiguration");

    Map<String, Level> result = new HashMap<>();

    // If two entries share a name, the later one wins, because HashMap.put replaces the earlier
    // value.
    for (LoggerConfiguration loggerConfiguration : loggingConfiguration.getLoggers()) {
      Level level = transformLogLevelToLevel(loggerConfiguration.getLevel());
      result.put(loggerConfiguration.getName(), level);
    }

    return result;
  }

  public static final Level transformLogLevelToLevel(LogLevel logLevel) {
    Level result = null;

    // A null logLevel makes the switch throw NullPointerException; a constant not listed here maps
    // to INFO.
    switch (logLevel) {
    case TRACE:
      result = Level.TRACE;
      break;
    case DEBUG:
      result = Level.DEBUG;
      break;
    case INFO:
      result = Level.INFO;
      break;
    case WARN:
      result = Level.WARN;
      break;
    case ERROR:
      result = Level.ERROR;
      break;
    default:
      result = Level.INFO;
      break;
    }

    return result;
  }

  private LoggingConfigurationHelper() {
    // Utility class
  }
}
