/*
 * Maps a single indexing order to one proto Order by delegating to IndexingOrderHelper.
 * Transaction and notification orders have no single-Order form, so they throw
 * UnsupportedOperationException naming their class. The serializer uses this for both simple
 * orders and transaction children.
 */
package com.ds.apollo.er.crawler.bus;

import com.ds.bus.message.BusMessageProtos.Order;

/**
 * The Void parameter is ignored; each visit produces exactly one Order or throws.
 */
class IndexingOrderToProtoOrderTransformer implements IndexingOrderVisitor<Void, Order> {

    public IndexingOrderToProtoOrderTransformer() {
    }

    @Override
    public Order visit(final DeleteRecordOrder simpleDeleteOrder, final Void p) {
        return IndexingOrderHelper.transformToProtoOrder(simpleDeleteOrder);
    }

    @Override
    public Order visit(final PutRecordOrder simplePutOrder, final Void p) {
        return IndexingOrderHelper.transformToProtoOrder(simplePutOrder);
    }

    @Override
    public Order visit(final TransactionOrder transactionOrder, final Void p) {
        // The serializer rethrows this exception because it has no SerializationException cause,
        // so a transaction nested inside a transaction aborts the whole message.
        throw new UnsupportedOperationException(transactionOrder.getClass().getName());
    }

    @Override
    public Order visit(final PutDataModelClassOrder putDataModelClassOrder, final Void p) {
        return IndexingOrderHelper.transformToProtoOrder(putDataModelClassOrder);
    }

    @Override
    public Order visit(final DeleteDataModelClassOrder deleteDataModelClassOrder, final Void p) {
        return IndexingOrderHelper.transformToProtoOrder(deleteDataModelClassOrder);
    }

    @Override
    public Order visit(final NotificationOrder notificationOrder, final Void p) {
        throw new UnsupportedOperationException(notificationOrder.getClass().getName());
    }
}
