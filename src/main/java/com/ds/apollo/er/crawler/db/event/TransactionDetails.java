/*
 * Immutable value holding an event monitor name, a transaction id, a tenant, a timestamp and an
 * event count, with getters and a single-line toString for logs.
 */
package com.ds.apollo.er.crawler.db.event;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Bean defining a transaction: identifier, tenant identifier, time, etc.
 */
public class TransactionDetails {
    
    @Nonnull
    private final String eventMonitorName;
    @Nonnull
    private final String transactionId;
    @Nonnull
    private final String tenant;
    @Nonnull
    private final long timestamp;
    private final int nbEvents;
    
    /**
     * Each string argument is checked for null and throws NullPointerException carrying the
     * argument name; timestamp and nbEvents are stored as given, so zero or negative values are
     * accepted.
     */
    public TransactionDetails(String eventMonitorName, String transactionId, String tenant, long timestamp, int nbEvents) {
        super();
        this.eventMonitorName = Objects.requireNonNull(eventMonitorName, "eventMonitorName");
        this.transactionId = Objects.requireNonNull(transactionId, "transactionId");
        this.tenant = Objects.requireNonNull(tenant, "tenant");
        this.timestamp = timestamp;
        this.nbEvents = nbEvents;
    }

    public String getEventMonitorName() {
        return eventMonitorName;
    }

    public int getNbEvents() {
        return nbEvents;
    }

    public String getTenant() {
        return tenant;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTransactionId() {
        return transactionId;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Prints transactionId first, ahead of eventMonitorName, unlike the field order, and wraps
        // every value in single quotes.
        builder.append("TransactionDetails [transactionId='");
        builder.append(transactionId);
        builder.append("', eventMonitorName='");
        builder.append(eventMonitorName);
        builder.append("', tenant='");
        builder.append(tenant);
        builder.append("', timestamp='");
        builder.append(timestamp);
        builder.append("', nbEvents='");
        builder.append(nbEvents);
        builder.append("']");
        return builder.toString();
    }
}
