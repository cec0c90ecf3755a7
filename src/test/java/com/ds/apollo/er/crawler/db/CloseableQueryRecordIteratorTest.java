package com.ds.apollo.er.crawler.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.SampleDatabase;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.query.QueryContext;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextsTLCache;
import com.ds.apollo.er.crawler.job.CrawlFilters;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;

/** Iterating the records of a kind matching CrawlFilters through CloseableQueryRecordIterator, as the maintenance crawl does. */
class CloseableQueryRecordIteratorTest {

    @TempDir
    Path dir;

    private TenantDatabaseContextFactory factory;

    @BeforeEach
    void setUp() throws Exception {
        // This copy goes straight into dir. A second loader must use another subdirectory, since
        // copyTo does not overwrite.
        factory = SampleDatabase.newContextFactory(dir);
    }

    /** The values of {@code attribute} of the records iterated for {@code kind}, joined as MaintenanceCrawlStrategy joins them. */
    private List<String> crawl(CrawlFilters filters, RecordKind kind, int pageSize, String attribute) throws Exception {
        // Each call gets its own loader, which the other overload closes.
        return crawl(filters, kind, pageSize, attribute, new RecordDataLoaderService(factory, ERCrawlerConstants.Crawler.DEFAULT_SELECTABLE_SETS, 2, false));
    }

    private List<String> crawl(CrawlFilters filters, RecordKind kind, int pageSize, String attribute, RecordDataLoaderService dataLoader) throws Exception {
        final List<String> values = new ArrayList<>();
        // The loader that is passed in is closed here too, so callers must not reuse it.
        try (TenantDatabaseContextsTLCache contexts = new TenantDatabaseContextsTLCache(factory);
                RecordDataLoaderService loader = dataLoader) {
            final TenantDatabaseContext context = contexts.getTenantDatabaseContext("TenantA");
            final QueryContext queryContext = new QueryContext.Builder()
                    .withQueryWhereClause(filters.getResolvedMqlWhereClause(context.getDatabaseDateFormat(),
                            context.getGenericDatabaseDateFormat(), kind).orElse(null))
                    .withQuerySelectStmts(ERCrawlerConstants.Crawler.getIdQuerySelectStmts(kind))
                    .withQueryPageSize(pageSize)
                    .build("TenantA", kind);
            try (CloseableQueryRecordIterator records = new CloseableQueryRecordIterator(LoggerFactory.getLogger(getClass()), "job-1",
                    contexts, "TenantA", loader, queryContext)) {
                while (records.hasNext()) {
                    final Record record = records.next();
                    // Only records of the queried kind are collected.
                    if (record.getKind() == kind) {
                        values.add(record.getAttributeValue(attribute));
                    }
                }
            }
        }
        // Sorted so the result does not depend on page order.
        values.sort(null);
        return values;
    }

    @Test
    void iteratesEveryRecordOfAKindMatchingTheWhereClauses() throws Exception {
        // Two clauses are given for the same kind, the second padded with spaces; only the two
        // matching parts come back.
        final CrawlFilters parts = new CrawlFilters.Builder()
                .withMqlWhereClause(RecordKind.BUSINESS_OBJECT, "type == Part")
                .withMqlWhereClause(RecordKind.BUSINESS_OBJECT, " owner == bob || owner == alice ")
                .build();
        assertEquals(List.of("Bracket", "Screw"), crawl(parts, RecordKind.BUSINESS_OBJECT, 1024, "attribute[Title]"));
    }

    @Test
    void iteratesEveryPageOfEachQueryableKind() throws Exception {
        final CrawlFilters none = new CrawlFilters.Builder().build();
        // one record per page: the iterator must go on past each page
        assertEquals(List.of("40001.1.1.1", "40001.1.1.2", "40001.1.1.3"), crawl(none, RecordKind.BUSINESS_OBJECT, 1, "id"));
        assertEquals(List.of("EBOM", "Part Specification"), crawl(none, RecordKind.CONNECTION, 1, "type"));
        assertEquals(List.of("50001.1.1.1"), crawl(none, RecordKind.PATH, 1, "id"));
        assertEquals(List.of("Document", "Part"), crawl(none, RecordKind.TYPE, 1, "name"));
        // A clause that matches nothing gives an empty list, not an error.
        assertEquals(List.of(), crawl(new CrawlFilters.Builder().withMqlWhereClause(RecordKind.PATH, "type == None").build(),
                RecordKind.PATH, 1, "id"));
    }

    @Test
    void goesOnPastAPageThatLoadsNoRecord() throws Exception {
        final List<String> emptied = new ArrayList<>();
        final List<String> ids = crawl(new CrawlFilters.Builder().build(), RecordKind.BUSINESS_OBJECT, 1, "id",
                RecordDataLoaderServiceTest.firstRequestLoadsNoRecord(dir.resolve("db2"), emptied));
        final List<String> expected = new ArrayList<>(List.of("40001.1.1.1", "40001.1.1.2", "40001.1.1.3"));
        expected.removeAll(emptied);
        // With a page size of 1, exactly one record is lost to the empty first request.
        assertEquals(1, emptied.size());
        assertEquals(expected, ids);
    }

    @Test
    void crawlFiltersRejectNonQueryableKinds() {
        // FILE and POLICY_STATE are refused both as where-clause kinds and as kind filters.
        assertThrows(IllegalArgumentException.class, () -> new CrawlFilters.Builder().withMqlWhereClause(RecordKind.FILE, "name == x"));
        assertThrows(IllegalArgumentException.class, () -> new CrawlFilters.Builder().withRecordKindFilter(RecordKind.POLICY_STATE));
    }
}
