/*
 * Pairs a logger name with a LogLevel, both null until set; the with-methods set a field and
 * return this so calls can be chained, which copy relies on.
 */
package com.ds.apollo.er.crawler.config.v2;

/**
 * Level of one logger.
 */
public class LoggerConfiguration {

    private String name;

    private LogLevel level;

    public LoggerConfiguration() {
    }

    public LoggerConfiguration copy() {
        // Both fields hold immutable values (a String and an enum constant), so this copy shares
        // nothing that can change.
        return new LoggerConfiguration().withName(this.name).withLevel(this.level);
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LoggerConfiguration withName(String name) {
        this.name = name;
        return this;
    }

    public LogLevel getLevel() {
        return this.level;
    }

    public void setLevel(LogLevel level) {
        this.level = level;
    }

    public LoggerConfiguration withLevel(LogLevel level) {
        this.level = level;
        return this;
    }

    @Override
    public String toString() {
        return "LoggerConfiguration [name='" + this.name + "', level='" + this.level + "']";
    }
}
