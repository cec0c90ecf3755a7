package com.ds.apollo.er.crawler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ds.apollo.er.crawler.endpoint.KafkaChunkSerializer;
import com.ds.bus.message.BusMessageProtos.Chunk;
import com.ds.bus.message.BusMessageProtos.Message;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.producer.ProducerRecord;

/**
 * Puts sent bus message chunks back together, as a consumer of the topic does.
 */
public final class BusMessages {

    private BusMessages() {
    }

    /**
     * Parses the sent chunk bytes, as a consumer reads them, and joins the chunks of each message, in the order
     * messages were first sent.
     */
    public static List<Message> reassemble(final List<ProducerRecord<String, Chunk>> sent) throws InvalidProtocolBufferException {
        final KafkaChunkSerializer serializer = new KafkaChunkSerializer();
        // LinkedHashMap keeps the messages in the order of their first chunk.
        final Map<String, List<Chunk>> chunksByMessage = new LinkedHashMap<>();
        for (final ProducerRecord<String, Chunk> record : sent) {
            // Each chunk goes through the serializer and is parsed back, so the test checks the
            // bytes a consumer reads rather than the in-memory object.
            final Chunk chunk = Chunk.parseFrom(serializer.serialize(record.topic(), record.value()));
            chunksByMessage.computeIfAbsent(chunk.getMessageIdentifier(), k -> new ArrayList<>()).add(chunk);
        }
        final List<Message> messages = new ArrayList<>();
        for (final List<Chunk> chunks : chunksByMessage.values()) {
            // Chunks are joined by chunk id, whatever order they were sent in.
            chunks.sort(Comparator.comparingInt(Chunk::getChunkId));
            // A missing or duplicated chunk makes the count differ from the total given in the
            // chunk, and the test fails.
            assertEquals(chunks.size(), chunks.get(0).getNbChunks());
            ByteString data = ByteString.EMPTY;
            for (final Chunk chunk : chunks) {
                data = data.concat(chunk.getData());
            }
            messages.add(Message.parseFrom(data));
        }
        return messages;
    }
}
