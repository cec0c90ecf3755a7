package com.ds.apollo.er.crawler.bus;

/**
 * Visitor over the indexing order types.
 *
 * @param <P> the payload type
 * @param <R> the result type
 */
public interface IndexingOrderVisitor<P, R> {

    /**
     * A new order type needs a method here, and every visitor, including IndexingOrderCounter,
     * must then handle it.
     */
    R visit(DeleteDataModelClassOrder order, P payload);

    R visit(DeleteRecordOrder order, P payload);

    R visit(NotificationOrder order, P payload);

    R visit(PutDataModelClassOrder order, P payload);

    R visit(PutRecordOrder order, P payload);

    R visit(TransactionOrder order, P payload);
}
