/*
 * Checks how TenantHelper.listActiveTenantsFromFilter matches the sample database's two active
 * tenants, TenantA and TenantB, against filter strings.
 */
package com.ds.apollo.er.crawler.db.tenant;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ds.apollo.er.crawler.SampleDatabase;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Covers TenantHelper: the active tenants matching a filter. */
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
    void filterMatchesWholeNamesByCommaSeparatedPatterns() throws Exception {
        // A blank filter selects every active tenant.
        assertEquals(AB, list(" "));
        assertEquals(AB, list("Tenant*"));
        // Patterns are comma separated with surrounding spaces ignored; "*A" matches TenantA
        // through the wildcard.
        assertEquals(AB, list("*A, TenantB"));
        assertEquals(Set.of("TenantB"), list("TenantB"));
        assertEquals(Set.of(), list("TenantC"));
        // A pattern must match the whole name: "Tenant" alone matches nothing, and in "Tenant."
        // the dot does not act as a regex any-character, since otherwise both tenants would match.
        assertEquals(Set.of(), list("Tenant"));
        assertEquals(Set.of(), list("Tenant."));
    }

    private Set<String> list(final String filter) throws Exception {
        return TenantHelper.listActiveTenantsFromFilter(provider, filter);
    }
}
