/*
 * Loads several transactions from one event monitor in a single pass by forwarding every event to
 * one LoadTransactionEventMonitorProcessor per transaction identifier. Processors that report they
 * are complete are dropped from the active list, and the pass goes on while any remain. Once the
 * run has ended, getLoadedTransaction returns each transaction by identifier from the
 * per-identifier map, which keeps finished processors as well.
 */
package com.ds.apollo.er.crawler.db.event;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

import matrix.db.Context;
import matrix.db.ObjectEvent;

@NotThreadSafe
class LoadTransactionsEventMonitorProcessor extends AbstractEventMonitorProcessor {

    @Nonnull
    private final Map<String, LoadTransactionEventMonitorProcessor> processorsByTransactionId;

    private final List<LoadTransactionEventMonitorProcessor> activeProcessors;

    public LoadTransactionsEventMonitorProcessor(String tenant, String eventMonitorName, Collection<String> transactionsIds, DateTimeFormatter dateTimeFormatter) {
        super(tenant, eventMonitorName, false);

        Map<String, LoadTransactionEventMonitorProcessor> tmpMap = new HashMap<>();
        for(String transactionId : transactionsIds) {
            // A repeated identifier replaces the earlier processor, so each identifier ends up
            // with one processor and the active list built below holds no duplicates.
            if(tmpMap.put(transactionId, new LoadTransactionEventMonitorProcessor(tenant, eventMonitorName, transactionId, dateTimeFormatter)) != null) {
                logger.warn("Transaction '{}' already seen: there's probably a problem in the event monitor with the same transaction identifier used multiple times", transactionId);
            }
        }

        this.processorsByTransactionId = Collections.unmodifiableMap(tmpMap);
        // This is a separate mutable copy: entries are removed from it as their transactions
        // complete, while the unmodifiable map stays intact for the lookups made after the run.
        this.activeProcessors = new ArrayList<>(this.processorsByTransactionId.values());
    }

    public Transaction getLoadedTransaction(String transactionId) {
        LoadTransactionEventMonitorProcessor processor = processorsByTransactionId.get(transactionId);
        if(processor == null) {
            throw new RuntimeException("Unknown transaction '" + transactionId + "'");
        }
        return processor.getLoadedTransaction();
    }

    @Override
    protected void onDone(Context context) {
        for(LoadTransactionEventMonitorProcessor processor : processorsByTransactionId.values()) {
            processor.onDone(context);
        }
    }

    @Override
    protected boolean onObjectEvent(ObjectEvent event) {

        // When the loop runs, the flag starts true, so a call in which the last active processor
        // completes still returns true; only the next call, finding the list empty, returns false.
        boolean mustContinueProcessing = (activeProcessors.size() > 0);
        if(mustContinueProcessing) {

            for(Iterator<LoadTransactionEventMonitorProcessor> iter = activeProcessors.iterator(); iter.hasNext(); ) {

                LoadTransactionEventMonitorProcessor processor = iter.next();
                boolean shouldContinue = processor.onObjectEvent(event);
                if(!shouldContinue) {
                    iter.remove();
                }

                mustContinueProcessing |= shouldContinue;
            }
        }

        return mustContinueProcessing;
    }

}
