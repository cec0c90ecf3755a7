package com.ds.apollo.er.crawler.db.event;

import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseContextsProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transactions status manager: registers sent transactions and purges them from the EventMonitor.
 */
@ThreadSafe
public class TransactionStatusManager {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(TransactionStatusManager.class);

    @Nonnull
    private final ConcurrentHashMap<String, Set<String>> purgeableTransactionIdsByTenant;
    /**
     * A plain HashMap, so every access goes through nbSentPartitionsPerTransactionLock.
     */
    @Nonnull
    private final HashMap<String, Integer> nbSentPartitionsPerTransaction;
    @Nonnull
    private final Object nbSentPartitionsPerTransactionLock = new Object();

    public TransactionStatusManager() {
        this.purgeableTransactionIdsByTenant = new ConcurrentHashMap<>();
        this.nbSentPartitionsPerTransaction = new HashMap<>();
    }
    
    /**
     * Perform a purge of sent transactions of a particular event monitor, for every tenant.
     * (Depends on {@link #registerSentTransaction(String, String)} having been called on every transaction sent)
     * 
     * @param tenantDatabaseContextsProvider NON null {@link ITenantDatabaseContextsProvider} for the database access
     * @param eventMonitorName NON null defines which EventMonitor is used
     * 
     * @return number of purged transactions
     */
    public int purgeSentTransactionsFromEventMonitor(@Nonnull ITenantDatabaseContextsProvider tenantDatabaseContextsProvider, @Nonnull String eventMonitorName) {
        int nbTransactionsPurgedTotal = 0;
        // Iterating the keys of a ConcurrentHashMap is weakly consistent, so tenants added during
        // the purge may be skipped until the next call.
        for (String tenant : this.purgeableTransactionIdsByTenant.keySet()) {
            // The tenant's set is written under nbSentPartitionsPerTransactionLock, so it is read
            // there, into a copy that the purge call iterates.
            final Set<String> purgeableTransactionIds;
            synchronized (this.nbSentPartitionsPerTransactionLock) {
                purgeableTransactionIds = new HashSet<>(this.purgeableTransactionIdsByTenant.get(tenant));
            }
            if (purgeableTransactionIds.size() > 0) {
                // Ids are removed only after purgeTransactions returns; if it throws, they stay
                // registered for a later attempt.
                EventMonitorFacade.purgeTransactions(tenantDatabaseContextsProvider.getTenantDatabaseContext(tenant), eventMonitorName, purgeableTransactionIds);
                // Removes only the purged ids, so an id added during the purge call stays
                // registered for the next one.
                synchronized (this.nbSentPartitionsPerTransactionLock) {
                    this.purgeableTransactionIdsByTenant.get(tenant).removeAll(purgeableTransactionIds);
                }
                nbTransactionsPurgedTotal += purgeableTransactionIds.size();
            }
        }
        return nbTransactionsPurgedTotal;
    }
    
    /**
     * Fetch the set of sent transaction ids for a particular tenant. Do nothing with #purgeableTransactionIds
     * content. The returned (internal) <code>Set</code> is unmodifiable.
     * 
     * @param tenant the transactions tenant
     * 
     * @return a {@link Set} of transactions ids
     */
    public Set<String> getSentTransactionsForTenant(@Nonnull String tenant) {
        final Set<String> sentTransactions = this.purgeableTransactionIdsByTenant.get(tenant);
        if (sentTransactions == null) {
        	// An unknown tenant yields an empty set rather than null.
        	return Collections.emptySet();
        } else {
            return Collections.unmodifiableSet(sentTransactions);
        }
    }
    
    /**
     * Register that a particular transaction or one of its partition has been sent successfully.
     * 
     * @param tenant the transaction tenant
     * @param transactionId the NON null transaction identifier (OR partition identifier)
     */
    public void registerSentTransaction(@Nonnull String tenant, String transactionId) {
        TransactionIdDetails txIdDetails = new TransactionIdDetails(transactionId);
        // TransactionIdDetails always reports at least 1 partition, so the else branch is never
        // reached.
        if (txIdDetails.getNbPartitions() > 0) {
            synchronized (this.nbSentPartitionsPerTransactionLock) {
                // The key is built from both the tenant and the base id, so the same transaction
                // id under two tenants is counted separately.
                final String txKey = tenant + "_" + txIdDetails.getPhysicalTransactionId();
                int nbSentPartitions = this.nbSentPartitionsPerTransaction.computeIfAbsent(txKey, k -> 0) + 1;
                LOGGER.debug("Sent '{}/{}' partition(s) for transaction '{}'", nbSentPartitions, txIdDetails.getNbPartitions(), txIdDetails.getPhysicalTransactionId());
                // The base id becomes purgeable only after all its partitions are sent. For
                // example, "tx_partition_2_3" brings the count to 2 and keeps waiting, while the
                // third partition sent marks "tx" as purgeable.
                if (nbSentPartitions == txIdDetails.getNbPartitions()) {
                    // Last partition of this transaction...
                    this.nbSentPartitionsPerTransaction.remove(txKey);
                    // The HashSet per tenant is not synchronized itself; writes to it stay inside
                    // this lock.
                    this.purgeableTransactionIdsByTenant.computeIfAbsent(tenant, k -> {return new HashSet<>();}).add(txIdDetails.getPhysicalTransactionId());
                } else {
                    this.nbSentPartitionsPerTransaction.put(txKey, nbSentPartitions);
                }
            }
        } else {
            this.purgeableTransactionIdsByTenant.computeIfAbsent(tenant, k -> {return new HashSet<>();}).add(transactionId);
        }
    }
}
