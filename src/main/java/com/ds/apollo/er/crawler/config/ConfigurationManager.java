/*
 * Stores the crawler id, the crawler configuration and the logging configuration as files in one
 * directory, and gives thread-safe read and write access to the two configurations. The
 * constructor runs in a fixed order: it checks a package marker file and wipes the directory if
 * the marker is wrong, recreates the directory, writes default configurations for any missing
 * files, then reads or generates the crawler id. Getters fill a volatile per-type cache from disk
 * the first time, validate it, and return a copy of the cached value. Setters validate, copy,
 * timestamp and write the configuration to disk, then replace the cache while holding the same
 * per-type lock that getters use to fill it.
 */
package com.ds.apollo.er.crawler.config;

import com.ds.apollo.er.crawler.config.v2.CrawlerConfiguration;
import com.ds.apollo.er.crawler.config.v2.LoggingConfiguration;
import com.ds.apollo.er.crawler.config.v2.Validator;
import com.ds.apollo.er.crawler.util.EcoObjectFileAdministrator;
import com.ds.apollo.er.crawler.util.EcoObjectHelper;
import com.ds.apollo.er.crawler.util.Strings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thread safe configuration manager.
 * 
 * Configuration stored in a directory where each element is stored in a separate file. Defined elements are crawler id and all crawler elements.
 */
@ThreadSafe
public class ConfigurationManager implements IConfigurationManager {

	/**
	 * Also passed to both file administrators, so their log output goes to this class's logger.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(ConfigurationManager.class);

	/**
	 * Name of the file inside the config directory that holds the crawler id as its first line.
	 */
	private static final String CRAWLER_ID_FILENAME = "crawler-id";
	/**
	 * Name of the marker file whose single line must equal the expected package string, or the
	 * whole directory is wiped at startup.
	 */
	private static final String CONFIG_PKG_FILENAME = "config-pkg";

	@Nonnull
	private final Path configDirPath;

	@Nonnull
	private final EcoObjectFileAdministrator<LoggingConfiguration> loggingConfigurationFileAdministrator;
	/**
	 * Null until the first read or write; volatile so the unlocked fast path in the getter sees a
	 * fully published instance.
	 */
	@Nullable
	private volatile LoggingConfiguration loggingConfigCache = null;
	/**
	 * Shared by the lazy load in the getter and by the setter, so a disk read and a disk write of
	 * the logging configuration never interleave.
	 */
	@Nonnull
	private final Object loggingConfigCacheLock = new Object();

	@Nonnull
	private final EcoObjectFileAdministrator<CrawlerConfiguration> crawlerConfigurationFileAdministrator;
	/**
	 * Same role as the logging cache, for the crawler configuration.
	 */
	@Nullable
	private volatile CrawlerConfiguration crawlerConfigCache = null;
	@Nonnull
	private final Object crawlerConfigCacheLock = new Object();

	@Nonnull
	private final String crawlerId;

