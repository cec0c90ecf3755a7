/*
 * Runs one query described by a QueryContext for one tenant and streams its results to an optional
 * handler in pages. _call looks up the tenant's database context and opens a transaction. runQuery
 * then dispatches on the record kind to a business object, connection, path or admin query. The
 * first three share setupQueryParams and the same loop: iterate, count, fill a batch up to the
 * page size and hand it over; admin queries leave paging to AdminRecordLoader. Each query method
 * calls onEnd in a finally block and returns the number fetched, which becomes the Callable's
 * result.
 */
package com.ds.apollo.er.crawler.db.query;

import com.ds.apollo.er.crawler.db.AdminRecordLoader;
import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseContextsProvider;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.util.MDCAwareCallable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.PathQueryIterator;
import matrix.db.PathQueryParams;
import matrix.db.PathWithSelect;
import matrix.db.QueryIterator;
import matrix.db.QueryParams;
import matrix.db.QueryParamsBase;
import matrix.db.RelationshipQueryIterator;
import matrix.db.RelationshipQueryParams;
import matrix.db.RelationshipWithSelect;
import matrix.db.TransactionParameters;
import matrix.util.MatrixException;

import org.slf4j.Logger;

public class QueryTask extends MDCAwareCallable<Long> {

    @Nonnull
    private final Logger logger;
    
    @Nonnull
    private final QueryContext queryCtx;
        
    @Nonnull
    private final ITenantDatabaseContextsProvider tenantDbContextsProvider;
    
    /**
     * May be null; the query then still runs and only the count is returned.
     */
    @Nullable
    private final IQueryTaskResultHandler resultHandler;
    
    public QueryTask(Logger parentLogger, 
                     ITenantDatabaseContextsProvider tenantDbContextsProvider,
                     QueryContext queryCtx,
                     IQueryTaskResultHandler resultHandler) {
        this.logger = Objects.requireNonNull(parentLogger, "logger");
        this.tenantDbContextsProvider = Objects.requireNonNull(tenantDbContextsProvider, "tenantDbContextsProvider");
        this.queryCtx = Objects.requireNonNull(queryCtx, "queryCtx");
        this.resultHandler = resultHandler;
    }
    
    @Override
    public final Long _call() throws Exception {
        // Runs outside the try, so a failed tenant lookup is not logged here and happens before
        // any transaction starts.
        TenantDatabaseContext tenantDbCtx = this.tenantDbContextsProvider.getTenantDatabaseContext(queryCtx.getTenant());        
        // Writes are enabled and history kept only when ACLs are updated; otherwise the
        // transaction is read-only with history off. Triggers stay on in both cases, and
        // try-with-resources closes the transaction whether the query returns or throws.
        try (TransactionParameters.SelfClosingTransaction tx = TransactionParameters.getParams()
                                                              .setTriggerOff(false)
                                                              .setUpdate(this.queryCtx.isUpdateACL())
                                                              .setHistoryOff(!this.queryCtx.isUpdateACL())
                                                              .start(tenantDbCtx.getDatabaseContext())) {
            return this.runQuery(tenantDbCtx);
        } catch(Exception e) {
            // Each failure inside the transaction block is logged with its stack trace and
            // rethrown unchanged to the caller of the Callable.
            logger.error(e.getMessage(),e);
            throw e;
        }
    }
    
    private final long runQuery(TenantDatabaseContext tenantDbCtx) {
        if (this.logger.isTraceEnabled()) {            
            this.logger.trace("Run query {{}\t{}{}}", System.lineSeparator(), queryCtx.toString(), System.lineSeparator());
        }
                
        // PATH never has a type pattern because QueryContext.Builder rejects it; a kind that is
        // neither listed here nor admin ends in UnsupportedOperationException.
        switch (this.queryCtx.getRecordKind()) {
        case BUSINESS_OBJECT:
            return this.runBusinessObjectQuery(tenantDbCtx);
        case PATH:
            return this.runPathQuery(tenantDbCtx);
        case CONNECTION:
            return this.runConnectionQuery(tenantDbCtx);
        default:
            if (this.queryCtx.getRecordKind().isAdmin()) {
                return this.runAdminQuery(tenantDbCtx);
            } else {
                throw new UnsupportedOperationException(this.queryCtx.getRecordKind().toString());
            }
        }          
    }
    
