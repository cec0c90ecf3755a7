package com.ds.apollo.er.crawler.endpoint;

import com.ds.apollo.er.crawler.bus.IIndexingOrder;
import com.ds.apollo.er.crawler.bus.IndexingOrderSerializer;
import com.ds.apollo.er.crawler.bus.TransactionOrder;
import com.ds.apollo.er.crawler.db.event.TransactionStatusManager;
import com.ds.apollo.er.crawler.util.Strings;
import com.ds.bus.message.BusMessageProtos;
import com.ds.bus.message.ChunkFactory;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.errors.RetriableException;
import org.slf4j.Logger;

/**
 * A crawl end point that writes indexing orders to Kafka.
 *
 */
@ThreadSafe
class KafkaCrawlEndPoint extends AbstractCrawlEndPoint {

	/**
	 * {@link Callback} implementation that are used to handle indexing order
	 * chunk send result.
	 */
	private static final class IndexingOrderChunkSendCallback implements Callback {
		@Nonnull
		private final Logger logger;
		@Nonnull
		private final Producer<String, BusMessageProtos.Chunk> producer;
		@Nonnull
		private final IIndexingOrder indexingOrder;
		private final int chunkId;
		private final int totalChunks;
		private final AtomicInteger sentChunksCounter;
		@Nonnull
		private final MutableCrawlEndPointStats endPointStats;
		@Nonnull
		private final Set<ICrawlEndPointEventListener> eventListeners;
		@Nullable
		private final SentTransactionRegistrant sentTransactionRegistrant;

		/**
		 * @param logger
		 *            the Crawl end point logger
		 * @param producer
		 *            the Kafka producer used to send the indexing order
		 * @param indexingOrder
		 *            the indexing order that will be send
		 * @param chunkId
		 *            the 0 based id of the chunk that will be send
		 * @param totalChunks
		 *            the chunk count
		 * @param sentChunksCounter
		 *            the counter used to count how many chunks have been
		 *            successfully sent for this indexing order. Must be
		 *            thread safe.
		 * @param endPointStats
		 *            the {@link MutableCrawlEndPointStats} that will be
		 *            updated with totalSentBytes and totalSentOrders
		 * @param eventListeners
		 *            the event listeners that must be notified on
		 *            successfully send or on failure
		 * @param transactionStatusManager
		 *            the status manager to track sent transactions for this
		 *            order
		 */
		public IndexingOrderChunkSendCallback(final Logger logger,
				final Producer<String, BusMessageProtos.Chunk> producer,
				final IIndexingOrder indexingOrder, final int chunkId, final int totalChunks,
				final AtomicInteger sentChunksCounter, final MutableCrawlEndPointStats endPointStats,
				final Set<ICrawlEndPointEventListener> eventListeners,
				final TransactionStatusManager transactionStatusManager) {
			this.logger = Objects.requireNonNull(logger, "logger");
			this.producer = Objects.requireNonNull(producer, "producer");
			this.indexingOrder = Objects.requireNonNull(indexingOrder, "indexingOrder");
			this.chunkId = chunkId;
			this.totalChunks = totalChunks;
			this.sentChunksCounter = Objects.requireNonNull(sentChunksCounter, "sentChunksCounter");
			this.endPointStats = Objects.requireNonNull(endPointStats, "crawlEndPointStats");
			this.eventListeners = Objects.requireNonNull(eventListeners, "eventListeners");
			// Without a manager no registrant is built, so transaction orders complete without
			// being recorded as sent.
			if (transactionStatusManager != null) {
				sentTransactionRegistrant = new SentTransactionRegistrant(logger, transactionStatusManager);
			} else {
				sentTransactionRegistrant = null;
			}
		}

