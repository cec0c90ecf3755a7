package com.ds.apollo.er.crawler.db.event;

import com.google.common.collect.Lists;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A transaction groups events expected to be processed together.
 */
public class Transaction {

    /**
     * A Transaction builder.
     */
    public static class Builder {

        private final List<ITransactionEvent> events;
        private int processedEventsCount;
        private int expectedEventsCount;
        private Instant transactionInstant;

        /**
         * Default constructor.
         */
        public Builder() {
            this.events = new ArrayList<>();
            this.processedEventsCount = 0;
            // Integer.MIN_VALUE marks "expected count not yet known", so canBuild stays false
            // until withExpectedEventsCount sets a positive value.
            this.expectedEventsCount = Integer.MIN_VALUE;
            // Defaults to the time the builder is created; withTransactionInstant can replace it,
            // but a null there keeps this default.
            this.transactionInstant = Instant.now();
        }

        /**
         * Build the resulting {@link Transaction}.
         * 
         * @param transactionId the identifier of the transaction to build
         * @param tenant the tenant of the transaction to build
         * 
         * @return a new {@link Transaction} instance
         */
        public Transaction build(String transactionId, String tenant) {
            Objects.requireNonNull(transactionId, "transactionId");
            Objects.requireNonNull(tenant, "tenant");
            // The builder's own list is handed over without a copy, so events added to the builder
            // afterwards also show in the built Transaction.
            return new Transaction(transactionId, this.transactionInstant, tenant, this.events);
        }

        /**
         * Check if the builder can be used: at least one event expected AND all expected events received.
         * 
         * @return <code>true</code> if the builder can be used to build a {@link Transaction}
         */
        public boolean canBuild() {
            // Uses >= so that extra processed events still allow building; an expected count of
            // zero or less never allows it.
            return ((this.expectedEventsCount > 0) && (this.processedEventsCount >= this.expectedEventsCount));
        }

        /**
         * The expected number of events.
         * 
         * @return int
         */
        public int getExpectedEventsCount() {
            return this.expectedEventsCount;
        }

        /**
         * The number of processed events.
         * 
         * @return int
         */
        public int getProcessedEventsCount() {
            return this.processedEventsCount;
        }

        /**
         * Set the transaction instant.
         * 
         * @param transactionInstant null allowed (then ignored)
         * 
         * @return this {@link Transaction.Builder}
         */
        public Builder withTransactionInstant(Instant transactionInstant) {
            if (transactionInstant != null) {
                this.transactionInstant = transactionInstant;
            }
            return this;
        }

        /**
         * Increment the processedEventsCount by 1.
         * 
         * @return this {@link Transaction.Builder}
         */
        public Builder increaseProcessedEventsCount() {
            // Counts processed events separately from withEvent, so an event can be counted
            // without being added to the transaction.
            this.processedEventsCount++;
            return this;
        }

        /**
         * Add a {@link ITransactionEvent} to be processed as part of this {@link Transaction}.
         * 
         * @param event NON null {@link ITransactionEvent}
         * 
         * @return this {@link Transaction.Builder}
         */
        public Builder withEvent(ITransactionEvent event) {
            this.events.add(event);
            return this;
        }

        /**
         * Set the <b>EXPECTED</b> number of events for this {@link Transaction}.
         * 
         * @param expectedEventsCount the expected number of events
         * 
         * @return this {@link Transaction.Builder}
         */
        public Builder withExpectedEventsCount(int expectedEventsCount) {
            // No check on the value; zero or negative keeps canBuild false for good.
            this.expectedEventsCount = expectedEventsCount;
            return this;
        }
    }

    @Nonnull
    private final String transactionId;
    @Nonnull
    private final Instant transactionInstant;
    @Nonnull
    private final String tenant;
    @Nonnull
    private final List<ITransactionEvent> events;

    /**
     * Create a transaction.
     * 
     * @param transactionId NON null transactionId
     * @param transactionInstant NON null transaction instant
     * @param tenant NON null tenant
     * @param events NON null events list
     */
    private Transaction(String transactionId, Instant transactionInstant, String tenant, List<ITransactionEvent> events) {
        this.transactionId = Objects.requireNonNull(transactionId, "transactionId");
        this.transactionInstant = Objects.requireNonNull(transactionInstant, "transactionInstant");
        this.tenant = Objects.requireNonNull(tenant, "tenant");
        this.events = Objects.requireNonNull(events, "events");
    }

