/*
 * Exercises the static monitor helpers against a sample tenant database in a temporary directory.
 * The first test writes through a context from the sample factory, appends a modify transaction to
 * the tenant's JSON file, then opens a second factory on the same directory URI. It checks that
 * the rename and the property survived, and that clear, removeProperty and delete each take effect
 * in turn. The second test checks that add reports false for an existing name and that a monitor's
 * event types end up equal to the supported set.
 */
package com.ds.apollo.er.crawler.db.event;

import static com.ds.apollo.er.crawler.db.event.EventMonitorManagementHelper.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.SampleDatabase;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Covers EventMonitorManagementHelper: adding, renaming, clearing, deleting a monitor and its initialized_crawl property. */
class EventMonitorManagementHelperTest {

    /**
     * The full supported event type set, used both as add input and as the expected result of
     * eventTypes.
     */
    private static final Set<String> EVENTS = ERCrawlerConstants.Crawler.EventMonitor.SUPPORTED_EVENT_TYPES;

    /**
     * JUnit gives each test a fresh directory, so each test starts from its own sample database.
     */
    @TempDir
    Path dir;

    @Test
    void managesMonitorAndPropertySeenByANewContextFactory() throws Exception {
        try (TenantDatabaseContext ctx = SampleDatabase.newContextFactory(dir).makeContext("TenantA")) {
            assertFalse(hasEventMonitor(ctx, "m"));
            assertTrue(add(ctx, "m", EVENTS));
            addProperty(ctx, "m", "initialized_crawl", "true");
            rename(ctx, "m", "m2");
        }
        // Appended after the first context is closed, so the transaction is in the file before the
        // second factory reads it; countTransactions on "m2" is then expected to be 1.
        appendModifyTransaction("T1");
        // A separately built factory on the same directory shows that the changes were persisted,
        // not just held by the first context.
        try (TenantDatabaseContext ctx = new TenantDatabaseContextFactory(dir.toUri().toString(), "crawler", "crawler", "reader", false)
                .makeContext("TenantA")) {
            assertFalse(hasEventMonitor(ctx, "m"));
            assertTrue(hasEventMonitor(ctx, "m2"));
            assertTrue(hasProperty(ctx, "m2", "initialized_crawl"));
            assertEquals("true", getPropertyValue(ctx, "m2", "initialized_crawl"));
            assertEquals(1, EventMonitorFacade.countTransactions(ctx, "m2"));
            clear(ctx, "m2");
            assertEquals(0, EventMonitorFacade.countTransactions(ctx, "m2"));
            removeProperty(ctx, "m2", "initialized_crawl");
            assertFalse(hasProperty(ctx, "m2", "initialized_crawl"));
            assertNull(getPropertyValue(ctx, "m2", "initialized_crawl"));
            delete(ctx, "m2");
            assertFalse(hasEventMonitor(ctx, "m2"));
        }
    }

    @Test
    void addTwiceReturnsFalseAndPresenceCheckAlignsEventTypes() throws Exception {
        try (TenantDatabaseContext ctx = SampleDatabase.newContextFactory(dir).makeContext("TenantA")) {
            // Adding with a partial set returns true; the second add with the full set returns
            // false, yet the check below still expects all supported types on "m".
            assertTrue(add(ctx, "m", Set.of("create", "history")));
            assertFalse(add(ctx, "m", EVENTS));
            assertTrue(hasEventMonitor(ctx, "m"));
            assertEquals(EVENTS, eventTypes(ctx, "m"));
            // a monitor that logs no event type yet gets all the supported ones
            assertTrue(add(ctx, "empty", Set.of()));
            assertTrue(hasEventMonitor(ctx, "empty"));
            assertEquals(EVENTS, eventTypes(ctx, "empty"));
        }
    }

    private static Set<String> eventTypes(final TenantDatabaseContext ctx, final String monitor) throws Exception {
        // Asks for the monitor's event list with a comma dump separator, then splits on commas
        // into a set, so order and duplicates do not matter.
        return new HashSet<>(Arrays.asList(ctx.runMQLCommand("print eventmonitor '$1' select event dump ,", new String[] { monitor }).split(",")));
    }

    private void appendModifyTransaction(final String id) throws Exception {
        // Writes into TenantA.json in the temp directory, the file the factories built over this
        // directory are expected to read for tenant "TenantA".
        SampleDatabase.appendTransaction(dir.resolve("TenantA.json"), id, "2024-03-01T10:15:30Z",
                "{'event':'modify','kind':'businessobject','oid':'40001.1.1.1'}");
    }
}
