/*
 * Callback contract for a running query: QueryTask passes each result page to the method that
 * matches its record kind.
 */
package com.ds.apollo.er.crawler.db.query;

import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.List;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.PathWithSelect;
import matrix.db.RelationshipWithSelect;

public interface  IQueryTaskResultHandler {
    
    /**
     * Called once from a finally block after the pages are delivered, with the count fetched so
     * far.
     */
    void onEnd(long totalCount);
    
    void onNewBusinessObjectResultPage(List<BusinessObjectWithSelect> businessObjects);

    void onNewConnectionResultPage(List<RelationshipWithSelect> connections);

    void onNewPathResultPage(List<PathWithSelect> paths);

    void onNewAdminResultPage(RecordKind recordKind, List<Record> records);

    
}
