/*
 * Collects the indexing orders of one tenant, optionally tagged with a transaction id, and stamps
 * that tenant and id onto each order it creates. Record orders are appended while data-model class
 * orders are pushed to the front, so every class order precedes every record order in getOrders
 * and iteration.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.bus.DeleteDataModelClassOrder;
import com.ds.apollo.er.crawler.bus.DeleteRecordOrder;
import com.ds.apollo.er.crawler.bus.IIndexingOrder;
import com.ds.apollo.er.crawler.bus.PutDataModelClassOrder;
import com.ds.apollo.er.crawler.bus.PutRecordOrder;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.exalead.apollo.datamodel.api.ClassDefinition;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class IndexingOrderList implements Iterable<IIndexingOrder>
{

    @Nonnull
    private final String tenant;

    /**
     * Null only when the one-argument constructor was used; it is then passed as null into every
     * order created.
     */
    @Nullable
    private final String transactionId;

    @Nonnull
    private final LinkedList<IIndexingOrder> orders;

    public IndexingOrderList(final String tenant)
    {
        super();
        this.tenant = Objects.requireNonNull(tenant, "tenant");
        this.transactionId = null;
        orders = new LinkedList<>();
    }

    public IndexingOrderList(final String tenant, final String transactionId)
    {
        super();
        this.tenant = Objects.requireNonNull(tenant, "tenant");
        this.transactionId = Objects.requireNonNull(transactionId, "transactionId");
        this.orders = new LinkedList<>();
    }

    /**
     * Record put and delete orders keep their insertion order among themselves.
     */
    public IndexingOrderList addDeleteRecordOrder(final String recordExternalId, //
            final RecordKind recordKind, //
            final String recordObjectId)
    {
        orders.add(new DeleteRecordOrder(recordExternalId, //
                recordKind, //
                tenant, //
                recordObjectId, //
                transactionId));
        return this;
    }

    public IndexingOrderList addPutRecordOrder(final Record record)
    {
        orders.add(new PutRecordOrder(record, tenant, transactionId));
        return this;
    }

    /**
     * addFirst puts class orders ahead of all record orders, and later class orders ahead of
     * earlier ones: adding record R, then put class A, then delete class B yields B, A, R.
     */
    public IndexingOrderList addDeleteDataModelClassOrder(final String className)
    {
        orders.addFirst(new DeleteDataModelClassOrder(className, tenant, transactionId));
        return this;
    }

    public IndexingOrderList addPutDataModelClassOrder(final String className, final ClassDefinition classDefinition)
    {
        orders.addFirst(new PutDataModelClassOrder(className, classDefinition, tenant, transactionId));
        return this;
    }

    /**
     * Read-only view over the live list, so orders added later show up in it.
     */
    public List<IIndexingOrder> getOrders()
    {
        return Collections.unmodifiableList(orders);
    }

    public String getTenant()
    {
        return tenant;
    }

    public String getTransactionId()
    {
        return transactionId;
    }

    /**
     * Returns the backing list's own iterator, not one over a copy.
     */
    @Override
    public Iterator<IIndexingOrder> iterator()
    {
        return orders.iterator();
    }

    public int size()
    {
        return orders.size();
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("IndexingOrderList [");
        builder.append("transactionId='").append(transactionId).append("'");
        builder.append(", tenant='").append(tenant).append("'");
        builder.append(", orders='").append(System.lineSeparator());
        for (IIndexingOrder order : orders) {
            builder.append(" ").append(order.toString()).append(System.lineSeparator());
        }
        builder.append("']").append(System.lineSeparator());
        return builder.toString();
    }

}
