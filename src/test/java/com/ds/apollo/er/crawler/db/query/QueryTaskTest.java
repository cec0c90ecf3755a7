/*
 * Runs QueryTask against a thread-local cache of tenant contexts over a sample database and
 * records what it hands to the result handler. The test queries business objects with an empty
 * where clause and a page size of 2, then checks the pages and the end counts. A malformed where
 * clause is then expected to throw while the handler still receives an end count of 0.
 */
package com.ds.apollo.er.crawler.db.query;

import static com.ds.apollo.er.crawler.data.RecordKind.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ds.apollo.er.crawler.SampleDatabase;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextsTLCache;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.ObjectWithSelect;
import matrix.db.PathWithSelect;
import matrix.db.RelationshipWithSelect;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/** Covers QueryTask: the business objects, connections and paths matching a type pattern and a where expression, in pages. */
class QueryTaskTest {

    @TempDir
    Path dir;
    /**
     * Created before and closed after each test, so no context outlives the test's temp directory.
     */
    private TenantDatabaseContextsTLCache provider;
    /**
     * Shared by both runs in the test, so its ends list gains one entry per call.
     */
    private final Pages pages = new Pages();

    @BeforeEach
    void open() throws Exception {
        this.provider = new TenantDatabaseContextsTLCache(SampleDatabase.newContextFactory(dir), 4, 60);
    }

    @AfterEach
    void close() throws Exception {
        provider.close();
    }

    @Test
    void handsTheLastPartialPageAndEndsEvenOnFailure() throws Exception {
        // Three matching objects with a page size of 2 give pages of 2 and 1: the last partial
        // page is still delivered, and call returns the total of 3.
        assertEquals(3L, run(new QueryContext.Builder().withQueryWhereClause("").withQuerySelectStmts("id").withQueryPageSize(2)
                .build("TenantA", BUSINESS_OBJECT), pages));
        assertEquals(List.of(List.of("40001.1.1.1", "40001.1.1.2"), List.of("40001.1.1.3")), pages.pages);
        final QueryContext bad = new QueryContext.Builder().withQueryWhereClause("name ==").build("TenantA", BUSINESS_OBJECT);
        // "name ==" has no right operand; the run is expected to throw a RuntimeException, yet
        // onEnd still records 0, making ends [3, 0].
        assertThrows(RuntimeException.class, () -> run(bad, pages));
        assertEquals(List.of(3L, 0L), pages.ends);
    }

    private long run(final QueryContext query, final IQueryTaskResultHandler handler) throws Exception {
        // Each run builds a new task; the count returned by call() is the same total the handler
        // receives in onEnd.
        return new QueryTask(LoggerFactory.getLogger(QueryTaskTest.class), provider, query, handler).call();
    }

    /** Records the ids of each page and each end count. */
    private static final class Pages implements IQueryTaskResultHandler {
        final List<List<String>> pages = new ArrayList<>();
        final List<Long> ends = new ArrayList<>();

        /**
         * Keeps only the "id" select value of each item, so pages compare as plain string lists;
         * the query selects "id" for this reason.
         */
        private void add(final List<? extends ObjectWithSelect> page) {
            pages.add(page.stream().map(o -> o.getSelectData("id")).collect(Collectors.toList()));
        }

        @Override
        public void onEnd(final long totalCount) {
            ends.add(totalCount);
        }

        @Override
        public void onNewBusinessObjectResultPage(final List<BusinessObjectWithSelect> businessObjects) {
            add(businessObjects);
        }

        @Override
        public void onNewConnectionResultPage(final List<RelationshipWithSelect> connections) {
            add(connections);
        }

        @Override
        public void onNewPathResultPage(final List<PathWithSelect> paths) {
            add(paths);
        }

        /**
         * Left empty because only business objects are queried here.
         */
        @Override
        public void onNewAdminResultPage(final RecordKind recordKind, final List<Record> records) {
        }
    }
}
