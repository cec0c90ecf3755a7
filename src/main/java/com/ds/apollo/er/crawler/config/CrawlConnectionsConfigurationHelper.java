package com.ds.apollo.er.crawler.config;

import com.ds.apollo.er.crawler.config.CrawlConnectionsConfigurationProtos.CrawlConnectionsConfiguration;
import com.ds.apollo.er.crawler.config.CrawlConnectionsConfigurationProtos.EnoviaServerConnectionConfiguration;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Reads the connections configuration.
 */
public final class CrawlConnectionsConfigurationHelper {

	/**
	 * The configuration carries no location for its server connections, so the nearest one is the first one
	 * listed.
	 *
	 * @throws IllegalStateException if no server connection is configured
	 */
	public static EnoviaServerConnectionConfiguration findNearestEnoviaServerConnection(CrawlConnectionsConfiguration configuration) {
		Objects.requireNonNull(configuration, "configuration");
		if (configuration.getServerConnectionsCount() == 0) {
			throw new IllegalStateException("No server connection configured");
		}
		// The count check above makes index 0 present. It is the first connection listed in the
		// configuration.
		return configuration.getServerConnections(0);
	}

	/**
	 * @throws IllegalArgumentException if the URL is empty
	 */
	public static String getEnoviaServerUrl(EnoviaServerConnectionConfiguration connection) {
		Objects.requireNonNull(connection, "connection");
		// An unset protobuf string field reads as empty, so an unset URL is rejected here as well.
		return Strings.requireNotNullOrEmpty(connection.getUrl(), "url");
	}

	/**
	 * Kafka broker addresses ("host:port"), empty when no Kafka servers are configured.
	 */
	public static List<String> getKafkaServersAddresses(CrawlConnectionsConfiguration configuration) {
		Objects.requireNonNull(configuration, "configuration");
		// This is an unmodifiable copy, so callers can neither change the configuration's list nor
		// see later changes to it.
		return List.copyOf(configuration.getKafkaServersConfiguration().getAddressesList());
	}

	/**
	 * Extra Kafka producer properties, empty when none are configured.
	 */
	public static Map<String, String> getKafkaServersProperties(CrawlConnectionsConfiguration configuration) {
		Objects.requireNonNull(configuration, "configuration");
		// This is an unmodifiable copy, so callers cannot change the configuration's property map.
		return Map.copyOf(configuration.getKafkaServersConfiguration().getPropertiesMap());
	}

	private CrawlConnectionsConfigurationHelper() {
		// Utility class
	}
}
