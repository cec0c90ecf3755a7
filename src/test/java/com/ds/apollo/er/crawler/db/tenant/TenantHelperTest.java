package com.ds.apollo.er.crawler.db.tenant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.SampleDatabase;
import com.ds.apollo.er.crawler.db.event.EventMonitorManagementHelper;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Covers TenantHelper and TenantStateFactory: the active tenants matching a filter and each tenant's state. */
class TenantHelperTest {

    private static final Set<String> AB = Set.of("TenantA", "TenantB");

    @TempDir
    Path dir;
    private TenantDatabaseContextsTLCache provider;

    @BeforeEach
    void open() throws Exception {
        this.provider = new TenantDatabaseContextsTLCache(SampleDatabase.newContextFactory(dir), 4, 60);
    }

    @AfterEach
    void close() throws Exception {
        provider.close();
    }

    @Test
    void listsActiveTenants() throws Exception {
        assertEquals(AB, list(null));
    }

    @Test
    void filterMatchesWholeNamesByCommaSeparatedPatterns() throws Exception {
        assertEquals(AB, list(" "));
        assertEquals(AB, list("Tenant*"));
        assertEquals(AB, list("*A, TenantB"));
        assertEquals(Set.of("TenantB"), list("TenantB"));
        assertEquals(Set.of(), list("TenantC"));
        assertEquals(Set.of(), list("Tenant"));
        assertEquals(Set.of(), list("Tenant."));
    }

    @Test
    void statesCarryEventCountAndInitializedCrawl() throws Exception {
        final Set<String> events = ERCrawlerConstants.Crawler.EventMonitor.SUPPORTED_EVENT_TYPES;
        final TenantDatabaseContext tenantA = provider.getTenantDatabaseContext("TenantA");
        EventMonitorManagementHelper.add(tenantA, "m", events);
        EventMonitorManagementHelper.addProperty(tenantA, "m", "initialized_crawl", "true");
        EventMonitorManagementHelper.add(provider.getTenantDatabaseContext("TenantB"), "m", events);
        SampleDatabase.appendTransaction(dir.resolve("TenantA.json"), "T1", "2024-03-01T10:15:30Z",
                "{'event':'modify','kind':'businessobject','oid':'40001.1.1.1'},{'event':'modify','kind':'connection','oid':'41001.1.1.1'}");

        final TenantDatabaseContext global = provider.getTenantDatabaseContext(ERCrawlerConstants.GLOBAL_TENANT);
        final Map<String, TenantState> states = byName(TenantStateFactory.make(global, "m"));
        assertEquals(Set.of("TenantA", "TenantB", "TenantC"), states.keySet());
        final TenantEventMonitorState a = states.get("TenantA").getOptionalEventMonitorState().get();
        assertEquals(3, a.getNbEvents()); // two object events and the commit event
        assertTrue(a.hasInitializedCrawl());
        final TenantEventMonitorState b = states.get("TenantB").getOptionalEventMonitorState().get();
        assertEquals(0, b.getNbEvents());
        assertFalse(b.hasInitializedCrawl());
        assertTrue(states.get("TenantA").isActive());
        assertFalse(states.get("TenantC").isActive());
        assertFalse(states.get("TenantC").getOptionalEventMonitorState().isPresent());
        assertFalse(byName(TenantStateFactory.make(global)).get("TenantA").getOptionalEventMonitorState().isPresent());
    }

    private Set<String> list(final String filter) throws Exception {
        return TenantHelper.listActiveTenantsFromFilter(provider, filter);
    }

    private static Map<String, TenantState> byName(final List<TenantState> states) {
        return states.stream().collect(Collectors.toMap(TenantState::getName, Function.identity()));
    }
}