	/**
	 * A null defaultCrawlerConfiguration throws NullPointerException at once, because its class is
	 * read to build the expected marker string.
	 */
	public ConfigurationManager(Path configDirPath, CrawlerConfiguration defaultCrawlerConfiguration,
			LoggingConfiguration defaultLoggingConfiguration) {

		Objects.requireNonNull(configDirPath, "configDirPath");

		// Initialize and validate context
		final String expectedPkg = defaultCrawlerConfiguration.getClass().getPackage().getName() + "_" + CrawlerConfigurations.VERSION_ID;
		final Path configPkgPath = configDirPath.resolve(CONFIG_PKG_FILENAME);

		// Clean up: if there is a different/missing package, let's clean the config folder with old configs
		boolean recreated = false;
		// A missing, unreadable or mismatched marker deletes the whole directory, including the
		// crawler-id file, so a new crawler id is generated further down.
		if (!hasValidPkg(configPkgPath, expectedPkg)) {
			try {
				LOGGER.info("Cleanup config dir, invalid pkg detected");
				FileUtils.deleteDirectory(configDirPath.toFile());
				recreated = true;
			} catch (IOException e) {
				throw new RuntimeException("An error happened while cleaning up config dir '" + configDirPath.toAbsolutePath().toString() + "': " + e.getMessage(), e);
			}
		}

		// Create the directory if there is nothing there
		if (Files.notExists(configDirPath)) {
			try {
				Files.createDirectories(configDirPath);
			} catch (IOException e) {
				throw new RuntimeException(
						"Failed to initialize config dir path '" + configDirPath.toAbsolutePath().toString() + "': " + e.getMessage(), e);
			}
		}

		// The marker is written only after a wipe; if this write fails it is only logged, so the
		// next start finds no valid marker and wipes the directory again.
		if (recreated) {
			// Don't forget to refresh the configPkg
			try {
				Files.write(configPkgPath, expectedPkg.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.WRITE,
						StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.SYNC);
			} catch (IOException e) {
				LOGGER.error("An error happened while creating file '" + configPkgPath.toAbsolutePath().toString() + "'", e);
			}
		}

		this.configDirPath = configDirPath;

		loggingConfigurationFileAdministrator = new EcoObjectFileAdministrator<>(LOGGER, this.configDirPath, LoggingConfiguration.class);
		crawlerConfigurationFileAdministrator = new EcoObjectFileAdministrator<>(LOGGER, this.configDirPath, CrawlerConfiguration.class);

		LOGGER.info("Initialized [configDirPath='{}']", this.configDirPath.toAbsolutePath().toString());

		// The setters run before crawlerId is assigned; they write the default file and also fill
		// the cache, so the first get needs no disk read.
		if (!crawlerConfigurationFileAdministrator.fileExists()) {
			LOGGER.info("Crawler configuration doesn't exist on disk, let's create it with default values");
			setCrawlerConfiguration(defaultCrawlerConfiguration);
		}

		if (!loggingConfigurationFileAdministrator.fileExists()) {
			LOGGER.info("Logging configuration doesn't exist on disk, let's create it with default values");
			setLoggingConfiguration(defaultLoggingConfiguration);
		}

		final Path crawlerIdPath = this.configDirPath.resolve(CRAWLER_ID_FILENAME);

		// Checked first so that a directory at this path fails with a clear message rather than a
		// read or write error.
		if (Files.isDirectory(crawlerIdPath)) {
			throw new IllegalStateException(
					"Invalid crawler id file: '" + crawlerIdPath.toAbsolutePath().toString() + "' can't be a directory");
		}

		String crawlerIdToBeUsed = null;

		if (Files.notExists(crawlerIdPath)) {
			LOGGER.info("Crawler ID file doesn't exist on disk, let's create it at '{}'", crawlerIdPath.toAbsolutePath());
			// Generated only when no file exists; an existing file keeps the same id across
			// restarts.
			crawlerIdToBeUsed = UUID.randomUUID().toString();
			LOGGER.info("Generated new crawler ID '{}'", crawlerIdToBeUsed);
			try (BufferedWriter bw = Files.newBufferedWriter(crawlerIdPath, StandardCharsets.UTF_8, StandardOpenOption.WRITE,
					StandardOpenOption.CREATE, StandardOpenOption.SYNC)) {
				bw.write(crawlerIdToBeUsed);
			} catch (IOException e) {
				throw new IllegalStateException(
						"An error happened while creating crawler id file '" + crawlerIdPath.toAbsolutePath().toString() + "': "
								+ e.getMessage(),
						e);
			}
		} else {
			LOGGER.info("Crawler ID file exists on disk, let's read it at '{}'", crawlerIdPath.toAbsolutePath().toString());
			try (BufferedReader br = Files.newBufferedReader(crawlerIdPath, StandardCharsets.UTF_8)) {
				// Only the first line is used; an empty file yields null, which is rejected below.
				crawlerIdToBeUsed = br.readLine();
				LOGGER.info("Crawler ID '{}' will be reused", crawlerIdToBeUsed);
			} catch (IOException e) {
				throw new IllegalStateException(
						"An error happened while reader crawler id file '" + crawlerIdPath.toAbsolutePath().toString() + "' content: "
								+ e.getMessage(),
						e);
			}
		}

		// Rejects both an empty file and a first line that is empty.
		if (crawlerIdToBeUsed == null || crawlerIdToBeUsed.isEmpty()) {
			throw new IllegalStateException("Crawler ID can't be null or empty");
		}

		this.crawlerId = crawlerIdToBeUsed;
	}

	/**
	 * The string is checked with Strings.requireNotNullOrEmpty before Paths.get, then construction
	 * continues in the Path constructor.
	 */
	public ConfigurationManager(String configDirPathStr, CrawlerConfiguration defaultCrawlerConfiguration,
			LoggingConfiguration defaultLoggingConfiguration) {
		this(Paths.get(Strings.requireNotNullOrEmpty(configDirPathStr, "configDirPathStr")), defaultCrawlerConfiguration,
				defaultLoggingConfiguration);
	}

	@Override
	public String getCrawlerId() {
		return crawlerId;
	}

	@Override
	public CrawlerConfiguration getCrawlerConfiguration() {
		// Double-checked locking: the volatile field is read once; only when it is null does the
		// thread lock and read again, so one thread loads the file and the others reuse its
		// result.
		CrawlerConfiguration rawConfig = crawlerConfigCache;
		if (rawConfig == null) {
			synchronized (crawlerConfigCacheLock) {
				// Try again
				rawConfig = crawlerConfigCache;
				if (rawConfig == null) {

					try {
						// On IOException the cache stays null, so the next call tries the disk
						// again.
						rawConfig = crawlerConfigurationFileAdministrator.readFile();
					} catch (IOException e) {
						throw new RuntimeException("An error happened while reading crawler configuration: " + e.getMessage(), e);
					}

					// A file that fails validation throws here and is never cached.
					assertCrawlerConfigIsValid(rawConfig);

					// Recompute cache - it MUST NOT be null
					setCrawlerConfigCache(rawConfig);
				}
			}
		}

		// No need to keep the lock for so long, retrieve a copy
		return rawConfig.copy();
	}

