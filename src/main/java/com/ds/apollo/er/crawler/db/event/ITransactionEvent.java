package com.ds.apollo.er.crawler.db.event;

/**
 * An event (put or delete of a record) of a database transaction.
 */
public interface ITransactionEvent {

    <P, R> R accept(ITransactionEventVisitor<P, R> visitor, P parameter);

    /**
     * Visits this event with a null parameter.
     */
    default <P, R> R accept(ITransactionEventVisitor<P, R> visitor) {
        // Visitors reached through this overload must accept a null parameter.
        return accept(visitor, null);
    }

    /**
     * The position of the event in its transaction.
     */
    int getSequenceNumber();

    /**
     * Whether the event changes the data model (its record defines data model classes).
     */
    boolean hasDataModelImpact();
}
