package com.ds.apollo.er.crawler.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ds.apollo.er.crawler.ERCrawlerConstants.Logging.Appender;
import com.ds.apollo.er.crawler.config.LoggingConfigurationHelper;
import com.ds.apollo.er.crawler.config.v2.LogLevel;
import com.ds.apollo.er.crawler.config.v2.LoggerConfiguration;
import com.ds.apollo.er.crawler.config.v2.LoggingConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Logging configured from the logging configuration: lines at the configured level go to the rolling file. */
class LoggingHelperTest {

    private static final Logger LOGGER = LoggerFactory.getLogger(LoggingHelperTest.class);

    @TempDir
    Path dir;

    @Test
    void writesConfiguredLevelsToTheRollingFile() throws Exception {
        final LoggingConfiguration configuration = new LoggingConfiguration()
                .withLoggers(List.of(new LoggerConfiguration().withName(LoggingHelperTest.class.getName()).withLevel(LogLevel.WARN)));
        final Map<String, org.slf4j.event.Level> levels = LoggingConfigurationHelper.createLevelPerLoggerMap(configuration);
        try {
            LoggingHelper.configureLoggers(dir.resolve("log1"), levels, EnumSet.of(Appender.ROLLING_FILE));
            LOGGER.info("first info");
            LOGGER.warn("first warn");
            final String first = Files.readString(dir.resolve("log1/er-crawler.log"));
            assertTrue(first.contains("WARN  c.d.a.e.c.logging.LoggingHelperTest  - first warn"), first);
            assertFalse(first.contains("first info"), first);

            // A new configuration replaces the appenders: no line goes to the old file any more.
            LoggingHelper.configureLoggers(dir.resolve("log2"), levels, EnumSet.of(Appender.ROLLING_FILE));
            LOGGER.warn("second warn");
            assertEquals(first, Files.readString(dir.resolve("log1/er-crawler.log")));
            assertTrue(Files.readString(dir.resolve("log2/er-crawler.log")).contains("second warn"));
        } finally {
            LoggingHelper.configureLoggers(dir, Map.of(), EnumSet.of(Appender.CONSOLE));
        }
    }
}
