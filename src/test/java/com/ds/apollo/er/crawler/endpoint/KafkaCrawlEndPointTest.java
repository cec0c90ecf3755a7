/*
 * Checks KafkaCrawlEndPoint with Kafka's MockProducer, which holds sends until the test completes
 * or fails them one at a time. Orders travel as chunks; an order fires onIndexingOrderSent and is
 * registered in the TransactionStatusManager only once every chunk is acknowledged. A failed chunk
 * fires the failure callback instead, and an order that cannot be serialized is registered without
 * being sent. A run of failed sends marks the end point unreachable and closes the producer.
 */
package com.ds.apollo.er.crawler.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ds.apollo.er.crawler.BusMessages;
import com.ds.apollo.er.crawler.bus.DeleteRecordOrder;
import com.ds.apollo.er.crawler.bus.IIndexingOrder;
import com.ds.apollo.er.crawler.bus.NotificationKind;
import com.ds.apollo.er.crawler.bus.NotificationOrder;
import com.ds.apollo.er.crawler.bus.NotificationType;
import com.ds.apollo.er.crawler.bus.PutRecordOrder;
import com.ds.apollo.er.crawler.bus.TransactionOrder;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.event.TransactionStatusManager;
import com.ds.bus.message.BusMessageProtos.Chunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.kafka.clients.producer.MockProducer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;

/** Covers sending indexing orders and notifications to Kafka through {@link KafkaCrawlEndPoint}. */
class KafkaCrawlEndPointTest {

    private static final String TOPIC = "orders";

    /** Records the listener calls as "sent:<identifier>:<chunks>" / "failed:<identifier>:<chunkId>/<chunks>". */
    static final class Events implements ICrawlEndPointEventListener {
        final List<String> events = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onIndexingOrderChunkSendFailure(final IIndexingOrder order, final int chunkId,
                final int chunkCount, final Exception exception) {
            events.add("failed:" + order.getIdentifier() + ":" + chunkId + "/" + chunkCount);
        }

        @Override
        public void onIndexingOrderSent(final IIndexingOrder order, final int chunkCount) {
            events.add("sent:" + order.getIdentifier() + ":" + chunkCount);
        }
    }

    @Test
    void completesOrdersOnlyWhenAllChunksAreAckedAndReportsFailures() throws Exception {
        // With autoComplete false, each send stays pending until completeNext or errorNext,
        // letting the test acknowledge chunks one at a time.
        final MockProducer<String, Chunk> producer = newProducer(false);
        final TransactionStatusManager statusManager = new TransactionStatusManager();
        final Events events = new Events();
        final KafkaCrawlEndPoint endPoint = CrawlEndPoints.newKafkaCrawlEndPoint(producer, TOPIC);
        endPoint.registerEventListener(events);

        // A record larger than one chunk: completed by the last acknowledged chunk only.
        final String big = "x".repeat(600 * 1024);
        final Record bigRecord = new Record.Builder().withKeyValues(List.of("id", "physicalid", "type", "description"),
                List.of("40001.9", "P9", "Part", big)).build(RecordKind.BUSINESS_OBJECT, "tx-big");
        endPoint.sendIndexingOrders(List.of(new TransactionOrder("TenantA", "tx-big",
                List.of(new PutRecordOrder(bigRecord, "TenantA", "tx-big")))), statusManager);
        assertEquals(2, producer.history().size());
        // Only the first chunk is acknowledged: no event yet and the transaction is not
        // registered.
        assertTrue(producer.completeNext());
        assertTrue(events.events.isEmpty());
        assertTrue(statusManager.getSentTransactionsForTenant("TenantA").isEmpty());
        assertTrue(producer.completeNext());
        // The last acknowledgement completes the order, reporting a chunk count of 2 and
        // registering tx-big.
        assertEquals(List.of("sent:tx-big:2"), events.events);
        assertEquals(Set.of("tx-big"), statusManager.getSentTransactionsForTenant("TenantA"));
        // Reassembles the sent chunks and checks the description comes back intact.
        assertEquals(big, BusMessages.reassemble(producer.history()).get(0).getTransactionOrder().getOrders(0).getItem()
                .getAttributesOrThrow("description").getString());

        // A failed chunk is reported and the transaction is not registered as sent.
        events.events.clear();
        endPoint.sendIndexingOrders(List.of(new TransactionOrder("TenantA", "tx-fail", List.of(new DeleteRecordOrder(
                "P8", RecordKind.BUSINESS_OBJECT, "TenantA", "40001.8", "tx-fail")))), statusManager);
        // The single chunk of the delete order fails and is reported as chunk 0 of 1; tx-fail is
        // not registered.
        assertTrue(producer.errorNext(new RuntimeException("broker down")));
        assertEquals(List.of("failed:tx-fail:0/1"), events.events);
        assertEquals(Set.of("tx-big"), statusManager.getSentTransactionsForTenant("TenantA"));

        // An order that cannot be serialized is not sent, but its transaction is registered so it is not retried.
        endPoint.sendIndexingOrders(List.of(new TransactionOrder("TenantA", "tx-bad",
                List.of(new NotificationOrder(NotificationType.crawling, NotificationKind.SUCCESS, "TenantA", "",
                        null, null, "job-1")))), statusManager);
        assertEquals(3, producer.history().size());
        assertEquals(Set.of("tx-big", "tx-bad"), statusManager.getSentTransactionsForTenant("TenantA"));

        // Fifty consecutive failures make the end point unreachable and close the producer.
        for (int i = 1; i < 50; i++) {
            // Sent without a status manager and with a null transaction id.
            endPoint.sendIndexingOrders(List.of(new DeleteRecordOrder("P" + i, RecordKind.BUSINESS_OBJECT, "TenantA",
                    "40001." + i, null)));
            assertTrue(endPoint.isReachable());
            assertTrue(producer.errorNext(new RuntimeException("broker down")));
        }
        assertFalse(endPoint.isReachable());
        assertTrue(producer.closed());
    }

    /**
     * Keys are serialized as strings and chunk values by KafkaChunkSerializer.
     */
    private static MockProducer<String, Chunk> newProducer(final boolean autoComplete) {
        return new MockProducer<>(autoComplete, new StringSerializer(), new KafkaChunkSerializer());
    }
}
