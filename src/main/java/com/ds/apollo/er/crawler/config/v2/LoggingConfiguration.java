/*
 * Holds a modification time and a list of logger levels; copy duplicates the list and each entry
 * so changes to the copy do not reach the original, while the getter and setters hand over the
 * live list itself.
 */
package com.ds.apollo.er.crawler.config.v2;

import java.util.ArrayList;
import java.util.List;

/**
 * Persisted per-logger level configuration.
 */
public class LoggingConfiguration {

    private long lastModificationTimeInEpochMilli = 0L;

    /**
     * Starts empty, but setLoggers or withLoggers can store null, which copy keeps and the
     * validator reports.
     */
    private List<LoggerConfiguration> loggers = new ArrayList<>();

    public LoggingConfiguration() {
    }

    /**
     * Deep copy: the loggers list and its entries are copied too.
     */
    public LoggingConfiguration copy() {
        final LoggingConfiguration result = new LoggingConfiguration();
        result.lastModificationTimeInEpochMilli = this.lastModificationTimeInEpochMilli;
        if (this.loggers == null) {
            result.loggers = null;
        } else {
            // result.loggers is the new empty ArrayList from the field initialiser; null entries
            // stay null, so [a, null] copies to [copy of a, null].
            for (final LoggerConfiguration logger : this.loggers) {
                result.loggers.add(logger == null ? null : logger.copy());
            }
        }
        return result;
    }

    public long getLastModificationTimeInEpochMilli() {
        return this.lastModificationTimeInEpochMilli;
    }

    public void setLastModificationTimeInEpochMilli(long lastModificationTimeInEpochMilli) {
        this.lastModificationTimeInEpochMilli = lastModificationTimeInEpochMilli;
    }

    /**
     * Returns the stored list, not a copy, so edits to it change this configuration.
     */
    public List<LoggerConfiguration> getLoggers() {
        return this.loggers;
    }

    public void setLoggers(List<LoggerConfiguration> loggers) {
        this.loggers = loggers;
    }

    public LoggingConfiguration withLoggers(List<LoggerConfiguration> loggers) {
        this.loggers = loggers;
        return this;
    }

    @Override
    public String toString() {
        return "LoggingConfiguration [lastModificationTimeInEpochMilli='" + this.lastModificationTimeInEpochMilli
                + "', loggers=" + this.loggers + "]";
    }
}
