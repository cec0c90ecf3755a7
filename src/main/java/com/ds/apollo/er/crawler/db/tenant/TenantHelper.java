package com.ds.apollo.er.crawler.db.tenant;

import com.ds.apollo.er.crawler.ERCrawlerConstants;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import matrix.util.MatrixException;

/**
 * Tenant lookups through the global tenant's database context.
 */
public final class TenantHelper {

    private TenantHelper() {
    }

    /**
     * The names of the active tenants that match the filter, sorted. The filter is a comma-separated list of
     * name patterns where '*' matches any text (e.g. {@code "TenantA,Test*"}); a null or empty filter matches
     * every tenant.
     */
    @Nonnull
    public static Set<String> listActiveTenantsFromFilter(final ITenantDatabaseContextsProvider provider, @Nullable final String tenantFilter)
            throws MatrixException {
        Objects.requireNonNull(provider, "provider");
        // Each name pattern is trimmed, split on '*' with limit -1 so a leading or trailing '*'
        // keeps its empty part, and each piece is quoted. For example, "TenantA, Test*" becomes
        // \QTenantA\E|\QTest\E\Q\E.* , and matches() must cover the whole name.
        final Pattern filter = (tenantFilter == null || tenantFilter.trim().isEmpty()) ? Pattern.compile(".*")
                : Pattern.compile(Arrays.stream(tenantFilter.split(","))
                        .map(namePattern -> Arrays.stream(namePattern.trim().split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*")))
                        .collect(Collectors.joining("|")));
        // A TreeSet gives sorted names without duplicates.
        final Set<String> tenants = new TreeSet<>();
        // Only the active flag is needed, so the tenants are read without event monitor state.
        for (final TenantState state : TenantStateFactory.make(provider.getTenantDatabaseContext(ERCrawlerConstants.GLOBAL_TENANT))) {
            if (state.isActive() && filter.matcher(state.getName()).matches()) {
                tenants.add(state.getName());
            }
        }
        return tenants;
    }
}
