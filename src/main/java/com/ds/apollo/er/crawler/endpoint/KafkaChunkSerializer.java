/*
 * Acts as the Kafka producer's value serializer, turning each Chunk into its protobuf bytes; the
 * topic and configuration are ignored and no state is held.
 */
package com.ds.apollo.er.crawler.endpoint;

import com.ds.bus.message.BusMessageProtos;

import java.util.Map;

import org.apache.kafka.common.serialization.Serializer;

public class KafkaChunkSerializer implements Serializer<BusMessageProtos.Chunk> {

	@Override
	public void configure(final Map<String, ?> configs, final boolean isKey) {
	}

	@Override
	public byte[] serialize(final String topic, final BusMessageProtos.Chunk chunk) {
		return chunk.toByteArray();
	}

	@Override
	public void close() {
	}
}
