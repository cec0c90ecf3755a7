/*
 * Holds two implementations of the com.exalead.eco Validator interface, one per configuration
 * class, that check fields one by one and report each bad value through the shared report helper
 * under the INVALID_VALUE category. Checks go on after an issue is found, except when the loggers
 * list itself is null, so one call can report several issues.
 */
package com.ds.apollo.er.crawler.config.v2;

import com.exalead.eco.ObjectIssueCollector;

import java.util.List;

/**
 * Validators of the configuration objects: they report each value the crawler cannot use.
 */
public final class Validator {

    /** Issue category of every reported issue. */
    public static final String CATEGORY = "INVALID_VALUE";

    public static class CrawlerConfigurationValidator implements com.exalead.eco.Validator<CrawlerConfiguration> {

        @Override
        public void validate(CrawlerConfiguration configuration, ObjectIssueCollector collector) {
            // Each count is checked separately so every invalid one is reported, not only the
            // first.
            requirePositive(collector, "nbDataLoaderThreads", configuration.getNbDataLoaderThreads());
            requirePositive(collector, "maxQueuedCrawlJobs", configuration.getMaxQueuedCrawlJobs());
            requirePositive(collector, "maxCompletedCrawlJobStatuses", configuration.getMaxCompletedCrawlJobStatuses());
            requirePositive(collector, "maxEventsPerTransaction", configuration.getMaxEventsPerTransaction());
            // nbParallelCrawlJobs is clamped by the crawl jobs service and a zero interval means "no pause", so
            // only a negative interval is unusable.
            if (configuration.getIncrementalCrawlIntervalInMilli() < 0) {
                report(collector, "incrementalCrawlIntervalInMilli", "incrementalCrawlIntervalInMilli must not be negative ('"
                        + configuration.getIncrementalCrawlIntervalInMilli() + "')");
            }
        }

        /**
         * Takes a long so the int getters widen into it; the message quotes the value, e.g.
         * nbDataLoaderThreads must be greater than 0 ('0').
         */
        private static void requirePositive(ObjectIssueCollector collector, String path, long value) {
            if (value <= 0) {
                report(collector, path, path + " must be greater than 0 ('" + value + "')");
            }
        }
    }

    public static class LoggingConfigurationValidator implements com.exalead.eco.Validator<LoggingConfiguration> {

        @Override
        public void validate(LoggingConfiguration configuration, ObjectIssueCollector collector) {
            final List<LoggerConfiguration> loggers = configuration.getLoggers();
            // Returns after reporting because the loop below would throw on a null list.
            if (loggers == null) {
                report(collector, "loggers", "loggers must not be null");
                return;
            }
            for (int i = 0; i < loggers.size(); i++) {
                // Paths name the entry by index, e.g. loggers[2].name for the third logger's name.
                final String path = "loggers[" + i + "]";
                final LoggerConfiguration logger = loggers.get(i);
                if (logger == null) {
                    report(collector, path, path + " must not be null");
                    // Skips the name and level checks, which would throw on a null entry.
                    continue;
                }
                if (logger.getName() == null || logger.getName().isEmpty()) {
                    report(collector, path + ".name", path + ".name must be neither null nor empty");
                }
                if (logger.getLevel() == null) {
                    report(collector, path + ".level", path + ".level must not be null");
                }
            }
        }
    }

    private static void report(ObjectIssueCollector collector, String path, String message) {
        // Each issue carries exactly one message.
        collector.reportError(path, List.of(message), CATEGORY);
    }

    private Validator() {
        // Holder of the validators
    }
}