		@Override
		public void onCompletion(RecordMetadata metadata, Exception exception) {
			// exception will be non null if an error occurred while trying to
			// send this chunk, see Kafka Doc:
			// An exception instance is provided in case of failure and
			// metadata will be null
			if (exception != null) {
				// exception, notify listeners and track consecutive send
				// exceptions;
				final int consecutiveSendExceptions = this.endPointStats.addConsecutiveSendExceptionsAndGet(1);
				String errorType;
				if (exception instanceof RetriableException) {
					errorType = "retriable";
				} else {
					errorType = "fatal";
				}
				logger.error(
						"A {} error happened while sending indexing order chunk '{}/{}': '{}' [consecutiveSendExceptions='{}']",
						errorType, (chunkId + 1), totalChunks, exception.getMessage(), consecutiveSendExceptions,
						exception);
				// Notify for failed chunk
				for (final ICrawlEndPointEventListener eventListener : eventListeners) {
					eventListener.onIndexingOrderChunkSendFailure(indexingOrder, chunkId, totalChunks, exception);
				}

				// Reaching the threshold also makes isReachable false. Closing with a zero timeout
				// drops pending records, and later sends on the closed producer fail.
				if (consecutiveSendExceptions >= MAX_CONSECUTIVE_SEND_ERRORS) {
					logger.error("Reached '{}' consecutive send errors, closing Kafka producer",
							MAX_CONSECUTIVE_SEND_ERRORS);
					this.producer.close(Duration.ofMillis(0));
				}
			} else {
				// no exception, increment sent order count and report stats
				this.endPointStats.setConsecutiveSendExceptions(0);
				if (logger.isTraceEnabled()) {
					// metadata will be non null if if chunk send succeed
					logger.trace(
							"Indexing order chunk '{}/{}' sent successfully '{}' [topic='{}', partition='{}', offset='{}', timestamp='{}']",
							(chunkId + 1), totalChunks, indexingOrder.toString(), metadata.topic(),
							metadata.partition(), metadata.offset(), metadata.timestamp());
				}

				// Completion fires exactly once per order, on whichever callback reaches
				// totalChunks; chunks can succeed in any order. If one chunk fails, the order
				// never completes.
				if (this.sentChunksCounter.incrementAndGet() == totalChunks) {
					if (sentTransactionRegistrant != null) {
						indexingOrder.accept(sentTransactionRegistrant);
					}
					this.endPointStats.addSentOrders(1);
					for (final ICrawlEndPointEventListener eventListener : eventListeners) {
						eventListener.onIndexingOrderSent(indexingOrder, totalChunks);
					}
				}
				// Bytes are counted per successful chunk, so a partially sent order still adds to
				// the total.
				this.endPointStats.addSentBytes(metadata.serializedValueSize());
			}
		}
	}

	/**
	 * Local {@link IndexingOrderSerializer}, re-used for every call to
	 * {@link #sendIndexingOrders(Iterable)}.
	 */
	@Nonnull
	private static final ThreadLocal<IndexingOrderSerializer> LOCAL_INDEXING_ORDER_SERIALIZER = new ThreadLocal<IndexingOrderSerializer>() {
		// One serializer per thread, so concurrent senders never share one instance.
		@Override
		protected IndexingOrderSerializer initialValue() {
			return new IndexingOrderSerializer();
		}
	};
	/**
	 * Fifty consecutive failed chunk sends, across all orders, close the producer.
	 */
	private static final int MAX_CONSECUTIVE_SEND_ERRORS = 50;
	@Nonnull
	private final Producer<String, BusMessageProtos.Chunk> producer;
	@Nonnull
	private final String topic;
	@Nonnull
	private final MutableCrawlEndPointStats endPointStats = new MutableCrawlEndPointStats();

	public KafkaCrawlEndPoint(final Producer<String, BusMessageProtos.Chunk> producer, @Nonnull final String topic) {
		this.producer = Objects.requireNonNull(producer, "producer");
		this.topic = Strings.requireNotNullOrEmpty(topic, "topic");
	}

	/**
	 * @param producerId
	 *            the Kafka producer instance to create id.
	 *
	 * @param kafkaServers
	 *            List of comma separated (&quot;,&quot;) Kafka listener
	 *            servers url, for example: 'localhost:9092,localhost:9093'
	 *            etc ...
	 *
	 * @param kafkaProperties
	 *            Kafka Producer properties. Check <a href=
	 *            "https://kafka.apache.org/documentation.html#producerconfigs">Producer
	 *            Config</a> doc for a list of properties.
	 *
	 * @param topic
	 *            the target Kafka topic accepting delivered messages
	 *
	 */
	public KafkaCrawlEndPoint(@Nonnull final String producerId,
			@Nonnull final List<String> kafkaServers,
			@Nullable final Map<String, String> kafkaProperties, @Nonnull final String topic) {
		Strings.requireNotNullOrEmpty(producerId, "producerId");
		Objects.requireNonNull(kafkaServers, "kafkaServersAddresses");
		this.topic = Strings.requireNotNullOrEmpty(topic, "topic");
		this.producer = KafkaProducerFactory.create(producerId, kafkaServers, kafkaProperties);
	}

