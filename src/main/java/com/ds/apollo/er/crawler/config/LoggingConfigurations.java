/*
 * Builds the default logging configuration with the bus message, crawler, indexer and Kafka
 * loggers.
 */
package com.ds.apollo.er.crawler.config;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.config.v2.LogLevel;
import com.ds.apollo.er.crawler.config.v2.LoggerConfiguration;
import com.ds.apollo.er.crawler.config.v2.LoggingConfiguration;

import java.util.ArrayList;
import java.util.List;

public class LoggingConfigurations {
	public static final LoggingConfiguration newDefaultLoggingConfiguration() {
		LoggingConfiguration c = new LoggingConfiguration();
		List<LoggerConfiguration> loggers = new ArrayList<>();
		// Bus message, crawler and indexer start at INFO, while Kafka starts at WARN, so it logs
		// only warnings and errors.
		loggers.add(new LoggerConfiguration().withName(ERCrawlerConstants.Logging.Logger.BUS_MESSAGE.getName()).withLevel(LogLevel.INFO));
		loggers.add(new LoggerConfiguration().withName(ERCrawlerConstants.Logging.Logger.CRAWLER.getName()).withLevel(LogLevel.INFO));
		loggers.add(new LoggerConfiguration().withName(ERCrawlerConstants.Logging.Logger.INDEXER.getName()).withLevel(LogLevel.INFO));
		loggers.add(new LoggerConfiguration().withName(ERCrawlerConstants.Logging.Logger.KAFKA.getName()).withLevel(LogLevel.WARN));
		c.withLoggers(loggers);
		return c;
	}

	private LoggingConfigurations() {
		// Utility class
	}
}