	@Override
	public LoggingConfiguration getLoggingConfiguration() {
		// Same lazy, double-checked load as the crawler configuration, using the logging cache and
		// lock.
		LoggingConfiguration rawConfig = loggingConfigCache;
		if (rawConfig == null) {
			synchronized (loggingConfigCacheLock) {
				// Try again
				rawConfig = loggingConfigCache;
				if (rawConfig == null) {

					try {
						rawConfig = loggingConfigurationFileAdministrator.readFile();
					} catch (IOException e) {
						throw new RuntimeException("An error happened while reading logging configuration: " + e.getMessage(), e);
					}

					assertLoggingConfigIsValid(rawConfig);

					// Recompute cache - it MUST NOT be null
					setLoggingConfigCache(rawConfig);
				}
			}
		}

		// No need to keep the lock for so long, retrieve a copy
		return rawConfig.copy();
	}

	@Override
	public void setCrawlerConfiguration(CrawlerConfiguration config) {
		// A null config throws NullPointerException here, before anything is written.
		assertCrawlerConfigIsValid(config);

		// The copy is stamped and stored, so the caller's object keeps its own modification time.
		final CrawlerConfiguration configurationCopy = config.copy();

		synchronized (crawlerConfigCacheLock) {
			// Set a new modified timestamp
			configurationCopy.setLastModificationTimeInEpochMilli(Instant.now().toEpochMilli());

			try {
				final Path path = crawlerConfigurationFileAdministrator.writeFile(configurationCopy);
				LOGGER.info("Crawler configuration written to file '{}' [config.lastModifiedTimeInEpochMilli='{}']",
						path.toAbsolutePath().toString(), configurationCopy.getLastModificationTimeInEpochMilli());
			} catch (IOException e) {
				throw new RuntimeException("An error happened while writing crawler configuration: " + e.getMessage(), e);
			}

			// The cache changes only after a successful write; if writing fails, the previous
			// cached value stays.
			setCrawlerConfigCache(configurationCopy);
		}
	}

	@Override
	public void setLoggingConfiguration(LoggingConfiguration config) {
		// Same validate, copy, stamp, write, then cache sequence as for the crawler configuration.
		assertLoggingConfigIsValid(config);

		final LoggingConfiguration configurationCopy = config.copy();

		synchronized (loggingConfigCacheLock) {
			// Set a new modified timestamp
			configurationCopy.setLastModificationTimeInEpochMilli(Instant.now().toEpochMilli());

			try {
				final Path path = loggingConfigurationFileAdministrator.writeFile(configurationCopy);
				LOGGER.info("Logging configuration written to file '{}' [config.lastModifiedTimeInEpochMilli='{}']",
						path.toAbsolutePath().toString(), configurationCopy.getLastModificationTimeInEpochMilli());
			} catch (IOException e) {
				throw new RuntimeException("An error happened while writing logging configuration: " + e.getMessage(), e);
			}

			setLoggingConfigCache(configurationCopy);
		}
	}

	/**
	 * Called only while crawlerConfigCacheLock is held, from the lazy load and from the setter.
	 */
	private void setCrawlerConfigCache(CrawlerConfiguration configuration) {
		LOGGER.debug("Set crawler configuration cache [config.lastModifiedTimeInEpochMilli='{}']",
				configuration.getLastModificationTimeInEpochMilli());
		this.crawlerConfigCache = configuration;
	}

	private void setLoggingConfigCache(LoggingConfiguration configuration) {
		LOGGER.debug("Set logging configuration cache [config.lastModifiedTimeInEpochMilli='{}']",
				configuration.getLastModificationTimeInEpochMilli());
		this.loggingConfigCache = configuration;
	}

	/**
	 * Validates a new CrawlerConfigurationValidator each call; a failing configuration throws with
	 * the given message.
	 */
	private static final void assertCrawlerConfigIsValid(CrawlerConfiguration configuration) {
		Objects.requireNonNull(configuration, "crawlerConfig");
		EcoObjectHelper.validateAndThrowOnError(new Validator.CrawlerConfigurationValidator(), configuration, "Invalid crawler configuration");
	}

	private static final void assertLoggingConfigIsValid(LoggingConfiguration configuration) {
		Objects.requireNonNull(configuration, "loggingConfig");
		EcoObjectHelper.validateAndThrowOnError(new Validator.LoggingConfigurationValidator(), configuration, "Invalid logging configuration");
	}

	/**
	 * Returns true only when the file holds exactly one line equal to expectedPkg; one trailing
	 * line break still counts as one line, and any IOException counts as invalid.
	 */
	private static final boolean hasValidPkg(Path path, String expectedPkg) {
		if (Files.notExists(path)) {
			return false;
		} else {
			try {
				final List<String> strings = Files.readAllLines(path, StandardCharsets.UTF_8);
				return (strings != null && (strings.size() == 1) && expectedPkg.equals(strings.iterator().next()));
			} catch (IOException e) {
				return false;
			}
		}
	}
}
