/*
 * Turns a sorted set of transaction details into transaction promises on a queue. run walks the
 * details and groups them into buffers keyed by tenant and event monitor, each capped by a total
 * event count. When a buffer cannot take the next transaction, and again for every buffer at the
 * end, its transactions are loaded through EventMonitorFacade with one shared frame context cache.
 * Each loaded transaction is split into pieces of at most maxEventsPerTransaction events, and each
 * piece becomes one promise. The queue is poisoned in every outcome once run ends.
 */
package com.ds.apollo.er.crawler.db.event;

import com.ds.apollo.er.crawler.CrawlerVariable;
import com.ds.apollo.er.crawler.db.FrameContextLocalCache;
import com.ds.apollo.er.crawler.db.RecordDataLoaderService;
import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseContextsProvider;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.SortedSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProduceTransactionPromisesTask implements Runnable {

    /**
     * Contains a set of transaction.
     *
     */
    private static final class TransactionDetailsBuffer {

        /**
         * Cap on the summed event counts of buffered transactions; an empty buffer still accepts a
         * single transaction larger than the cap.
         */
        private final int maxNbEvents;

        /**
         * Both stay null until the first accumulate and are set back to null by reset;
         * canAccumulate reads them only when the buffer is non-empty.
         */
        @Nullable
        private String tenant = null;

        @Nullable
        private String eventMonitorName = null;

        private int nbEvents = 0;

        @Nonnull
        private final List<String> transactionIds = new ArrayList<>();

        public TransactionDetailsBuffer(int maxNbEvents) {

            if(maxNbEvents <= 0) {
                throw new IllegalArgumentException("maxNbEvents MUST BE greater than 0");
            }

            this.maxNbEvents = maxNbEvents;
        }

        /**
         * Accumulate transaction details.
         *
         * @param transactionDetails
         * @throws RuntimeException If the transaction details cannot be accumulated because it does not belong to the same event monitor or tenant.
         */
        public void accumulate(@Nonnull TransactionDetails transactionDetails) {

            // run always asks canAccumulate first, and a buffer it flushes is left empty, so the
            // exception branch is not reached from run.
            if(canAccumulate(transactionDetails)) {

                this.transactionIds.add(transactionDetails.getTransactionId());

                // Overwriting is harmless because canAccumulate has already required the same
                // tenant and monitor for a non-empty buffer.
                this.tenant = transactionDetails.getTenant();
                this.eventMonitorName = transactionDetails.getEventMonitorName();
                this.nbEvents += transactionDetails.getNbEvents();
            }
            else {
                throw new RuntimeException("can't accumulate [transactionDetails='" + transactionDetails.toString() + ", tenant='" + tenant + "', eventMonitorName='" + eventMonitorName + "', nbEvents='" + nbEvents + "', maxNbEvents='" + maxNbEvents + "']");
            }
        }

        /**
         * Checks if the transaction details can be accumulate.
         *
         * @param transactionDetails Transaction details to check.
         * @return <code>true</code> if the transaction can be accumulated, <code>false</code> otherwise.
         */
        public boolean canAccumulate(TransactionDetails transactionDetails) {
            // The empty check short-circuits before the null tenant is dereferenced; with a cap of
            // 100 and 80 buffered events, a transaction of 20 events fits (100 <= 100) and one of
            // 21 does not.
            return (this.transactionIds.isEmpty() // Is buffer is empty?
                    || (

                            // Same tenant?
                            this.tenant.equals(transactionDetails.getTenant())

                            &&

                            // Same event monitor?
                            this.eventMonitorName.equals(transactionDetails.getEventMonitorName())

                            &&

                            // Contains not so many events, with those of this transaction?
                            (this.nbEvents + transactionDetails.getNbEvents() <= maxNbEvents)
                            ));
        }

        /**
         * Get the name of the event monitor this transaction details are related to.
         * @return Event monitor's name.
         */
        public String getEventMonitorName() {
            return this.eventMonitorName;
        }

        /**
         * Get the name of the tenant this transaction details are related to.
         * @return Tenant's name.
         */
        public String getTenant() {
            return this.tenant;
        }

        /**
         * Get the identifier of each transaction included in this buffer.
         */
        public List<String> getTransactionIds() {
            // Returns the internal list itself, so reset clears what callers hold;
            // produceTransactionPromises finishes loading before it calls reset.
            return transactionIds;
        }

        public boolean hasTransactions() {
            return this.transactionIds.size() > 0;
        }

        public void reset() {
            this.tenant = null;
            this.eventMonitorName = null;
            this.nbEvents = 0;
            this.transactionIds.clear();
        }

    }

    private static final Logger LOGGER = LoggerFactory.getLogger(ProduceTransactionPromisesTask.class);

    @Nonnull
    private final String originatorId;

    @Nonnull
    private final SortedSet<TransactionDetails> transactionsDetails;

    @Nonnull
    final ITenantDatabaseContextsProvider tenantDbContextsProvider;

    @Nonnull
    private final RecordDataLoaderService recordDataLoaderSvc;

    @Nonnull
    private final TransactionPromiseQueue promisesQueue;

    /**
     * Upper bound on the events in each promise; larger transactions are split before promises are
     * built.
     */
    private final int maxEventsPerTransaction;

    /**
     *
     * @throws IllegalArgumentException If <code>maxEventsPerTransaction</code> is less than / equal to <code>0</code>.
     */
    public ProduceTransactionPromisesTask(String originatorId, SortedSet<TransactionDetails> transactionsDetails, ITenantDatabaseContextsProvider tenantDbContextsProvider, RecordDataLoaderService recordDataLoaderSvc, TransactionPromiseQueue promisesQueue, int maxEventsPerTransaction) {

        if(maxEventsPerTransaction <= 0) {
            throw new IllegalArgumentException("maxEventsPerTransaction MUST BE greater than 0");
        }

        this.originatorId = Strings.requireNotNullOrEmpty(originatorId, "originatorId");
        this.transactionsDetails = Objects.requireNonNull(transactionsDetails, "transactionsDetails");
        this.tenantDbContextsProvider = Objects.requireNonNull(tenantDbContextsProvider, "tenantDbContextsProvider");
        this.recordDataLoaderSvc = Objects.requireNonNull(recordDataLoaderSvc, "recordDataLoaderSvc");
        this.promisesQueue = Objects.requireNonNull(promisesQueue, "promisesQueue");

        this.maxEventsPerTransaction = maxEventsPerTransaction;
    }

    @Override
    public void run() {

        try {

            // One cache serves every load in this run and is closed before the catch and finally
            // blocks run.
            try(FrameContextLocalCache frameCtxCache = new FrameContextLocalCache("ProduceTransactionPromises", false)) {
                /*
                 * Group transactions per tenant and event monitor, with a maximum number of events per group.
                 */
                LinkedHashMap<String, TransactionDetailsBuffer> nextTransactions = new LinkedHashMap<>();
                // Details are visited in the sorted set's order, so each buffer receives its
                // transactions in that order; the LinkedHashMap keeps buffers in first-seen order
                // for the final flush.
                for(TransactionDetails transactionDetails : transactionsDetails) {

                    // The page size is read once per new buffer, when its tenant and monitor key
                    // is first seen.
                    TransactionDetailsBuffer nextTransactionsBuffer = nextTransactions.computeIfAbsent(transactionDetails.getTenant() + "_" + transactionDetails.getEventMonitorName(), (key) -> {return new TransactionDetailsBuffer(CrawlerVariable.IntVariable.LOAD_EVENT_MONITOR_TRANSACTION_PAGE_SIZE.getValue());});

                    if(nextTransactionsBuffer.canAccumulate(transactionDetails)) {
                        nextTransactionsBuffer.accumulate(transactionDetails);
                    }
                    else {
                        // Do process accumulate events and process transactions BEFORE adding the transaction to the pending transactions
                        produceTransactionPromises(nextTransactionsBuffer, frameCtxCache);

                        // After the flush the buffer is empty, so this accumulate always succeeds,
                        // even for a transaction whose event count alone is above the page size.
                        nextTransactionsBuffer.accumulate(transactionDetails);
                    }
                }

                // Flushes what is left in each buffer; reset inside produceTransactionPromises is
                // what the assertion checks.
                for(TransactionDetailsBuffer nextTransactionsBuffer : nextTransactions.values()) {

                    produceTransactionPromises(nextTransactionsBuffer, frameCtxCache);

                    assert nextTransactionsBuffer.hasTransactions() == false;
                }
            }
        }
        catch(InterruptedException e) {
            // Restores the interrupt flag before the exception ends the run.
            Thread.currentThread().interrupt();
            throw new RuntimeException("interrupted", e);
        }
        catch(Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
        finally {
            
            // Producer has finished
            try {
                // The poison is sent whether the loading finished or threw.
                this.promisesQueue.poison();
            }
            catch(InterruptedException e) {
                // An exception thrown here replaces any exception already leaving the try block.
                Thread.currentThread().interrupt();
                throw new RuntimeException("interrupted", e);
            }
        }
    }

    private void buildAndEnqueueTransactionPromisesFromTransaction(Transaction transaction) throws InterruptedException {

        // Each piece keeps the tenant, identifier and instant of its own split transaction, so one
        // source transaction can yield several promises.
        for(Transaction splittedTransaction : transaction.split(this.maxEventsPerTransaction, true)) {

            TransactionPromise.Builder transactionPromiseBuilder = new TransactionPromise.Builder(splittedTransaction.getTenant(), splittedTransaction.getTransactionId(), splittedTransaction.getTransactionInstant());

            for(ITransactionEvent event : splittedTransaction.getEvents()) {
                transactionPromiseBuilder.withEvent(event);
            }

            ITransactionPromise transactionPromise = transactionPromiseBuilder.build(this.recordDataLoaderSvc, this.originatorId);
            // put declares InterruptedException, which leaves run through the interrupted branch.
            this.promisesQueue.put(transactionPromise);
        }

    }

    /**
     * Does nothing for an empty buffer; otherwise loads its transactions, enqueues their promises
     * and empties it.
     */
    private void produceTransactionPromises(TransactionDetailsBuffer nextTransactionsBuffer, FrameContextLocalCache frameCtxCache) throws InterruptedException, UnknownEventMonitorException {

        if(nextTransactionsBuffer.hasTransactions()) {

            // Several identifiers go to the batch loader, which reads them in one event monitor
            // pass; a single identifier uses the single-transaction loader.
            if(nextTransactionsBuffer.getTransactionIds().size() > 1) {

                for(Transaction transaction : EventMonitorFacade.loadTransactions(this.tenantDbContextsProvider.getTenantDatabaseContext(nextTransactionsBuffer.getTenant()), nextTransactionsBuffer.getEventMonitorName(), nextTransactionsBuffer.getTransactionIds(), true, frameCtxCache)) {
                    buildAndEnqueueTransactionPromisesFromTransaction(transaction);
                }
            }
            else {

                Transaction transaction = EventMonitorFacade.loadTransaction(this.tenantDbContextsProvider.getTenantDatabaseContext(nextTransactionsBuffer.getTenant()), nextTransactionsBuffer.getEventMonitorName(), nextTransactionsBuffer.getTransactionIds().get(0), true, frameCtxCache);
                buildAndEnqueueTransactionPromisesFromTransaction(transaction);
            }

            // Reached only after every promise is enqueued; if loading throws, the buffer is not
            // reset, but the exception ends run.
            nextTransactionsBuffer.reset();
        }
    }

}