    /**
     * Pages are built on the client side on top of the iterator: with page size 1024 and 2500
     * matching objects, the handler gets pages of 1024, 1024 and 452, then onEnd(2500), and 2500
     * is returned.
     */
    private final long runBusinessObjectQuery(TenantDatabaseContext tenantDbCtx) {
        Thread                      currentThread = Thread.currentThread();
        long                        fetchedCount = 0;
        
        QueryParams params = QueryParams.getParams();
        setupQueryParams(params,queryCtx);            
        try (QueryIterator it =  params.exec(tenantDbCtx.getDatabaseContext())) {                    
            List<BusinessObjectWithSelect> bosBatch = new ArrayList<>(queryCtx.getQueryPageSize());
            // An interrupt stops the loop before the next item is read; the partial batch is still
            // delivered, and onEnd and the return value carry the count so far. isInterrupted
            // leaves the interrupt flag set.
            while(it.hasNext() && !currentThread.isInterrupted()) { 
                BusinessObjectWithSelect bo = it.next();
                fetchedCount++;
                bosBatch.add(bo);
                if (bosBatch.size() >= queryCtx.getQueryPageSize()) {
                    if (this.resultHandler != null) {
                        this.resultHandler.onNewBusinessObjectResultPage(bosBatch);  
                    }                    
                    // A fresh list follows each page handed over, so the handler may keep the page
                    // it received without it being refilled.
                    bosBatch = new ArrayList<>(queryCtx.getQueryPageSize());                             
                }
            }
            
            // deal with the last batch that doesn't meet
            // the page size
            if (bosBatch.size() > 0) {
                // Reached only with 1 to pageSize-1 leftover items; when the count is an exact
                // multiple of the page size, no empty page is sent.
                if (this.resultHandler != null) {
                    this.resultHandler.onNewBusinessObjectResultPage(bosBatch);  
                }  
                bosBatch = null;
            }
        } catch (MatrixException e) {
           // The checked exception is wrapped, and onEnd still runs in finally before it
           // propagates.
           throw new RuntimeException(e);
        } finally {
            // Runs after normal completion, after an interruption, or after an exception from the
            // iterator or the handler.
            if (this.resultHandler != null) {
                this.resultHandler.onEnd(fetchedCount);
            }                            
        }
        
        return fetchedCount;
    }

    /**
     * Same paging loop as the business object query, applied to relationships.
     */
    private final long runConnectionQuery(TenantDatabaseContext tenantDbCtx) {
        Thread                              currentThread = Thread.currentThread();
        long                                fetchedCount = 0;
        RelationshipQueryParams params = RelationshipQueryParams.getParams();
        setupQueryParams(params,queryCtx);
        try (RelationshipQueryIterator it =  params.exec(tenantDbCtx.getDatabaseContext())) {
            List<RelationshipWithSelect> connsBatch = new ArrayList<>(queryCtx.getQueryPageSize());
            while(it.hasNext() && !currentThread.isInterrupted()) { 
                RelationshipWithSelect conn = it.next();
                fetchedCount++;
                connsBatch.add(conn);
                if (connsBatch.size() >= queryCtx.getQueryPageSize()) {
                    if (this.resultHandler != null) {
                        this.resultHandler.onNewConnectionResultPage(connsBatch);
                    }
                    
                    connsBatch = new ArrayList<>(queryCtx.getQueryPageSize());                             
                }
            }
            
            // deal with the last batch that doesn't meet
            // the page size
            if (connsBatch.size() > 0) {
                if (this.resultHandler != null) {
                    this.resultHandler.onNewConnectionResultPage(connsBatch);
                }
                connsBatch = null;
            }
        } catch (MatrixException e) {
           throw new RuntimeException(e);
        } finally {
            if (this.resultHandler != null) {
                this.resultHandler.onEnd(fetchedCount);
            }                            
        }
        
        return fetchedCount;
    }

