/*
 * Builds ConfigurationManager instances on the same config subdirectory of a JUnit temp directory,
 * so a later manager sees whatever an earlier one wrote. The tests check that constructing a
 * manager writes the crawler id and both JSON files, that files already on disk win over the
 * defaults passed later, that invalid crawler or logging configurations are refused with the
 * validator's messages both when set and when read back, and that a config-pkg file with another
 * value wipes the directory and starts over.
 */
package com.ds.apollo.er.crawler.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ds.apollo.er.crawler.config.v2.CrawlerConfiguration;
import com.ds.apollo.er.crawler.config.v2.LogLevel;
import com.ds.apollo.er.crawler.config.v2.LoggerConfiguration;
import com.ds.apollo.er.crawler.config.v2.LoggingConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The crawler's configuration directory: crawler id and configuration files created from defaults and read back. */
class ConfigurationManagerTest {

    /**
     * JUnit gives each test method its own empty directory here.
     */
    @TempDir
    Path dir;

    /**
     * Only the crawler defaults vary between calls; the logging defaults are always the same.
     */
    private ConfigurationManager manager(final CrawlerConfiguration defaults) {
        return new ConfigurationManager(dir.resolve("config"), defaults, LoggingConfigurations.newDefaultLoggingConfiguration());
    }

    @Test
    void createsConfigFromDefaultsAndReadsItBack() throws Exception {
        final CrawlerConfiguration defaults = CrawlerConfigurations.new3DSpaceCrawlerConfiguration();
        // Set explicitly so the read-back below also checks that this flag is persisted.
        defaults.setComputeTenantStats(true);
        final ConfigurationManager first = manager(defaults);
        // Constructing the manager alone is expected to create all three files.
        for (final String file : List.of("crawler-id", "CrawlerConfiguration.json", "LoggingConfiguration.json")) {
            assertTrue(Files.isRegularFile(dir.resolve("config").resolve(file)), file);
        }
        // A get, change, set round trip; set has to write the file, since the second manager reads
        // 7.
        final CrawlerConfiguration changed = first.getCrawlerConfiguration();
        changed.setMaxQueuedCrawlJobs(7);
        first.setCrawlerConfiguration(changed);

        // Other defaults: the files on disk win.
        final ConfigurationManager second = manager(new CrawlerConfiguration());
        assertEquals(first.getCrawlerId(), second.getCrawlerId());
        final CrawlerConfiguration read = second.getCrawlerConfiguration();
        // Because the second manager gets an empty CrawlerConfiguration as defaults, these values
        // must come from the files the first manager wrote, including the 7 set above.
        assertEquals(4, read.getNbDataLoaderThreads());
        assertEquals(5_000L, read.getIncrementalCrawlIntervalInMilli());
        assertEquals(7, read.getMaxQueuedCrawlJobs());
        assertTrue(read.isComputeTenantStats());
        // Saving is expected to stamp a positive modification time.
        assertTrue(read.getLastModificationTimeInEpochMilli() > 0);
        final LoggingConfiguration logging = second.getLoggingConfiguration();
        // The default logging configuration is expected to hold four loggers, the fourth being
        // org.apache.kafka at WARN.
        assertEquals(4, logging.getLoggers().size());
        assertEquals(LogLevel.WARN, logging.getLoggers().get(3).getLevel());
        assertEquals("org.apache.kafka", logging.getLoggers().get(3).getName());
    }

    @Test
    void refusesInvalidConfigurationsWithTheValidatorMessage() throws Exception {
        final ConfigurationManager manager = manager(new CrawlerConfiguration());
        final CrawlerConfiguration invalid = new CrawlerConfiguration();
        // Two violations at once: the message is expected to list both, so validation reports
        // every error, not just the first.
        invalid.setNbDataLoaderThreads(0);
        invalid.setIncrementalCrawlIntervalInMilli(-1);
        final RuntimeException e = assertThrows(RuntimeException.class, () -> manager.setCrawlerConfiguration(invalid));
        assertTrue(e.getMessage().startsWith("Invalid crawler configuration"), e.getMessage());
        assertTrue(e.getMessage().contains("nbDataLoaderThreads must be greater than 0 ('0')"), e.getMessage());
        assertTrue(e.getMessage().contains("incrementalCrawlIntervalInMilli must not be negative ('-1')"), e.getMessage());
        // A refused configuration is not stored; the manager still returns its earlier value.
        assertEquals(4, manager.getCrawlerConfiguration().getNbDataLoaderThreads());

        final List<LoggerConfiguration> loggers = new ArrayList<>();
        loggers.add(new LoggerConfiguration().withName("").withLevel(LogLevel.INFO));
        final RuntimeException logging = assertThrows(RuntimeException.class,
                () -> manager.setLoggingConfiguration(new LoggingConfiguration().withLoggers(loggers)));
        // Errors in nested lists name the element by index, as in loggers[0].
        assertTrue(logging.getMessage().contains("loggers[0].name must be neither null nor empty"), logging.getMessage());

        // An invalid file on disk is refused when read.
        final Path file = dir.resolve("config/CrawlerConfiguration.json");
        // The regex relies on the file's spacing of "key" : value and replaces whatever number
        // follows with 0; if it did not match, nothing would change and the assertion below would
        // fail.
        Files.writeString(file, Files.readString(file).replaceAll("\"maxEventsPerTransaction\" : \\d+", "\"maxEventsPerTransaction\" : 0"));
        // Construction still succeeds on the invalid file; the check runs when the configuration
        // is read.
        final ConfigurationManager reread = manager(new CrawlerConfiguration());
        final RuntimeException onRead = assertThrows(RuntimeException.class, reread::getCrawlerConfiguration);
        assertTrue(onRead.getMessage().contains("maxEventsPerTransaction must be greater than 0 ('0')"), onRead.getMessage());
    }

    @Test
    void staleMarkerWipesTheDirectoryAndEmptyIdIsRefused() throws Exception {
        final String id = manager(new CrawlerConfiguration()).getCrawlerId();
        final Path config = dir.resolve("config");
        // A config-pkg with another value, plus a stray file, should make the next manager wipe
        // the whole directory.
        Files.writeString(config.resolve("config-pkg"), "old.package_0");
        Files.writeString(config.resolve("left-over"), "x");

        // After the wipe the given defaults are written again, so a new id is made and the
        // interval comes from these defaults.
        final ConfigurationManager wiped = manager(CrawlerConfigurations.new3DSpaceCrawlerConfiguration());
        assertNotEquals(id, wiped.getCrawlerId());
        assertFalse(Files.exists(config.resolve("left-over")));
        assertEquals(5_000L, wiped.getCrawlerConfiguration().getIncrementalCrawlIntervalInMilli());
        // The rewritten marker is accepted, so the next manager keeps the new id instead of wiping
        // again.
        assertEquals(wiped.getCrawlerId(), manager(new CrawlerConfiguration()).getCrawlerId());

        // An empty crawler-id file makes the constructor throw.
        Files.writeString(config.resolve("crawler-id"), "");
        assertThrows(IllegalStateException.class, () -> manager(new CrawlerConfiguration()));
    }
}
