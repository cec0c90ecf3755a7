package com.ds.apollo.er.crawler.bus;

/**
 * An order sent to a crawl end point.
 */
public interface IIndexingOrder {

    /**
     * Double dispatch to the visitor method matching the concrete order type.
     *
     * @param visitor the visitor
     * @param payload the payload handed to the visitor, may be null
     * @return the visitor result
     */
    <P, R> R accept(IndexingOrderVisitor<P, R> visitor, P payload);

    /**
     * Same as {@link #accept(IndexingOrderVisitor, Object)} with a null payload.
     *
     * @param visitor the visitor
     * @return the visitor result
     */
    default <R> R accept(final IndexingOrderVisitor<Void, R> visitor) {
        // The payload is a null typed as Void, so visitors reached through this overload must not
        // read it.
        return accept(visitor, null);
    }

    /**
     * @return the identifier of this order
     */
    String getIdentifier();

    /**
     * @return the name of the tenant of this order
     */
    String getTenant();

    /**
     * @return the transaction identifier, null if the order belongs to no transaction
     */
    String getTransactionId();
}
