/*
 * Wraps one tenant's database context together with the shared selectable sets, and turns a list
 * of record descriptions into the id array and selectable list that the Matrix loadSelectData
 * calls take. Business objects and connections share the id extraction. Each load looks up the
 * selectable set of its own record kind at call time, so a missing set fails only when that kind
 * is loaded.
 */
package com.ds.apollo.er.crawler.db.tenant;

import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.SelectableSet;
import com.ds.apollo.er.crawler.db.SelectableSets;
import com.matrixone.jdl.bosSelectObjectsDataSt;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Loads business objects and connections of a tenant by id, with the selectables of the
 * {@link RecordKind#BUSINESS_OBJECT} and {@link RecordKind#CONNECTION} selectable sets. A load gives one
 * entry per description, in their order, or an error message.
 */
@NotThreadSafe
public class TenantDatabaseLoadContext {

    /**
     * Supplies the Matrix database context used by every load and the date format handed out by
     * getDatabaseDateFormat.
     */
    @Nonnull
    private final TenantDatabaseContext tenantDatabaseContext;
    @Nonnull
    private final SelectableSets selectableSets;

    /**
     * Package-private, so instances come from a provider in this package. Nulls are rejected here
     * so the load methods need no checks of their own.
     */
    TenantDatabaseLoadContext(final TenantDatabaseContext tenantDatabaseContext, final SelectableSets selectableSets) {
        this.tenantDatabaseContext = Objects.requireNonNull(tenantDatabaseContext, "tenantDatabaseContext");
        this.selectableSets = Objects.requireNonNull(selectableSets, "selectableSets");
    }

    public TenantDatabaseContext getTenantDatabaseContext() {
        return this.tenantDatabaseContext;
    }

    public SimpleDateFormat getDatabaseDateFormat() {
        return this.tenantDatabaseContext.getDatabaseDateFormat();
    }

    /**
     * Defaults to loading with history.
     */
    public bosSelectObjectsDataSt loadBusinessObjects(final List<RecordDescription> descriptions) throws MatrixException {
        return loadBusinessObjects(descriptions, true);
    }

    /**
     * Without history, the history selectables give no value.
     */
    public bosSelectObjectsDataSt loadBusinessObjects(final List<RecordDescription> descriptions, final boolean withHistory) throws MatrixException {
        // The id array and selectable list are rebuilt on each call. The ids are computed before
        // the selectables, and both are computed before the database call, so an unknown kind
        // throws before anything is queried.
        return BusinessObjectWithSelect.loadSelectData(this.tenantDatabaseContext.getDatabaseContext(), ids(descriptions),
                selectables(RecordKind.BUSINESS_OBJECT), withHistory);
    }

    public bosSelectObjectsDataSt loadConnections(final List<RecordDescription> descriptions) throws MatrixException {
        return RelationshipWithSelect.loadSelectData(this.tenantDatabaseContext.getDatabaseContext(), ids(descriptions),
                selectables(RecordKind.CONNECTION));
    }

    /**
     * Throws instead of returning an empty list, so a kind with no configured set is reported
     * rather than loading records with no values.
     */
    private StringList selectables(final RecordKind kind) {
        final SelectableSet selectableSet = this.selectableSets.getSelectableSet(kind);
        if (selectableSet == null) {
            throw new IllegalStateException("No selectables available for '" + kind + "'");
        }
        return selectableSet.getSelectablesAsStringList();
    }

    /**
     * Keeps the list order, so element i of the array is the id of description i. An empty list
     * gives an empty array.
     */
    private static String[] ids(final List<RecordDescription> descriptions) {
        return descriptions.stream().map(RecordDescription::getId).toArray(String[]::new);
    }
}
