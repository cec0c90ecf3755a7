package com.ds.apollo.er.crawler.endpoint;

import com.ds.bus.message.BusMessageProtos;

import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.producer.Producer;

/**
 * Factory methods to initialize a crawl end point.
 *
 */
public class CrawlEndPoints {

	private CrawlEndPoints() {
	}

	/**
	 *
	 * @param kafkaServers List of comma separated (&quot;,&quot;) Kafka listener
	 * 		  servers url, for example: 'localhost:9092,localhost:9093' etc ...
	 *
	 * @param kafkaProperties Kafka Producer properties. Check <a
	 * href="https://kafka.apache.org/documentation.html#producerconfigs">Producer
	 * Config</a> doc for a list of properties.
	 *
	 * @param kafkaTopic the target Kafka topic accepting delivered messages
	 *
	 */
	public static final KafkaCrawlEndPoint newKafkaCrawlEndPoint(final String kafkaProducerId,
			final List<String> kafkaServers, final Map<String, String> kafkaProperties, final String kafkaTopic) {
		// An empty list is rejected here because it would produce an empty bootstrap servers
		// string.
		if ((kafkaServers == null) || (kafkaServers.isEmpty())) {
			throw new RuntimeException("Kafka servers addresses can't be null or empty");
		}
		// The producer is created eagerly, so configuration errors surface from this factory call.
		return new KafkaCrawlEndPoint(kafkaProducerId, kafkaServers, kafkaProperties, kafkaTopic);
	}

	/**
	 *
	 * @param kafkaProducer Kafka Producer configured to produce orders for the
	 *                      targeted ES Crawler instance.
	 *
	 * @param kafkaTopic the target Kafka topic accepting delivered messages
	 *
	 */
	public static final KafkaCrawlEndPoint newKafkaCrawlEndPoint(
			final Producer<String, BusMessageProtos.Chunk> kafkaProducer, final String kafkaTopic) {
		// The caller keeps ownership of settings, but closing the end point closes this producer
		// too.
		return new KafkaCrawlEndPoint(kafkaProducer, kafkaTopic);
	}

	/**
	 * @return a new crawl end point that <em>ignores</em> any indexing orders
	 * put on this dummy end point.
	 */
	public static final VoidCrawlEndPoint newVoidCrawlEndPoint() {
		// Always reachable; transaction orders are still registered as sent when a manager is
		// given.
		return new VoidCrawlEndPoint();
	}
}