	@Override
	public void flush() {
		producer.flush();
	}

	@Override
	public ICrawlEndPointStats getStats() {
		return endPointStats;
	}

	public String getTopic() {
		return topic;
	}

	@Override
	public boolean isReachable() {
		return endPointStats.getTotalConsecutiveSendExceptions() < MAX_CONSECUTIVE_SEND_ERRORS;
	}

	@Override
	protected void sendIndexingOrder(@Nonnull final IIndexingOrder indexingOrder,
			final TransactionStatusManager transactionStatusManager) {
		// Serialize the order, send as many chunks as required to complete
		// the indexing order.
		BusMessageProtos.Message serializedIndexingOrder = null;
		try {
			// A serialization failure is logged and swallowed so the remaining orders in the batch
			// still go out.
			serializedIndexingOrder = LOCAL_INDEXING_ORDER_SERIALIZER.get().serialize(indexingOrder);
		} catch (final RuntimeException e) {
			logger.error("Failed to serialize order {{}{}{}}", System.lineSeparator(),
					indexingOrder.toString(), System.lineSeparator(), e);
		}
		if (serializedIndexingOrder != null) {
			// Orders without an identifier are dropped without notifying listeners or registering
			// transactions.
			if ((serializedIndexingOrder.getIdentifier() == null) || serializedIndexingOrder.getIdentifier().isEmpty()) {
				logger.warn("Serialized order won't be sent and will be ignored, no identifier set: '{}'",
						serializedIndexingOrder);
			} else {
				if (logger.isTraceEnabled()) {
					logger.trace("Serialized order '{}':{}{}", indexingOrder.getIdentifier(),
							System.lineSeparator(), serializedIndexingOrder.toString());
				}
				// Use the chunk factory to generate chunks and send them.
				sendSerializedIndexingOrderChunks(indexingOrder,
						ChunkFactory.chunk(logger, serializedIndexingOrder),
						transactionStatusManager);
			}
		} else if ((transactionStatusManager != null) && (indexingOrder instanceof TransactionOrder)) {
			((TransactionOrder) indexingOrder).getPhysicalTransactionsIds()
					.forEach(transactionId -> transactionStatusManager
							.registerSentTransaction(indexingOrder.getTenant(), transactionId));
		}
	}

	/**
	 * Send a list of message chunks to the Kafka producer.
	 *
	 * @param indexingOrder
	 *            the corresponding indexing order.
	 *
	 * @param serializedChunks
	 *            the list of chunks that compose the serialized request.
	 *
	 * @param transactionStatusManager
	 *            A {@link TransactionStatusManager}, if provided will register
	 *            transaction orders that have been successfully sent to the
	 *            crawl end point.
	 */
	protected void sendSerializedIndexingOrderChunks(@Nonnull final IIndexingOrder indexingOrder,
			@Nonnull final List<BusMessageProtos.Chunk> serializedChunks,
			final TransactionStatusManager transactionStatusManager) {
		// Send all the chunks
		final AtomicInteger sentChunksCounter = new AtomicInteger(0);
		// All chunks share one counter, which lets the callbacks detect when every chunk of this
		// order has been acknowledged.
		for (final BusMessageProtos.Chunk serializedChunk : serializedChunks) {
			ProducerRecord<String, BusMessageProtos.Chunk> producerRecord;
			// Keying by transaction id sends every chunk of a transaction to the same partition,
			// keeping chunk order. Unkeyed records may spread across partitions.
			if (indexingOrder.getTransactionId() != null) {
				producerRecord = new ProducerRecord<>(topic, indexingOrder.getTransactionId(),
						serializedChunk);
			} else {
				producerRecord = new ProducerRecord<>(topic, serializedChunk);
			}
			// Send is asynchronous; the result is handled only in the callback.
			this.producer.send(producerRecord,
					new IndexingOrderChunkSendCallback(logger, this.producer, indexingOrder,
							serializedChunk.getChunkId(), serializedChunk.getNbChunks(),
							sentChunksCounter, endPointStats, eventListeners,
							transactionStatusManager));
		}
	}

	@Override
	protected void onClose() {
		// Blocks until buffered records are sent or the client's default timeout expires.
		this.producer.close();
	}
}
