/*
 * Counts a tenant's business objects, connections and paths with three paged queries run inside
 * one read-only transaction, walking each result iterator to its end. The instant is read before
 * the transaction starts. The counts go into TenantStats along with the context's tenant name.
 * Each query selects only id, as only the number of rows is used.
 */
package com.ds.apollo.er.crawler.db.tenant;

import java.time.Instant;
import java.util.Iterator;
import java.util.Objects;

import javax.annotation.Nonnull;

import matrix.db.Context;
import matrix.db.PathQueryIterator;
import matrix.db.PathQueryParams;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipQueryParams;
import matrix.db.TransactionParameters;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Computes the {@link TenantStats} of a tenant by querying its database in a read-only transaction.
 */
public final class TenantStatsFactory {

    /**
     * Rows per page; e.g. 3000 business objects come back as pages of 1024, 1024 and 952.
     */
    private static final int PAGE_SIZE = 1024;

    private TenantStatsFactory() {
    }

    @Nonnull
    public static TenantStats make(final TenantDatabaseContext context) throws MatrixException {
        Objects.requireNonNull(context, "context");
        // Read before any query, so the stats carry the time the counting began.
        final Instant now = Instant.now();
        final Context dbContext = context.getDatabaseContext();
        final StringList selects = new StringList(1);
        selects.add("id");
        // setUpdate(false) makes the transaction read-only. Try-with-resources ends it on return
        // or when any query throws a MatrixException. Each iterator is closed before the next
        // query opens.
        try (TransactionParameters.SelfClosingTransaction tx = TransactionParameters.getParams().setUpdate(false).start(dbContext)) {
            final long nbBusinessObjects;
            try (QueryIterator it = QueryParams.getParams().setPageSize(PAGE_SIZE).setSelectStatements(selects).exec(dbContext)) {
                nbBusinessObjects = count(it);
            }
            final long nbConnections;
            try (RelationshipQueryIterator it = RelationshipQueryParams.getParams().setPageSize(PAGE_SIZE).setSelectStatements(selects).exec(dbContext)) {
                nbConnections = count(it);
            }
            final long nbPaths;
            try (PathQueryIterator it = PathQueryParams.getParams().setPageSize(PAGE_SIZE).setSelectStatements(selects).exec(dbContext)) {
                nbPaths = count(it);
            }
            return new TenantStats(context.getTenant(), now, nbBusinessObjects, nbConnections, nbPaths);
        }
    }

    /**
     * Drains the iterator, so it cannot be reused; an empty result gives 0. It takes a plain
     * Iterator so all three query iterator types can share it.
     */
    private static long count(final Iterator<?> iterator) {
        long count = 0;
        while (iterator.hasNext()) {
            iterator.next();
            count++;
        }
        return count;
    }
}
