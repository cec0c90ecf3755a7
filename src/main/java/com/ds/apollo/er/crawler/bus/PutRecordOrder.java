/*
 * Indexing order that carries one record to put for a tenant, optionally as part of a transaction.
 * Its identifier is computed from the record, and visitors reach it through visit(PutRecordOrder).
 */
package com.ds.apollo.er.crawler.bus;

import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordHelper;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Represents a put "simple" indexing order.
 */
public class PutRecordOrder extends IndexingOrder {

    @Nonnull
    private final Record record;

    /**
     * Constructor.
     *
     * @param record the record.
     * @param tenant the tenant.
     */
    public PutRecordOrder(final Record record, final String tenant) {
        // Passing a null transaction id marks an order that belongs to no transaction.
        this(record, tenant, null);
    }

    /**
     * Constructor.
     *
     * @param record the record.
     * @param tenant the tenant.
     * @param transactionId the transaction identifier.
     */
    public PutRecordOrder(final Record record, final String tenant, final String transactionId) {
        super(tenant, transactionId);
        // The record is mandatory; tenant and transaction id are handled by the superclass
        // constructor.
        this.record = Objects.requireNonNull(record, "record");

    }

    @Override
    public <P, R> R accept(final IndexingOrderVisitor<P, R> visitor, final P p) {
        // Double dispatch selects the visitor overload for PutRecordOrder.
        return visitor.visit(this, p);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        // Superclass equality is checked first, so orders that differ in any field compared there
        // are unequal even when their records match.
        if (!super.equals(obj)) {
            return false;
        }
        // The instanceof check guarantees that the cast below cannot fail.
        if (!(obj instanceof PutRecordOrder)) {
            return false;
        }
        final PutRecordOrder other = (PutRecordOrder) obj;
        if (!record.equals(other.record)) {
            return false;
        }
        return true;
    }

    @Override
    public String getIdentifier() {
        // The identifier is not stored; it is recomputed from the record on every call.
        return RecordHelper.createExternalId(record);
    }

    /**
     * Gets the record.
     *
     * @return the record.
     */
    public Record getRecord() {
        return this.record;
    }

    @Override
    public int hashCode() {
        // Mixes the superclass hash with the record hash as 31·h + r. Equal orders pass
        // super.equals and have equal records, so their hashes agree.
        return 31 * super.hashCode() + record.hashCode();
    }

    @Override
    public String toString() {
        return "PutRecordOrder [record=" + record + ", tenant=" + tenant + ", transactionId=" + transactionId + "]";
    }
}
