package com.ds.apollo.er.crawler.db.event;

import com.ds.apollo.er.crawler.data.Record;

import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Immutable holder of a loaded transaction. The events map is stored as passed in, while records
 * and physical identifiers are wrapped read-only.
 */
public class LoadedTransaction {

    @Nonnull
    private final String transactionId;

    @Nonnull
    private final Set<String> physicalTransactionsIds;

    @Nonnull
    private final Instant transactionInstant;

    @Nonnull
    private final String tenant;

    @Nonnull
    private final Map<String, ITransactionEvent> events;

    @Nonnull
    private final Map<String, Record> recordPerId;

    /**
     * Constructor for transaction having multiple physical transactions.
     *
     * @param physicalTransactionsIds Identifiers of the physical transactions.
     * @throws NullPointerException If <code>transactionId</code> is <code>null</code>.
     * @throws NullPointerException If <code>physicalTransactionsIds</code> is <code>null</code>.
     * @throws NullPointerException If <code>transactionInstant</code> is <code>null</code>.
     * @throws NullPointerException If <code>tenant</code> is <code>null</code>.
     * @throws NullPointerException If <code>events</code> is <code>null</code>.
     * @throws NullPointerException If <code>recordPerId</code> is <code>null</code>.
     */
    public LoadedTransaction(String transactionId, Set<String> physicalTransactionsIds, Instant transactionInstant, String tenant, Map<String, ITransactionEvent> events, Map<String, Record> recordPerId) {
        this.transactionId = Objects.requireNonNull(transactionId, "transactionId");
        this.physicalTransactionsIds = Collections.unmodifiableSet(Objects.requireNonNull(physicalTransactionsIds, "physicalTransactionsIds"));
        this.transactionInstant = Objects.requireNonNull(transactionInstant, "transactionInstant");
        this.tenant = Objects.requireNonNull(tenant, "tenant");
        // Unlike the other collections, events are not wrapped, so the caller's map stays shared
        // and mutable.
        this.events = Objects.requireNonNull(events, "events");
        this.recordPerId = Collections.unmodifiableMap(Objects.requireNonNull(recordPerId, "recordPerId"));
    }

    /**
     * Constructor for single physical transactions.
     *
     * @throws NullPointerException If <code>transactionId</code> is <code>null</code>.
     * @throws NullPointerException If <code>transactionInstant</code> is <code>null</code>.
     * @throws NullPointerException If <code>tenant</code> is <code>null</code>.
     * @throws NullPointerException If <code>events</code> is <code>null</code>.
     * @throws NullPointerException If <code>recordPerId</code> is <code>null</code>.
     */
    public LoadedTransaction(String transactionId, Instant transactionInstant, String tenant, Map<String, ITransactionEvent> events, Map<String, Record> recordPerId) {
        this.transactionId = Objects.requireNonNull(transactionId, "transactionId");
        Set<String> tmpPhysicalTransactionsIds = new HashSet<>();
        // A single transaction is its own only physical transaction.
        tmpPhysicalTransactionsIds.add(transactionId);
        this.physicalTransactionsIds = Collections.unmodifiableSet(tmpPhysicalTransactionsIds);
        this.transactionInstant = Objects.requireNonNull(transactionInstant, "transactionInstant");
        this.tenant = Objects.requireNonNull(tenant, "tenant");
        this.events = Objects.requireNonNull(events, "events");
        this.recordPerId = Collections.unmodifiableMap(Objects.requireNonNull(recordPerId, "recordPerId"));
    }

    /**
     * Returns transaction events.
     * @return Map of events indexed by identifier.
     */
    public Map<String, ITransactionEvent> getEvents() {
        return events;
    }

    public String getTenant() {
        return this.tenant;
    }

    public String getTransactionId() {
        return this.transactionId;
    }

    public Instant getTransactionInstant() {
        return this.transactionInstant;
    }

    /**
     * Returns a read-only view of transaction records.
     * @return Map of records referenced by the transaction's events.
     */
    public Map<String, Record> getRecords() {
        return this.recordPerId;
    }

    public Set<String> getPhysicalTransactionsIds() {
        return this.physicalTransactionsIds;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("LoadedTransaction");

        sb.append(" [");

        sb.append("transactionId='");
        sb.append(this.transactionId);
        sb.append("'");

        sb.append(", ");

        sb.append("physicalTransactionsIds='");
        sb.append(this.physicalTransactionsIds.stream().collect(Collectors.joining(",")));
        sb.append("'");

        sb.append(", ");

        sb.append("transactionInstant='");
        sb.append(this.transactionInstant);
        sb.append("'");

        sb.append(", ");

        sb.append("tenant='");
        sb.append(this.tenant);
        sb.append("'");

        sb.append(", ");

        sb.append("event='");
        /*
         * NB: transaction may end with no events.
         */
        if(this.events.size() > 0) {

            sb.append(System.lineSeparator());

            for(ITransactionEvent event : this.events.values()) {

                sb.append("  ");
                sb.append(event.toString());
                sb.append(System.lineSeparator());
            }
        }
        sb.append("'");

        sb.append("]");

        return sb.toString();
    }
}
