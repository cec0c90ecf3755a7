package com.ds.apollo.er.crawler.endpoint;

import com.ds.bus.message.BusMessageProtos;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.StringSerializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class KafkaProducerFactory {

	private static final Logger LOGGER = LoggerFactory.getLogger(KafkaProducerFactory.class);

	private KafkaProducerFactory() {
	}

	/**
	 * @param kafkaClientIdSuffix
	 *            Kafka client id suffix used to create it: &quot;er-crawler_&quot;
	 *            + kafkaClientIdSuffix
	 * @param kafkaListeners
	 *            List of comma separated (&quot;,&quot;) Kafka listener
	 *            addresses, for example: 'localhost:9092,localhost:9093' etc ...
	 * @param kafkaProducerOptions
	 *            Kafka Producer properties. Check <a href=
	 *            "https://kafka.apache.org/documentation.html#producerconfigs">Producer
	 *            Config</a> doc for a list of properties.
	 * @return A new Kafka Producer instance configured with the given properties
	 */
	public static final Producer<String, BusMessageProtos.Chunk> create(@Nonnull final String kafkaClientIdSuffix,
			@Nonnull final List<String> kafkaListeners,
			@Nullable final Map<String, String> kafkaProducerOptions) {
		final Properties properties = new Properties();
		// Copy the given producer options after validating their names
		if (kafkaProducerOptions != null) {
			// Only names the Kafka producer recognizes are accepted, so typos fail fast instead of
			// being silently ignored.
			final Set<String> validConfigNames = ProducerConfig.configNames();

			for (final String optionName : kafkaProducerOptions.keySet()) {
				if (!validConfigNames.contains(optionName)) {
					final String exceptionMessage = "Invalid or unsupported Kafka producer property '" + optionName
							+ "'";
					throw new IllegalArgumentException(exceptionMessage);
				}
			}

			// Options are copied before the fixed settings below, so bootstrap servers, client id,
			// retries, acks and serializers always override anything given here.
			properties.putAll(kafkaProducerOptions);
		}
		// Set the bootstrap servers and the client ID
		properties.put(CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG, kafkaListeners.stream()
				.collect(Collectors.joining(",")));
		properties.put(ProducerConfig.CLIENT_ID_CONFIG, "er-crawler_" + kafkaClientIdSuffix);
		// Retries effectively without limit; failures then surface mostly through delivery
		// timeouts.
		properties.put(ProducerConfig.RETRIES_CONFIG, Integer.MAX_VALUE);
		// An acks value of -1 waits for all in-sync replicas before a send counts as successful.
		properties.put(ProducerConfig.ACKS_CONFIG, "-1");
		// Predefine serializers
		try {
			properties.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG,
					Class.forName(StringSerializer.class.getName()));
			properties.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG,
					Class.forName(KafkaChunkSerializer.class.getName()));
		} catch (final ClassNotFoundException cnfe) {
			throw new RuntimeException("Failed to load Kafka Producer serializers", cnfe);
		}
		// Initialize Kafka
		final KafkaProducer<String, BusMessageProtos.Chunk> kafkaProducer = new KafkaProducer<>(properties);
		// Values are logged verbatim, so any credential passed in the options appears in debug
		// output.
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Created Kafka Producer, configuration: {}",
					createKafkaProducerPropertiesDebugString(properties));
		}
		return kafkaProducer;
	}

	/**
	 * @param properties
	 *            the properties to build a string representation
	 * @return a multi lines string representation of the given properties,
	 *         starting with {@link System#lineSeparator()}
	 */
	private static final String createKafkaProducerPropertiesDebugString(final Properties properties) {
		final StringBuilder debugStringBuilder = new StringBuilder();
		for (final Map.Entry<Object, Object> prop : properties.entrySet()) {
			debugStringBuilder.append(System.lineSeparator()).append("\t").append(prop.getKey())
					.append("='").append(prop.getValue()).append("'");
		}
		return debugStringBuilder.toString();
	}
}
