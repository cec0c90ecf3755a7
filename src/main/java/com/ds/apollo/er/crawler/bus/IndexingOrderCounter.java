/*
 * Tallies indexing orders by concrete type through the visitor double dispatch: a caller hands
 * this counter to an order's accept, the order calls back the matching visit method, and that
 * method bumps one field. A transaction order is counted itself and then forwards each child back
 * into the same counter, so nested transactions are walked recursively. Counts build up over every
 * accept made with one instance and are never reset.
 */
package com.ds.apollo.er.crawler.bus;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Counts the visited indexing orders per order type. The children of a transaction order are
 * counted too.
 */
@NotThreadSafe
public class IndexingOrderCounter implements IndexingOrderVisitor<Void, Void> {

    private int putOrderCount = 0;
    private int deleteOrderCount = 0;
    private int putDataModelClassOrderCount = 0;
    private int deleteDataModelClassOrderCount = 0;
    private int transactionOrderCount = 0;
    private int notificationOrderCount = 0;

    public int getPutOrderCount() {
        return putOrderCount;
    }

    public int getDeleteOrderCount() {
        return deleteOrderCount;
    }

    public int getPutDataModelClassOrderCount() {
        return putDataModelClassOrderCount;
    }

    public int getDeleteDataModelClassOrderCount() {
        return deleteDataModelClassOrderCount;
    }

    public int getTransactionOrderCount() {
        return transactionOrderCount;
    }

    public int getNotificationOrderCount() {
        return notificationOrderCount;
    }

    @Override
    public Void visit(final DeleteDataModelClassOrder order, final Void payload) {
        deleteDataModelClassOrderCount++;
        return null;
    }

    @Override
    public Void visit(final DeleteRecordOrder order, final Void payload) {
        deleteOrderCount++;
        return null;
    }

    @Override
    public Void visit(final NotificationOrder order, final Void payload) {
        notificationOrderCount++;
        return null;
    }

    @Override
    public Void visit(final PutDataModelClassOrder order, final Void payload) {
        putDataModelClassOrderCount++;
        return null;
    }

    @Override
    public Void visit(final PutRecordOrder order, final Void payload) {
        putOrderCount++;
        return null;
    }

    @Override
    public Void visit(final TransactionOrder order, final Void payload) {
        // A transaction holding two put orders and one delete yields transactionOrderCount 1,
        // putOrderCount 2 and deleteOrderCount 1.
        transactionOrderCount++;
        for (final IIndexingOrder childOrder : order.getOrders()) {
            // The one-argument accept passes a null payload, which fits the Void payload type of
            // this visitor.
            childOrder.accept(this);
        }
        return null;
    }
}