    /**
     * Getter for #events.
     * 
     * @return List<ITransactionEvent>
     */
    public List<ITransactionEvent> getEvents() {
        // Returns the internal list itself, not a copy.
        return this.events;
    }

    /**
     * Getter for #tenant.
     */
    public String getTenant() {
        return tenant;
    }

    /**
     * Getter for #transactionId.
     * 
     * @return the transaction ID.
     */
    public String getTransactionId() {
        return this.transactionId;
    }

    /**
     * Getter for #transactionInstant.
     * 
     * @return the transaction instant
     */
    public Instant getTransactionInstant() {
        return this.transactionInstant;
    }

    /**
     * Splits transaction by partitions of at most maxNbEvents events, without separating DataModel events.
     * 
     * @param maxNbEvents must be positive
     * 
     * @return this transaction if it has no event, otherwise the partition transactions
     */
    public List<Transaction> split(int maxNbEvents) {
        return split(maxNbEvents, false);
    }

    /**
     * Splits transaction by partitions of at most maxNbEvents events. If requested, DataModel events are put in partitions
     * BEFORE the partitions of the other events.
     * 
     * @param maxNbEvents must be positive
     * @param separateDataModelEvents whether DataModel events get their own partitions
     * 
     * @return this transaction if it has no event, otherwise the partition transactions, whose ids are suffixed with
     *         "_partition_<index>_<count>"
     */
    public List<Transaction> split(int maxNbEvents, boolean separateDataModelEvents) {
        // Lists.partition would reject a size of zero, so the check fails early with a clearer
        // message.
        if (maxNbEvents <= 0) {
            throw new IllegalArgumentException("maxNbEvents MUST BE greater than 0");
        }
        if (this.events.isEmpty()) {
            // An empty transaction is returned as is, keeping its id without a partition suffix.
            return Arrays.asList(this);
        }
        List<ITransactionEvent> dataModelEvents;
        List<ITransactionEvent> otherEvents;
        if (separateDataModelEvents) {
            dataModelEvents = new ArrayList<>(this.events.size());
            otherEvents = new ArrayList<>(this.events.size());
            // Each event goes into exactly one list and keeps its relative order.
            this.events.forEach(event -> {
                if (event.hasDataModelImpact()) {
                    dataModelEvents.add(event);
                } else {
                    otherEvents.add(event);
                }
            });
        } else {
            // Without separation every event stays in a single list, so the partitions follow the
            // original event order.
            otherEvents = this.events;
            dataModelEvents = Collections.emptyList();
        }
        List<Transaction> result = new ArrayList<>();
        List<List<ITransactionEvent>> partitions = new ArrayList<>();
        // Data model partitions are added first, so they get the lowest partition numbers and come
        // before the others.
        if (dataModelEvents.size() > 0) {
            partitions.addAll(Lists.partition(dataModelEvents, maxNbEvents));
        }
        if (otherEvents.size() > 0) {
            partitions.addAll(Lists.partition(otherEvents, maxNbEvents));
        }
        for (int i = 0; i < partitions.size(); i++) {
            // Partition numbers start at 1 and are followed by the total count. For example, 5
            // events with maxNbEvents 2 give ids "tx_partition_1_3", "tx_partition_2_3" and
            // "tx_partition_3_3", which TransactionIdDetails parses back.
            String partitionTransactionId = this.transactionId + "_partition_" + (i + 1) + "_" + partitions.size();
            // Lists.partition returns views of the source list, so partitions share the data of
            // this transaction's event lists.
            result.add(new Transaction(partitionTransactionId, this.transactionInstant, this.tenant, partitions.get(i)));
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Transaction [transactionId='");
        builder.append(transactionId);
        builder.append("', transactionInstant='");
        builder.append(transactionInstant);
        builder.append("', tenant='");
        builder.append(tenant);
        builder.append("'] {");
        builder.append(System.lineSeparator());
        for (ITransactionEvent event : this.events) {
            builder.append("\t");
            builder.append(event.toString());
            builder.append(System.lineSeparator());
        }
        builder.append("}");
        builder.append(System.lineSeparator());
        return builder.toString();
    }
}
