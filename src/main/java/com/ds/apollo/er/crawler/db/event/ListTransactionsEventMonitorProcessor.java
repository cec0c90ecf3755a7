package com.ds.apollo.er.crawler.db.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.concurrent.NotThreadSafe;

import matrix.db.Context;
import matrix.db.ObjectEvent;

/**
 * External events monitor processor that read a limited set of transactions
 * (with their timestamps) in the order of their commit events.
 * <p>
 * This class IS NOT thread-safe.
 * <p>
 * The list of transactions can be access once the event monitors <code>run</code> code has ended.
 *
 */
@NotThreadSafe
class ListTransactionsEventMonitorProcessor extends AbstractEventMonitorProcessor {

    /**
     * Limit the number of read transactions.
     */
    private final int limit;

    private final List<TransactionDetails> readTransactions = new ArrayList<>();

    /**
     *
     * @param tenant The name of a tenant.
     * @param eventMonitorName THe name of the event monitor.
     * @param limit The maximum number of transactions to read before ending the listing.
     */
    public ListTransactionsEventMonitorProcessor(String tenant, String eventMonitorName, int limit) {
        super(tenant, eventMonitorName, false);
        // A limit of zero or less is raised to 1, so at least one commit is always read before
        // stopping.
        this.limit = Math.max(1, limit);
    }

    /**
     * Get read transactions.
     * <br>
     * The list returned is read-only.
     * @return List of read transactions.
     */
    public List<TransactionDetails> getReadTransactions() {
        return Collections.unmodifiableList(this.readTransactions);
    }

    @Override
    protected void onDone(Context context) {}

    @Override
    protected boolean onObjectEvent(ObjectEvent event) {

        if(event.isTransactionEvent()) {

            switch(event.getEventType()) {
                // Transaction commit event
                case 10: {

                    String eventTransactionId = event.getCEStamp();
                    if((eventTransactionId == null) || eventTransactionId.isEmpty()) {
                        throw new RuntimeException("Invalid commit event: null or empty CEStamp: " + ObjectEventHelper.createObjectEventDebugString(event));
                    }

                    long timestamp;
                    try {
                        timestamp = Long.parseLong(event.getDetails());
                    }
                    catch(NumberFormatException e) {
                        throw new RuntimeException("Invalid timestamp format '" + event.getDetails() + "' for transaction '" + eventTransactionId + "'");
                    }

                    // Transactions are appended in the order their commit events arrive, and the
                    // commit's sequence number is recorded with them.
                    readTransactions.add(new TransactionDetails(eventMonitorName, eventTransactionId, tenant, timestamp, event.getSequenceNumber()));

                    break;
                }
                default: {
                    if(logger.isDebugEnabled()) {
                        logger.debug("Ignore unsupported event type '{}'", ObjectEvent.getEventType(event.getEventType()));
                    }
                    break;
                }
            }
        }

        // Returning false tells the monitor to stop. Non-commit events never grow the list, but
        // the check still runs on them.
        return (readTransactions.size() < limit);
    }

}
