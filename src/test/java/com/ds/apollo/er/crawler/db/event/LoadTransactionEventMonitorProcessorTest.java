package com.ds.apollo.er.crawler.db.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.SampleDatabase;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.FrameContextLocalCache;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;

import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loading a transaction of an event monitor into record events, through EventMonitorFacade.loadTransaction as the incremental crawl does. */
class LoadTransactionEventMonitorProcessorTest {

    private static final String MONITOR = "crawler_em";

    @TempDir
    Path dir;

    private TenantDatabaseContext context;

    @BeforeEach
    void setUp() throws Exception {
        context = SampleDatabase.newContextFactory(dir).makeContext("TenantA");
        EventMonitorManagementHelper.add(context, MONITOR, ERCrawlerConstants.Crawler.EventMonitor.SUPPORTED_EVENT_TYPES);
    }

    @AfterEach
    void tearDown() throws Exception {
        context.close();
    }

    private void append(String id, String time, String events) throws Exception {
        SampleDatabase.appendTransaction(dir.resolve("TenantA.json"), id, time, events);
    }

    private Transaction load(String transactionId) throws Exception {
        try (FrameContextLocalCache cache = new FrameContextLocalCache("test", false)) {
            return EventMonitorFacade.loadTransaction(context, MONITOR, transactionId, true, cache);
        }
    }

    /** Each event as kind:type:id:external id, for put events, or as DELETE kind:type:external id, sorted. */
    private static List<String> describe(Transaction transaction) {
        final TreeSet<String> events = new TreeSet<>();
        for (ITransactionEvent event : transaction.getEvents()) {
            if (event instanceof PutRecordEvent) {
                final PutRecordEvent put = (PutRecordEvent) event;
                events.add(put.getRecordKind() + ":" + put.getRecordType() + ":" + put.getRecordId() + ":" + put.getRecordExternalId());
            } else {
                final DeleteRecordEvent delete = (DeleteRecordEvent) event;
                events.add("DELETE " + delete.getRecordKind() + ":" + delete.getRecordType() + ":" + delete.getRecordExternalId());
            }
        }
        return List.copyOf(events);
    }

    @Test
    void turnsATransactionIntoPutAndDeleteRecordEvents() throws Exception {
        append("T0001", "2024-03-01T10:15:30Z", "{'event': 'modify', 'kind': 'businessobject', 'oid': '40001.1.1.1'},"
                + "{'event': 'create', 'kind': 'connection', 'oid': '41001.1.1.1'},"
                + "{'event': 'delete', 'kind': 'businessobject', 'oid': '40001.1.1.9', 'physicalid': 'A9', 'type': 'Part',"
                + " 'name': 'P-009', 'revision': 'A'}");
        final Transaction transaction = load("T0001");
        assertEquals(List.of("T0001", "TenantA", Instant.parse("2024-03-01T10:15:30Z")),
                List.of(transaction.getTransactionId(), transaction.getTenant(), transaction.getTransactionInstant()));
        assertEquals(List.of("BUSINESS_OBJECT:Part:40001.1.1.1:A1000000000000000000000000000001",
                "CONNECTION:EBOM:41001.1.1.1:A2000000000000000000000000000001",
                "DELETE BUSINESS_OBJECT:Part:A9"), describe(transaction));
    }

    @Test
    void keepsTheLastEventOfEachObjectOfTheRequestedTransactionOnly() throws Exception {
        append("T0001", "2024-03-01T10:15:30Z", "{'event': 'create', 'kind': 'businessobject', 'oid': '40001.1.1.2'}");
        append("T0002", "2024-03-01T10:16:00Z", "{'event': 'modify', 'kind': 'connection', 'oid': '41001.1.1.2'},"
                + "{'event': 'delete', 'kind': 'connection', 'oid': '41001.1.1.2'},"
                + "{'event': 'modify', 'kind': 'admin', 'type': 'relationship', 'oid': 'R-2', 'name': 'Part Specification'},"
                + "{'event': 'delete', 'kind': 'admin', 'type': 'attribute', 'oid': 'A-9', 'name': 'Color'},"
                + "{'event': 'modify', 'kind': 'admin', 'type': 'program', 'oid': 'PR-1', 'name': 'Any'}");
        assertEquals(List.of("BUSINESS_OBJECT:Part:40001.1.1.2:A1000000000000000000000000000002"), describe(load("T0001")));
        // a later delete of the same object wins; admin names may hold spaces; admin kinds not crawled are left out
        assertEquals(List.of("DELETE ATTRIBUTE:Color:A-9", "DELETE CONNECTION:Part Specification:A2000000000000000000000000000002",
                "RELATIONSHIP:" + RecordKind.RELATIONSHIP.getERDataModelClass().getFullyQualifiedName() + ":Part Specification:R-2"),
                describe(load("T0002")));
    }
}
