/*
 * Defines integer tuning settings read from environment variables named ER_CRAWLER_ followed by
 * the constant name. Each setting has a default and a lower bound. The environment is read again
 * on every getValue call, and a non-integer or below-bound value falls back to the default with a
 * logged warning. Some defaults are derived from the processor count when the enum is initialized.
 */
package com.ds.apollo.er.crawler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CrawlerVariable
{
    private static final Logger LOGGER = LoggerFactory.getLogger(CrawlerVariable.class);

    private CrawlerVariable()
    {
    }

    public enum IntVariable {

        // Records: ID Query

        ID_QUERY_PAGE_SIZE(1024, 1),

        // Records: Promised Size

        RECORDS_PROMISE_SIZE(128, Runtime.getRuntime().availableProcessors()),

        // Records: Dataset Partition Max Values

        DATASET_PARTITION_MAX_VALUES(1000000, 1),

        // Database: Context Cache

        DATABASE_CONTEXT_CACHE_SIZE_PER_THREAD(8, 0),

        /**
         * The bound is 60 seconds; for example, a setting of 30 is rejected and 600 is used
         * instead.
         */
        DATABASE_CONTEXT_CACHE_EXPIRATION_TIME_AFTER_LAST_ACCESS_IN_SECONDS(600, 60),

        // Crawl: Crawl job run listener

        CRAWL_JOB_STATUS_CACHE_UPDATE_INTERVAL_IN_SECONDS(5, 1),

        TENANT_STATUS_CACHE_UPDATE_INTERVAL_IN_SECONDS(5, 1),

        TENANT_STATS_CACHE_UPDATE_INTERVAL_IN_SECONDS(60, 1),

        UPGRADE_STATUS_CACHE_UPDATE_INTERVAL_IN_SECONDS(300, 1),

        // Thread pools

        CRAWL_JOBS_COMMON_THREAD_POOL_MAX_SIZE(Math.min(8, Math.max(2, Runtime.getRuntime().availableProcessors() / 2)),
                1),

        // CRAWL - INCREMENTAL

        LIST_EVENT_MONITOR_TRANSACTIONS_PAGE_SIZE(1024, 8),

        LOAD_EVENT_MONITOR_TRANSACTION_PAGE_SIZE(1024, 8),

        INCREMENTAL_CRAWL_MAX_TRANSACTIONS(65536, 1),

        INCREMENTAL_CRAWL_MIN_EVENTS_PER_BATCHED_TRANSACTIONS(1024, 1)

        ;

        /**
         * The thread pool default is half the processors, clamped to 2..8; for example, 12
         * processors give 6 and 32 processors give 8.
         */
        private final int defaultValue;
        private final int greaterThanOrEqualsValue;

        private IntVariable(final int defaultValue, final int greaterThanOrEqualsValue)
        {
            // Raising the default to at least the bound ensures a fallback always passes the
            // check. For example, RECORDS_PROMISE_SIZE on a 256-processor host gets a default of
            // 256 rather than 128.
            this.defaultValue = Math.max(greaterThanOrEqualsValue, defaultValue);
            this.greaterThanOrEqualsValue = greaterThanOrEqualsValue;
        }

        public String getName()
        {
            // For example, ID_QUERY_PAGE_SIZE reads ER_CRAWLER_ID_QUERY_PAGE_SIZE.
            return "ER_CRAWLER_" + name();
        }

        public int getValue()
        {
            // The value is not cached, so a change to the environment seen by this process takes
            // effect on the next call.
            return getEnvAsIntGreaterThanOrEquals(getName(), defaultValue, greaterThanOrEqualsValue);
        }

        public boolean isDefined()
        {
            // Only checks presence; it returns true even when the value is invalid and getValue
            // would fall back to the default.
            return System.getenv(getName()) != null;
        }

        private static final int getEnvAsInt(String envPropertyName, int defaultValue)
        {
            String value = null;
            try {
                value = System.getenv(envPropertyName);
                // Integer.parseInt accepts an optional sign but no surrounding spaces or overflow,
                // so " 10" or "3000000000" both yield the default.
                return (value == null) ? defaultValue : Integer.parseInt(value);
            } catch (NumberFormatException e) {
                LOGGER.warn(
                        "Environment variable '{}' value '{}' is not a valid integer. Default value '{}' will be used.",
                        envPropertyName, value, defaultValue);
                return defaultValue;
            } catch (Exception e) {
                LOGGER.warn(
                        "An error happened while retrieving environment variable '{}' value. Default value '{}' will be used.",
                        envPropertyName, defaultValue);
                return defaultValue;
            }
        }

        private static final int getEnvAsIntGreaterThanOrEquals(final String envPropertyName, final int defaultValue,
                final int greaterThanOrEqualsValue)
        {
            final int intValue = getEnvAsInt(envPropertyName, defaultValue);
            // The check happens after parsing, so a value below the bound, such as 0 with a bound
            // of 1, returns the default, which the constructor already keeps at or above the
            // bound.
            if (intValue < greaterThanOrEqualsValue) {
                LOGGER.warn(
                        "Environment variable '{}' value '{}' is invalid, MUST be greater than or equals to '{}'. Default value '{}' will be used",
                        envPropertyName, intValue, greaterThanOrEqualsValue, defaultValue);
                return defaultValue;
            }
            return intValue;
        }

    }
}
