package com.ds.apollo.er.crawler.config.v2;

/**
 * Configured log level.
 */
public enum LogLevel {
    /**
     * Declared from the most verbose level to the least verbose.
     */
    TRACE,
    DEBUG,
    INFO,
    WARN,
    ERROR
}
