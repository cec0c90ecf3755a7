/*
 * Before each test, copies the sample database, gets TenantA's context, appends T0, adds event
 * monitor m, then appends T1 and T2; only transactions appended after the monitor was added are
 * expected to be listed. Events are written as JSON with single quotes through
 * SampleDatabase.appendTransaction. The tests cover listing with timestamps, loading transactions
 * into events, purging, list limits, keeping one event per object and refusing an unknown monitor
 * or tenant.
 */
package com.ds.apollo.er.crawler.db.event;

import static com.ds.apollo.er.crawler.data.RecordKind.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.SampleDatabase;
import com.ds.apollo.er.crawler.db.FrameContextLocalCache;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextsTLCache;

import java.nio.file.Path;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Covers EventMonitorFacade: listing, loading and purging the transactions a tenant's event monitor logged. */
class EventMonitorFacadeTest {

    /**
     * Single quotes become double quotes when appendTransaction parses the events.
     */
    private static final String MODIFY_PART = "{'event':'modify','kind':'businessobject','oid':'40001.1.1.1'}";
    private static final String DELETE_SPEC = "{'event':'delete','kind':'connection','oid':'41001.1.1.2'}";
    /**
     * A modify of 40001.1.1.1 is expected to load as this put event of type Part.
     */
    private static final PutRecordEvent PUT_PART = new PutRecordEvent("40001.1.1.1", BUSINESS_OBJECT, "Part", "A1000000000000000000000000000001");

    @TempDir
    Path dir;
    private TenantDatabaseContextsTLCache provider;
    private TenantDatabaseContext ctx;

    @BeforeEach
    void addMonitor() throws Exception {
        this.provider = new TenantDatabaseContextsTLCache(SampleDatabase.newContextFactory(dir), 4, 60);
        this.ctx = provider.getTenantDatabaseContext("TenantA");
        // Appended before the monitor exists, so T0 is never listed or counted.
        append("T0", "2024-03-01T10:00:00Z", MODIFY_PART);
        EventMonitorManagementHelper.add(ctx, "m", ERCrawlerConstants.Crawler.EventMonitor.SUPPORTED_EVENT_TYPES);
        // The time has microseconds, used by the timestamp check below.
        append("T1", "2024-03-01T10:15:30.123456Z", MODIFY_PART + "," + DELETE_SPEC);
        append("T2", "2024-03-01T10:16:00Z", "{'event':'create','kind':'admin','type':'attribute','oid':'A-9','name':'Color'}");
    }

    @AfterEach
    void close() throws Exception {
        provider.close();
    }

    @Test
    void listsLoadsAndPurgesTransactionsLoggedAfterTheMonitorWasAdded() throws Exception {
        final EventMonitorFacade facade = new EventMonitorFacade(provider);
        final List<TransactionDetails> listed = facade.listTransactions("TenantA", "m");
        assertEquals(List.of("T1", "T2"), ids(listed));
        // The listed timestamp is in microseconds since the epoch, so the .123456 fraction is
        // kept.
        assertEquals(ChronoUnit.MICROS.between(Instant.EPOCH, Instant.parse("2024-03-01T10:15:30.123456Z")), listed.get(0).getTimestamp());

        final Transaction t1;
        // The cache lives only for this load and is closed right after it.
        try (FrameContextLocalCache cache = new FrameContextLocalCache("load", false)) {
            t1 = EventMonitorFacade.loadTransaction(ctx, "m", "T1", true, cache);
        }
        // The transaction instant is truncated to whole seconds, unlike the listed timestamp.
        assertEquals(Instant.parse("2024-03-01T10:15:30Z"), t1.getTransactionInstant());
        // Compared as sets since event order is not asserted; deleting connection 41001.1.1.2 is
        // expected to give a delete event of type Part Specification.
        assertEquals(Set.of(PUT_PART, new DeleteRecordEvent("A2000000000000000000000000000002", CONNECTION, "Part Specification", "41001.1.1.2")),
                new HashSet<>(t1.getEvents()));
        assertFalse(((PutRecordEvent) t1.getEvents().stream().filter(e -> e instanceof PutRecordEvent).findFirst().get()).hasInvalidOwnershipVectors());

        // Only T1 is purged; T2 stays listed.
        EventMonitorFacade.purgeTransactions(ctx, "m", Set.of("T1"));
        assertEquals(List.of("T2"), ids(facade.listTransactions("TenantA", "m")));
    }

    @Test
    void limitsKeepsLastEventPerObjectAndRejectsUnknownMonitor() throws Exception {
        // T3 creates then modifies one object, and T4 modifies then deletes it, to check that one
        // event per object is kept.
        append("T3", "2024-03-01T10:17:00Z", "{'event':'create','kind':'businessobject','oid':'40001.1.1.1'}," + MODIFY_PART);
        append("T4", "2024-03-01T10:18:00Z", MODIFY_PART + ",{'event':'delete','kind':'businessobject','oid':'40001.1.1.1'}");
        // A limit of 1 returns the first transaction, and so does a limit of 0 here.
        assertEquals(List.of("T1"), ids(EventMonitorFacade.listTransactions(ctx, "m", 1)));
        assertEquals(List.of("T1"), ids(EventMonitorFacade.listTransactions(ctx, "m", 0)));
        // T1 to T4 are counted, 4 in all; T0 is not.
        assertEquals(4, EventMonitorFacade.countTransactions(ctx, "m"));

        // Transactions come back in the requested order, not in log order.
        final List<Transaction> loaded = EventMonitorFacade.loadTransactions(ctx, "m", List.of("T4", "T2", "T3"));
        assertEquals(List.of("T4", "T2", "T3"), loaded.stream().map(Transaction::getTransactionId).collect(Collectors.toList()));
        // T4's modify and delete of the same object collapse to the delete alone.
        assertEquals(List.of(new DeleteRecordEvent("A1000000000000000000000000000001", BUSINESS_OBJECT, "Part", "40001.1.1.1")),
                loaded.get(0).getEvents());
        // An admin create is expected as a put event keyed by its name, Color, with the ER data
        // model class name as its type.
        assertEquals(List.of(new PutRecordEvent("Color", ATTRIBUTE, ATTRIBUTE.getERDataModelClass().getFullyQualifiedName(), "A-9")),
                loaded.get(1).getEvents());
        assertEquals(List.of(PUT_PART), loaded.get(2).getEvents());
        // T3's create and modify collapse to one put, and the kept event carries sequence number
        // 2, the later of the two.
        assertEquals(2, loaded.get(2).getEvents().get(0).getSequenceNumber());

        final EventMonitorFacade facade = new EventMonitorFacade(provider);
        // Both an unknown monitor and an unknown tenant throw UnknownEventMonitorException.
        assertThrows(UnknownEventMonitorException.class, () -> facade.listTransactions("TenantA", "other"));
        assertThrows(UnknownEventMonitorException.class, () -> facade.countTransactions("TenantB", "m"));
    }

    private static List<String> ids(final List<TransactionDetails> transactions) {
        return transactions.stream().map(TransactionDetails::getTransactionId).collect(Collectors.toList());
    }

    /**
     * Every append writes to TenantA.json in the copy, never to the sample.
     */
    private void append(final String id, final String time, final String events) throws Exception {
        SampleDatabase.appendTransaction(dir.resolve("TenantA.json"), id, time, events);
    }
}
