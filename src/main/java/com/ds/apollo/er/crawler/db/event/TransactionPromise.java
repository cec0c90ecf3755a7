/*
 * The Builder collects events by visiting them: delete and put events go into one map keyed by
 * record external id, and put events also add a RecordDescription to a per-kind list. build then
 * asks RecordDataLoaderService for one promise per chunk of each kind's list, the chunk size
 * coming from RECORDS_PROMISE_SIZE. It wraps the events and promises in a TransactionPromise whose
 * getters return them unchanged. All withEvent calls must come before build, because only
 * descriptions present at that moment are loaded.
 */
package com.ds.apollo.er.crawler.db.event;

import com.ds.apollo.er.crawler.CrawlerVariable;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.IRecordsPromise;
import com.ds.apollo.er.crawler.db.RecordDataLoaderService;
import com.ds.apollo.er.crawler.util.Strings;
import com.google.common.collect.Lists;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A transaction along with the promises of its records data, loaded from the various records sources.
 */
class TransactionPromise implements ITransactionPromise {

    /**
     * Acts as a visitor so that withEvent reaches the right visit overload without casts; the Void
     * parameter and result carry nothing.
     */
    public static class Builder implements ITransactionEventVisitor<Void, Void> {

        @Nonnull
        private final String tenant;
        @Nonnull
        private final String transactionId;
        @Nonnull
        private final Instant transactionInstant;
        /**
         * Keyed by record external id, so a later event with the same external id replaces the
         * earlier one. For example, a put then a delete for "X" keeps only the delete here, while
         * the put's description stays in recordsToLoadPerKind.
         */
        @Nonnull
        private final Map<String, ITransactionEvent> events;
        /**
         * Filled only by put events: one list per kind, in arrival order, split into chunks by
         * build.
         */
        @Nonnull
        private final Map<RecordKind, List<RecordDescription>> recordsToLoadPerKind;

        /**
         * Default constructor.
         * 
         * @param tenant NON null and NON empty tenant
         * @param transactionId NON null and NON empty transaction identifier
         * @param transactionInstant the NON null instant of the transaction
         */
        public Builder(String tenant, String transactionId, Instant transactionInstant) {
            this.events = new HashMap<>();
            this.recordsToLoadPerKind = new HashMap<>();
            this.tenant = Strings.requireNotNullOrEmpty(tenant, "tenant");
            this.transactionId = Strings.requireNotNullOrEmpty(transactionId, "transactionId");
            this.transactionInstant = Objects.requireNonNull(transactionInstant, "transactionInstant");
        }

