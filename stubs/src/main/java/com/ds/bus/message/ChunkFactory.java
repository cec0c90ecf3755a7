// Stand-in for the bus message library's chunk factory: splits a serialized Message into Chunks
// small enough for one broker request.
package com.ds.bus.message;

import com.ds.bus.message.BusMessageProtos.Chunk;
import com.ds.bus.message.BusMessageProtos.Message;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.slf4j.Logger;

/**
 * Splits the protobuf bytes of a {@link Message} into {@link Chunk}s. Each chunk carries the
 * message identifier, its 0-based chunk id, the number of chunks and its slice of the bytes; the
 * concatenation of the data of chunks 0 to n-1 is the serialized message.
 */
public final class ChunkFactory {

    /**
     * Largest data slice of one chunk: half of the producer's default maximum request size, which
     * leaves room for the chunk's other fields and the record overhead.
     */
    private static final int MAX_CHUNK_DATA_SIZE = 512 * 1024;

    /**
     * Splits the message into chunks, in chunk id order. An empty message still gives one chunk.
     *
     * @param logger the logger of the caller
     * @param message the message to split, with its identifier set
     * @return the chunks, never empty
     */
    @Nonnull
    public static List<Chunk> chunk(@Nonnull final Logger logger, @Nonnull final Message message) {
        Objects.requireNonNull(message, "message");
        final ByteString bytes = message.toByteString();
        final int nbChunks = Math.max(1, (bytes.size() + MAX_CHUNK_DATA_SIZE - 1) / MAX_CHUNK_DATA_SIZE);
        final List<Chunk> chunks = new ArrayList<>(nbChunks);
        for (int chunkId = 0; chunkId < nbChunks; chunkId++) {
            final int start = chunkId * MAX_CHUNK_DATA_SIZE;
            chunks.add(Chunk.newBuilder()
                    .setMessageIdentifier(message.getIdentifier())
                    .setChunkId(chunkId)
                    .setNbChunks(nbChunks)
                    .setData(bytes.substring(start, Math.min(bytes.size(), start + MAX_CHUNK_DATA_SIZE)))
                    .build());
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Message '{}' of {} byte(s) split into {} chunk(s)", message.getIdentifier(), bytes.size(),
                    nbChunks);
        }
        return chunks;
    }

    private ChunkFactory() {
    }
}
