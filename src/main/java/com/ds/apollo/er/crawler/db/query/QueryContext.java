/*
 * Holds the fixed settings of one query, together with the builder that assembles them. Callers
 * chain the with-methods on a Builder, then call build with a tenant and a record kind. build
 * checks that a type pattern is only combined with business object or connection kinds. When ACL
 * updating is on for those kinds, it also adds the OV select statements. The private constructor
 * checks the tenant and record kind and copies the select statements into a StringList, which
 * QueryTask reads through the getters.
 */
package com.ds.apollo.er.crawler.db.query;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import matrix.util.StringList;

public class QueryContext {
    
    /**
     * Mutable collector whose defaults are page size 1024, no where clause, no type pattern and no
     * ACL update; select statements live in a set, so duplicates collapse and their order is not
     * kept.
     */
    public static class Builder {

        
        private int queryPageSize = 1024;
        
        private String queryWhereClause = null;
                
        private final Set<String> querySelectStmts = new HashSet<>();
        
        private String typePattern = null;
        
        private boolean updateACL = false;
        
        /**
         * Validation happens here rather than in the setters, so withTypePattern can be called
         * before the record kind is known; a type pattern with RecordKind.PATH fails here, while
         * the same pattern with CONNECTION is accepted.
         */
        public QueryContext build(String tenant, RecordKind recordKind) {
            //
            // only BUSINESS_OBJECT and CONNECTION can have a type specified
            if (this.typePattern != null && recordKind != RecordKind.BUSINESS_OBJECT && recordKind != RecordKind.CONNECTION) {
                throw new RuntimeException("businessObjectOrConnectionType can't be set for recordKind '" 
                                            + recordKind + "'");
            }
            
            // The OV statements go into this builder's own set, so a later build from the same
            // builder still carries them even if updateACL has since been turned off.
            if (this.updateACL) {
                switch (recordKind) {
                    case BUSINESS_OBJECT:
                    case CONNECTION:
                        //
                        // When updating ACLs, business objects and relationships 
                        // also need the OV select statements
                        //
                        this.querySelectStmts.addAll(ERCrawlerConstants.Crawler.OV_SELECT_STMTS);
                        break;
                    default:
                        break;
                }                
            }
            
            // The constructor copies the set, so changing the builder afterwards does not alter
            // the built context.
            return new QueryContext(tenant, recordKind, typePattern, queryWhereClause, queryPageSize, querySelectStmts, updateACL);
        }
        
        /**
         * specifies which types shall be queried e.g. Type1,Type2, ...
         * Only valid for business object and connection queries; 
         * building fails for any other record kind.
         */
        public Builder withTypePattern(String typePattern) {
            this.typePattern = typePattern;
            return this;
        }
        
        public Builder withQueryPageSize(int size) {
            // Clamped to at least 1, so 0 or -5 becomes 1 and each page then carries a single
            // result.
            this.queryPageSize = Math.max(1, size);
            return this;
        }
        
        /**
         * With null or an empty string, QueryTask sets no where expression on business object,
         * connection and path queries; admin queries receive the value unchanged.
         */
        public Builder withQueryWhereClause(String whereClause) {
            this.queryWhereClause = whereClause;
            return this;
        }
        
        public Builder withQuerySelectStmt(String selectStmt) {
            this.querySelectStmts.add(selectStmt);
            return this;
        }
        
        
        public Builder withUpdateACL(boolean updateACL) {
            this.updateACL = updateACL;
            return this;
        }

        /**
         * A null collection is ignored; null elements inside it are still added to the set.
         */
        public Builder withQuerySelectStmts(Collection<String> selectStmt) {
            if (selectStmt != null) {
                for (String stmt: selectStmt) {
                    this.querySelectStmts.add(stmt);
                }                    
            }
            return this;
        }
        
        /**
         * Same as the collection overload; a null array or no arguments adds nothing.
         */
        public Builder withQuerySelectStmts(String... selectStmt) {
            if (selectStmt != null) {
                for (String stmt: selectStmt) {
                    this.querySelectStmts.add(stmt);
                }                    
            }
            return this;
        }
        
    }
    
    
    @Nonnull
    private final String tenant;
    
    @Nonnull
    private final RecordKind recordKind;
    
    @Nullable
    private final String typePattern;
    
    @Nullable
    private final String queryWhereClause;
    
    /**
     * At least 1 when set through the builder and 1024 by default; QueryTask uses it both as the
     * server page size and as the size of the pages handed to the handler.
     */
    private final int queryPageSize;
    
    /**
     * Filled once by the constructor; the getter hands out this list itself rather than a copy.
     */
    @Nonnull
    private final StringList querySelectStmts;

    private final boolean updateACL;
    
    private QueryContext(String tenant, 
                         RecordKind recordKind,                         
                         String typePattern, 
                         String queryWhereClause, 
                         int queryPageSize, 
                         Collection<String> querySelectStmts,
                         boolean updateACL) {
        this.tenant = Strings.requireNotNullOrEmpty(tenant, "tenant");
        this.recordKind = Objects.requireNonNull(recordKind, "recordKind");
        Objects.requireNonNull(querySelectStmts, "querySelectStmts");
        // The order follows the builder set's iteration, so the statement order is not
        // predictable.
        StringList tmpQuerySelectStmts = new StringList(querySelectStmts.size());
        for (String stmt: querySelectStmts) {
            tmpQuerySelectStmts.add(stmt);
        }
        this.querySelectStmts = tmpQuerySelectStmts;                           
        this.typePattern = typePattern;
        this.queryWhereClause = queryWhereClause;
        this.queryPageSize = queryPageSize;
        this.updateACL = updateACL;
    }

    public String getTypePattern() {
        return typePattern;
    }

    public int getQueryPageSize() {
        return queryPageSize;
    }

    public String getQueryWhereClause() {
        return queryWhereClause;
    }
    
    public RecordKind getRecordKind() {
        return recordKind;
    }

    public String getTenant() {
        return tenant;
    }

    public boolean isUpdateACL() {
        return updateACL;
    }

    public StringList getQuerySelectStmts() {
        return querySelectStmts;
    }

    @Override
    public String toString() {
        // Select statements are joined with commas; QueryTask prints this string when trace
        // logging is enabled.
        return "QueryContext [tenant='" + tenant 
                        + "', recordKind='" + recordKind 
                        + "', typePattern='" + typePattern 
                        + "', queryWhereClause='" + queryWhereClause 
                        + "', queryPageSize='" + queryPageSize                         
                        + "', querySelectStmts='" + querySelectStmts.stream().collect(Collectors.joining(",")) 
                        + "', updateACL='" + updateACL + "']";
    }    
}
