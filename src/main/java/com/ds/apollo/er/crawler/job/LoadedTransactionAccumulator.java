package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.db.event.ITransactionEvent;
import com.ds.apollo.er.crawler.db.event.LoadedTransaction;

import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * Accumulates {@link LoadedTransaction} objects
 */
@NotThreadSafe
public class LoadedTransactionAccumulator {
    /**
     * Transaction instant
     */
    @Nullable
    private Instant transactionInstant = null;
    /**
     * Tenant
     */
    @Nullable
    private String tenant = null;
    /**
     * Events by transaction event key
     */
    @Nullable
    private Map<String, ITransactionEvent> events = null;
    /**
     * Records by record key
     */
    @Nullable
    private Map<String, Record> recordPerId = null;
    /**
     * Transaction ids
     */
    private LinkedHashSet<String> physicalTransactionsIds = null;

    /**
     * Accumulate the given {@link LoadedTransaction}.
     *
     * @param transaction
     *            {@link LoadedTransaction} to accumulate
     */
    public void accumulate(LoadedTransaction transaction) {
        Objects.requireNonNull(transaction, "transaction");

        // accumulate tenant
        if (this.tenant == null) {
            // The first accumulated transaction fixes the tenant; mixing tenants in one batch is
            // rejected.
            this.tenant = transaction.getTenant();
        } else if (!this.tenant.equals(transaction.getTenant())) {
            throw new IllegalStateException("unexpected tenant '" + transaction.getTenant() + "': already accumulated transaction for tenant '" + this.tenant + "'");
        }
        // accumulate events
        if (this.events == null) {
            this.events = new HashMap<>();
        }
        // Later transactions overwrite events and records with the same key, so the last one wins.
        this.events.putAll(transaction.getEvents());
        // accumulate records
        if (this.recordPerId == null) {
            this.recordPerId = new HashMap<>();
        }
        this.recordPerId.putAll(transaction.getRecords());
        // accumulate transaction instant
        if (this.transactionInstant == null) {
            this.transactionInstant = transaction.getTransactionInstant();
        } else if (this.transactionInstant.compareTo(transaction.getTransactionInstant()) <= 0) {
            // at equality, take the last one
            this.transactionInstant = transaction.getTransactionInstant();
        }
        // accumulate transaction ids
        if (this.physicalTransactionsIds == null) {
            this.physicalTransactionsIds = new LinkedHashSet<>();
        }
        // Insertion order of transaction ids is kept, and a repeated id is counted once.
        this.physicalTransactionsIds.add(transaction.getTransactionId());
    }

    /**
     * Get accumulated event count.
     *
     * @return accumulated event count
     */
    public int getAccumulatedEventCount() {
        if (this.events == null) {
            return 0;
        }
        return this.events.size();
    }

    /**
     * Get accumulated transactions count.
     *
     * @return accumulated transactions count
     */
    public int getAccumulatedTransactions() {
        if (this.physicalTransactionsIds == null) {
            return 0;
        }
        return this.physicalTransactionsIds.size();
    }

    /**
     * Get the accumulated {@link LoadedTransaction} and reset accumulator to initiate for new {@link #accumulate(LoadedTransaction)}.
     *
     * @return {@link LoadedTransaction}
     */
    public LoadedTransaction getThenReset() {
        // guards
        if (this.tenant == null) {
            // The tenant is the emptiness check: it is set by every accumulate call, so null means
            // nothing was accumulated.
            throw new IllegalStateException("not transaction has been accumulated");
        }
        // build batched LoadedTransaction
        LoadedTransaction ret = new LoadedTransaction("batch_" + UUID.randomUUID().toString(), this.physicalTransactionsIds, this.transactionInstant, this.tenant, this.events,
                this.recordPerId);
        // reset state
        this.transactionInstant = null;
        this.tenant = null;
        this.events = null;
        this.recordPerId = null;
        this.physicalTransactionsIds = null;
        // return LoadedTransaction
        return ret;
    }
}