    /**
     * Same paging loop applied to paths; the type pattern is never set here because the builder
     * forbids it for PATH.
     */
    private final long runPathQuery(TenantDatabaseContext tenantDbCtx) {
        Thread currentThread = Thread.currentThread();
        long fetchedCount = 0;
        
        PathQueryParams params = PathQueryParams.getParams();
        setupQueryParams(params, queryCtx);
        try (PathQueryIterator it =  params.exec(tenantDbCtx.getDatabaseContext())) {
            List<PathWithSelect> pathBatch = new ArrayList<>(queryCtx.getQueryPageSize());
            while(it.hasNext() && !currentThread.isInterrupted()) { 
                PathWithSelect p = it.next();
                fetchedCount++;
                pathBatch.add(p);
                if (pathBatch.size() >= queryCtx.getQueryPageSize()) {
                    if (this.resultHandler != null) {
                        this.resultHandler.onNewPathResultPage(pathBatch);  
                    }
                    
                    pathBatch = new ArrayList<>(queryCtx.getQueryPageSize());                             
                }
            }
            
            // deal with the last batch that doesn't meet
            // the page size
            if (pathBatch.size() > 0) {
                if (this.resultHandler != null) {
                    this.resultHandler.onNewPathResultPage(pathBatch);  
                }                  
                pathBatch = null;
            }
        } catch (MatrixException e) {
           throw new RuntimeException(e);
        } finally {
            if (this.resultHandler != null) {
                this.resultHandler.onEnd(fetchedCount);
            }                            
        }
        
        return fetchedCount;
    }
    
    /**
     * Paging is done by AdminRecordLoader, which receives the page size and select statements and
     * calls the lambda with each page of records; the where clause is passed as is, including null
     * or empty.
     */
    private final long runAdminQuery(TenantDatabaseContext tenantDbCtx) {
        long loaded = 0;
        try {           
            AdminRecordLoader.Builder adminLoaderBuilder = new AdminRecordLoader.Builder();
            adminLoaderBuilder.withPageSize(this.queryCtx.getQueryPageSize());
            adminLoaderBuilder.withSelectStmts(this.queryCtx.getQuerySelectStmts()); 
            AdminRecordLoader adminLoader = adminLoaderBuilder.build(this.queryCtx.getRecordKind());
            loaded = adminLoader.load(tenantDbCtx,
                                      "*", 
                                      this.queryCtx.getQueryWhereClause(), 
                                      (records) -> { 
                                          if (this.resultHandler != null) {
                                              try {
                                                  this.resultHandler.onNewAdminResultPage(this.queryCtx.getRecordKind(),
                                                                                          records);
                                                } catch (Exception ex) {
                                                  // The handler's checked exceptions are wrapped
                                                  // because the lambda cannot throw them.
                                                  throw new RuntimeException(ex);
                                              }
                                          }
                                      
                                     });                
        } catch (MatrixException | IOException e) {
            throw new RuntimeException(e);
        } finally {
            // If load throws, loaded is still 0, so onEnd reports 0 even when some pages were
            // already delivered.
            if (this.resultHandler != null) {
                this.resultHandler.onEnd(loaded);
            } 
        }
        return loaded;
    }
      
    /**
     * Applies the context to any of the three query parameter types through their shared base
     * class. A null or empty where clause or type pattern is skipped, so an empty where string
     * leaves no where expression on the query.
     */
    private static final void setupQueryParams(QueryParamsBase<?> queryParams, QueryContext queryCtx) {
        queryParams.setPageSize(queryCtx.getQueryPageSize());
        queryParams.setSubstitute(true);
        // other query related parameters            
        queryParams.setSelectStatements(queryCtx.getQuerySelectStmts());        
        if (queryCtx.getQueryWhereClause() != null && queryCtx.getQueryWhereClause().length() > 0) {
            queryParams.setWhereExpression(queryCtx.getQueryWhereClause());
        }
        if (queryCtx.getTypePattern() != null && queryCtx.getTypePattern().length() > 0) {
            queryParams.setTypePattern(queryCtx.getTypePattern());    
        }        
    }    
}
