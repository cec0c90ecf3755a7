package com.ds.apollo.er.crawler.bus;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Groups child orders under one transaction id. The order list and the physical id set are wrapped
 * unmodifiable, though the wrapped list still shares the caller's list.
 */
public class TransactionOrder extends IndexingOrder {

    @Nonnull
    private final List<IIndexingOrder> orders;

    @Nonnull
    private final Optional<TransactionOrderStats> optStats;

    @Nonnull
    private final Set<String> physicalTransactionsIds;

    /**
     * Constructor.
     *
     * @param tenant the tenant.
     * @param transactionId the transaction id.
     * @param orders the orders.
     */
    public TransactionOrder(final String tenant, final String transactionId, final List<IIndexingOrder> orders) {
        // Delegates with no stats; the physical id set then holds only the transaction id.
        this(tenant, transactionId, orders, null);
    }

    /**
     * Constructor.
     *
     * @param tenant the tenant.
     * @param transactionId the transaction id.
     * @param physicalTransactionsIds the related physical transaction ids.
     * @param orders the orders.
     * @param stats the stats.
     */
    public TransactionOrder(final String tenant, final String transactionId, final Set<String> physicalTransactionsIds,
            final List<IIndexingOrder> orders, final TransactionOrderStats stats) {
        super(tenant, transactionId);

        this.orders = Collections.unmodifiableList(Objects.requireNonNull(orders, "orders"));
        this.optStats = Optional.ofNullable(stats);
        // The caller's physical id set is wrapped without copying; null is rejected.
        this.physicalTransactionsIds = Collections.unmodifiableSet(Objects.requireNonNull(physicalTransactionsIds,
                "physicalTransactionsIds"));
    }

    /**
     * Constructor.
     *
     * @param tenant the tenant.
     * @param transactionId the transaction id.
     * @param orders the orders.
     * @param stats the stats.
     */
    public TransactionOrder(final String tenant, final String transactionId, final List<IIndexingOrder> orders,
            final TransactionOrderStats stats) {
        super(tenant, transactionId);

        this.orders = Collections.unmodifiableList(Objects.requireNonNull(orders, "orders"));
        this.optStats = Optional.ofNullable(stats);

        // With no explicit physical ids, the logical transaction id is the only one; if it is
        // null, the set holds a single null.
        final Set<String> physicalIds = new HashSet<>();
        physicalIds.add(transactionId);
        this.physicalTransactionsIds = Collections.unmodifiableSet(physicalIds);
    }

    @Override
    public <P, R> R accept(final IndexingOrderVisitor<P, R> visitor, final P p) {
        return visitor.visit(this, p);
    }

    @Override
    public String getIdentifier() {
        return transactionId;
    }

    /**
     * Gets the orders.
     *
     * @return the orders
     */
    public List<IIndexingOrder> getOrders() {
        return orders;
    }

    /**
     * Gets the stats if any.
     *
     * @return the stats.
     */
    public Optional<TransactionOrderStats> getStats() {
        return optStats;
    }

    /**
     * Gets the physical transaction identifiers.
     *
     * @return the physical transaction identifiers.
     */
    public Set<String> getPhysicalTransactionsIds() {
        return physicalTransactionsIds;
    }

    @Override
    public String toString() {
        return "TransactionOrder [orders='" + orders + "', tenant='" + tenant + "', transactionId='" + transactionId
                + "', physicalTransactionsIds='"
                + physicalTransactionsIds.stream()
                .collect(Collectors.joining(","))
                + "']";
    }
}