        /**
         * originatorId must be non-empty. Kinds are walked in HashMap order, so the order of
         * promises across kinds is not fixed, while chunks within one kind keep arrival order.
         */
        public ITransactionPromise build(RecordDataLoaderService recordDataLoaderService, String originatorId) {
            Strings.requireNotNullOrEmpty(originatorId, "originatorId");
            final List<IRecordsPromise> recordsPromises = new ArrayList<>();
            for (Map.Entry<RecordKind, List<RecordDescription>> entry : this.recordsToLoadPerKind.entrySet()) {
                // With RECORDS_PROMISE_SIZE at 100 and 250 descriptions of one kind,
                // Lists.partition gives chunks of 100, 100 and 50, so three loadRecordsData calls;
                // a non-positive size makes Lists.partition throw IllegalArgumentException.
                for (List<RecordDescription> recordsPerKind : Lists.partition(entry.getValue(), CrawlerVariable.IntVariable.RECORDS_PROMISE_SIZE.getValue())) {
                    IRecordsPromise promise = null;
                    try {
                        promise = recordDataLoaderService.loadRecordsData(originatorId, entry.getKey(), this.tenant, this.transactionId, recordsPerKind, true, true);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag before rethrowing unchecked, so code further
                        // up can still see the interruption; promises already obtained for earlier
                        // chunks are dropped with the exception.
                        Thread.currentThread().interrupt();
                        throw new RuntimeException("interrupted", e);
                    }
                    recordsPromises.add(promise);
                }
            }
            // The events map is passed without a copy, so the built promise and this builder share
            // it.
            return new TransactionPromise(this.transactionId, originatorId, this.transactionInstant, this.tenant, this.events, recordsPromises);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Void visit(DeleteRecordEvent event, Void parameter) {
            // Deletes need no data loaded, so they only enter the events map.
            this.events.put(event.getRecordExternalId(), event);
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Void visit(PutRecordEvent event, Void parameter) {
            this.events.put(event.getRecordExternalId(), event);
            List<RecordDescription> recordsDescriptions = this.recordsToLoadPerKind.get(event.getRecordKind());
            // Creates the kind's list on the first put event of that kind.
            if (recordsDescriptions == null) {
                recordsDescriptions = new ArrayList<>();
                this.recordsToLoadPerKind.put(event.getRecordKind(), recordsDescriptions);
            }
            // Business objects and connections carry the external id and the ownership-vector flag
            // into their description; every other kind uses the shorter RecordDescription
            // constructor without them.
            if ((event.getRecordKind() == RecordKind.BUSINESS_OBJECT) || (event.getRecordKind() == RecordKind.CONNECTION)) {
                recordsDescriptions.add(new RecordDescription(event.getRecordId(), event.getRecordType(), event.getRecordExternalId(), event.hasInvalidOwnershipVectors(), transactionId, transactionInstant));
            } else {
                recordsDescriptions.add(new RecordDescription(event.getRecordId(), event.getRecordType(), transactionId, transactionInstant));
            }
            return null;
        }

        /**
         * Add an event to this {@link TransactionPromise.Builder}.
         * 
         * @param event NON null ITransactionEvent
         * 
         * @return this
         */
        public Builder withEvent(ITransactionEvent event) {
            // Dispatches through the event's accept to the visit overload matching its runtime
            // type.
            event.accept(this);
            return this;
        }
    }

    @Nonnull
    private final String transactionId;
    @Nonnull
    private final String originatorId;
    @Nonnull
    private final Instant transactionInstant;
    @Nonnull
    private final String tenant;
    /**
     * Same map instance as the creating builder's.
     */
    @Nonnull
    private final Map<String, ITransactionEvent> events;
    @Nonnull
    private final List<IRecordsPromise> recordsPromises;

    /**
     * Constructor used by the {@link Builder}.
     */
    private TransactionPromise(String transactionId, String originatorId, Instant transactionInstant, String tenant, Map<String, ITransactionEvent> events, List<IRecordsPromise> recordsPromises) {
        super();
        this.transactionId = Objects.requireNonNull(transactionId, "transactionId");
        this.originatorId = Objects.requireNonNull(originatorId, "originatorId");
        this.transactionInstant = Objects.requireNonNull(transactionInstant, "transactionInstant");
        this.tenant = Objects.requireNonNull(tenant, "tenant");
        // Only null checks here; the builder has already required tenant, transactionId and
        // originatorId to be non-empty.
        this.events = Objects.requireNonNull(events, "events");
        this.recordsPromises = Objects.requireNonNull(recordsPromises, "recordsPromises");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, ITransactionEvent> getEvents() {
        return events;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<IRecordsPromise> getRecordsPromises() {
        return recordsPromises;
    }

    @Override
    public String getTenant() {
        return tenant;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getTransactionId() {
        return transactionId;
    }

    @Override
    public String getOriginatorId() {
        return originatorId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Instant getTransactionInstant() {
        return transactionInstant;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("TransactionPromise [transactionId='");
        builder.append(transactionId);
        builder.append("', transactionInstant='");
        builder.append(transactionInstant);
        builder.append("', events='");
        builder.append(System.lineSeparator());
        // Events print in HashMap order, not arrival order.
        for (ITransactionEvent event : this.events.values()) {
            builder.append(" ");
            builder.append(event.toString());
            builder.append(System.lineSeparator());
        }
        builder.append("', recordsPromises='");
        builder.append(System.lineSeparator());
        for (IRecordsPromise recordsPromise : this.recordsPromises) {
            builder.append(" ");
            // Each promise is shown by its kind and its ids string, one per line.
            builder.append(recordsPromise.getPromisedRecordsKind());
            builder.append(" ");
            builder.append(recordsPromise.getPromisedRecordsIdsAsString());
            builder.append(System.lineSeparator());
        }
        builder.append("']");
        builder.append(System.lineSeparator());
        return builder.toString();
    }
}
