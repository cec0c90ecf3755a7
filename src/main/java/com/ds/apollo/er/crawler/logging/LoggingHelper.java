/*
 * Builds logback loggers and appenders in code, working on the logger context behind slf4j.
 * configureLoggers first applies the given levels, then empties the root logger and attaches one
 * console or rolling file appender per requested kind. Each appender gets its own encoder built
 * from the shared pattern. The helpers configure and start each part before it is handed to its
 * owner.
 */
package com.ds.apollo.er.crawler.logging;

import com.ds.apollo.er.crawler.ERCrawlerConstants;

import java.nio.file.Path;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;

import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;

/**
 * Programmatic configuration of the logging backend (logback).
 */
public final class LoggingHelper {

    /**
     * %X prints the whole MDC map of the logging thread, and %logger{36} shortens logger names to
     * about 36 characters.
     */
    private static final String PATTERN = "%d{yyyy-MM-dd HH:mm:ss.SSS} [%thread] %-5level %logger{36} %X - %msg%n";

    /** Current log file name in the log directory; rolled files are compressed next to it. */
    private static final String LOG_FILE_NAME = "er-crawler.log";
    /**
     * %d{yyyy-MM-dd} starts a new file each day and %i numbers the files split by size within one
     * day, as in er-crawler.<day>.0.log.gz then .1; the .gz suffix makes logback compress each
     * rolled file.
     */
    private static final String ROLLED_LOG_FILE_NAME_PATTERN = "er-crawler.%d{yyyy-MM-dd}.%i.log.gz";
    private static final String MAX_LOG_FILE_SIZE = "100MB";
    private static final int MAX_HISTORY_DAYS = 7;
    /**
     * Once rolled files together exceed this cap, the oldest are deleted even within the kept
     * days.
     */
    private static final String TOTAL_SIZE_CAP = "2GB";

    public static void setRootLogLevel(Level level) {
        Objects.requireNonNull(level, "level");
        getLoggerContext().getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME).setLevel(toLogbackLevel(level));
    }

    /**
     * Replaces the appenders of the root logger with the given ones and sets the level of each given logger (the
     * root logger too when the map names {@link org.slf4j.Logger#ROOT_LOGGER_NAME}); other levels are kept. The
     * rolling file appender writes {@value #LOG_FILE_NAME} in the log directory, rolled daily and at
     * {@value #MAX_LOG_FILE_SIZE}, keeping {@value #MAX_HISTORY_DAYS} days.
     */
    public static void configureLoggers(Path logDir, Map<String, Level> levelPerLogger,
            EnumSet<ERCrawlerConstants.Logging.Appender> appenders) {
        Objects.requireNonNull(logDir, "logDir");
        Objects.requireNonNull(levelPerLogger, "levelPerLogger");
        Objects.requireNonNull(appenders, "appenders");

        final LoggerContext context = getLoggerContext();
        final ch.qos.logback.classic.Logger rootLogger = context.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);

        for (final Map.Entry<String, Level> entry : levelPerLogger.entrySet()) {
            // A null level throws with the logger name as message; levels of earlier entries stay
            // applied, but the appenders are not yet touched.
            context.getLogger(entry.getKey()).setLevel(toLogbackLevel(Objects.requireNonNull(entry.getValue(), entry.getKey())));
        }

        // Stopping the old appenders closes their outputs; with an empty set the root logger is
        // left with no appender.
        rootLogger.detachAndStopAllAppenders();
        for (final ERCrawlerConstants.Logging.Appender appender : appenders) {
            // EnumSet iterates in declaration order, so appenders are attached in that order
            // whatever the caller's order.
            switch (appender) {
            case CONSOLE:
                rootLogger.addAppender(createConsoleAppender(context, appender.name()));
                break;
            case ROLLING_FILE:
                rootLogger.addAppender(createRollingFileAppender(context, appender.name(), logDir));
                break;
            default:
                // Reached only by an enum constant with no case here; appenders added before it
                // stay attached.
                throw new UnsupportedOperationException(appender.name());
            }
        }
    }

    private static Appender<ILoggingEvent> createConsoleAppender(LoggerContext context, String name) {
        final ConsoleAppender<ILoggingEvent> appender = new ConsoleAppender<>();
        appender.setContext(context);
        appender.setName(name);
        appender.setEncoder(createEncoder(context));
        appender.start();
        return appender;
    }

    private static Appender<ILoggingEvent> createRollingFileAppender(LoggerContext context, String name, Path logDir) {
        final RollingFileAppender<ILoggingEvent> appender = new RollingFileAppender<>();
        appender.setContext(context);
        appender.setName(name);
        // Made absolute, so a relative log directory is resolved against the working directory at
        // configuration time.
        appender.setFile(logDir.resolve(LOG_FILE_NAME).toAbsolutePath().toString());

        final SizeAndTimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new SizeAndTimeBasedRollingPolicy<>();
        rollingPolicy.setContext(context);
        // The policy reads the active file name from its parent, so the parent must be set before
        // start.
        rollingPolicy.setParent(appender);
        rollingPolicy.setFileNamePattern(logDir.resolve(ROLLED_LOG_FILE_NAME_PATTERN).toAbsolutePath().toString());
        rollingPolicy.setMaxFileSize(FileSize.valueOf(MAX_LOG_FILE_SIZE));
        rollingPolicy.setMaxHistory(MAX_HISTORY_DAYS);
        rollingPolicy.setTotalSizeCap(FileSize.valueOf(TOTAL_SIZE_CAP));
        rollingPolicy.start();

        appender.setRollingPolicy(rollingPolicy);
        appender.setEncoder(createEncoder(context));
        appender.start();
        return appender;
    }

    private static PatternLayoutEncoder createEncoder(LoggerContext context) {
        final PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern(PATTERN);
        encoder.start();
        return encoder;
    }

    /**
     * Maps by name, e.g. WARN to the logback WARN level; every slf4j level name exists in logback.
     */
    private static ch.qos.logback.classic.Level toLogbackLevel(Level level) {
        return ch.qos.logback.classic.Level.toLevel(level.name());
    }

    private static LoggerContext getLoggerContext() {
        // Throws ClassCastException when slf4j is bound to a backend other than logback.
        return (LoggerContext) LoggerFactory.getILoggerFactory();
    }

    private LoggingHelper() {
        // Utility class
    }
}
