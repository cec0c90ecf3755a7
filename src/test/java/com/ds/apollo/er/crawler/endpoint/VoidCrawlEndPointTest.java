/*
 * Checks that the void end point drops orders yet treats each transaction as sent: the listener
 * hears one sent event with a chunk count of 1, and the status manager registers the transaction
 * for its tenant.
 */
package com.ds.apollo.er.crawler.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ds.apollo.er.crawler.bus.DeleteRecordOrder;
import com.ds.apollo.er.crawler.bus.TransactionOrder;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.event.TransactionStatusManager;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Covers {@link VoidCrawlEndPoint}: orders are dropped, yet transactions count as sent and listeners hear so. */
class VoidCrawlEndPointTest {

    @Test
    void registersTransactionAsSentAndNotifiesListeners() throws Exception {
        // Reuses the recording listener of the Kafka test, so events take the same
        // "sent:<id>:<chunks>" form.
        final KafkaCrawlEndPointTest.Events events = new KafkaCrawlEndPointTest.Events();
        final TransactionStatusManager statusManager = new TransactionStatusManager();
        final TransactionOrder transaction = new TransactionOrder("TenantB", "tx-7", List.of(new DeleteRecordOrder(
                "B1", RecordKind.BUSINESS_OBJECT, "TenantB", "40002.1", "tx-7")));
        // try-with-resources closes the end point before the asserts, which show that the events
        // were already delivered by then.
        try (ICrawlEndPoint endPoint = CrawlEndPoints.newVoidCrawlEndPoint()) {
            endPoint.registerEventListener(events);
            endPoint.sendIndexingOrders(List.of(transaction), statusManager);
        }
        assertEquals(List.of("sent:tx-7:1"), events.events);
        assertEquals(Set.of("tx-7"), statusManager.getSentTransactionsForTenant("TenantB"));
    }
}
