package com.ds.apollo.er.crawler.db.event;

import com.ds.apollo.er.crawler.db.IRecordsPromise;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.ThreadSafe;

/**
 * The blocking queue used to transmit {@link TransactionPromise}s between a producer and a consumer Threads.
 */
@ThreadSafe
class TransactionPromiseQueue {

    /**
     * A sentinel that tells the consumer to stop; every accessor throws, so it must be checked
     * with isPoison before use.
     */
    private static final class Poison implements ITransactionPromise {

        /**
         * {@inheritDoc}
         */
        @Override
        public Map<String, ITransactionEvent> getEvents() {
            throw new UnsupportedOperationException("poison");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public List<IRecordsPromise> getRecordsPromises() {
            throw new UnsupportedOperationException("poison");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getTenant() {
            throw new UnsupportedOperationException("poison");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getTransactionId() {
            throw new UnsupportedOperationException("poison");
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Instant getTransactionInstant() {
            throw new UnsupportedOperationException("poison");
        }

        @Override
        public String getOriginatorId() {
            throw new UnsupportedOperationException("poison");
        }
    }

    /**
     * A single shared instance; Poison does not override equals, so isPoison matches only this
     * exact object.
     */
    private static final ITransactionPromise POISON = new Poison();

    private final int maxNbEventsCapacity;

    private final ReentrantLock nbEventsLock;
    private final Condition nbEventsCondition;
    private int nbEvents;

    private final BlockingQueue<ITransactionPromise> queue;

    /**
     * Default constructor with bounded total events capacity.
     * 
     * @param maxNbEvents the maximum number of events in the queue (at least 1 is used)
     */
    public TransactionPromiseQueue(int maxNbEvents) {
        this.nbEventsLock = new ReentrantLock();
        this.nbEventsCondition = this.nbEventsLock.newCondition();
        // A capacity of zero or less would be meaningless, so at least 1 is used.
        this.maxNbEventsCapacity = Math.max(1, maxNbEvents);
        this.nbEvents = 0;
        // The underlying queue is unbounded; the bound is applied on the event count under
        // nbEventsLock, not on the number of elements.
        this.queue = new LinkedBlockingQueue<>();
    }

    /**
     * Check if the {@link ITransactionPromise} is the poison (i.e. sent by
     * {@link #poison()}).
     * 
     * @param promise a {@link ITransactionPromise}
     * 
     * @return true if it is the poison
     */
    public boolean isPoison(ITransactionPromise promise) {
        return POISON.equals(promise);
    }

    /**
     * Put the poison in the queue; any of its methods throws an unsupported operation if used.
     * 
     * @throws InterruptedException if the calling thread is interrupted
     */
    public void poison() throws InterruptedException {
        put(POISON);
    }

    /**
     * Put an {@link ITransactionPromise} in the queue.
     * 
     * @param transactionPromise a transaction promise
     * 
     * @throws InterruptedException if the calling thread is interrupted
     */
    public void put(ITransactionPromise transactionPromise) throws InterruptedException {
        nbEventsLock.lock();
        try {
            // The poison skips the capacity wait, so it can always be queued even when the queue
            // is full.
            if (!this.isPoison(transactionPromise)) {
                // Blocks only while the count is strictly above capacity, so one promise may push
                // the total past the limit. For example, with capacity 10 and 8 queued events, a
                // 20-event promise is accepted, giving 28.
                while (this.nbEvents > this.maxNbEventsCapacity) {
                    this.nbEventsCondition.await();
                }
                this.nbEvents += transactionPromise.getEvents().size();
            }
            // Put happens while the lock is held, so the count and the queue contents change
            // together for producers.
            queue.put(transactionPromise);
        } finally {
            nbEventsLock.unlock();
        }
    }

    /**
     * Take an element from the queue.
     * 
     * @return from the (blocking) queue.
     * 
     * @throws InterruptedException if the calling thread is interrupted
     */
    public ITransactionPromise take() throws InterruptedException {
        // Taken outside the lock, so a consumer blocked on an empty queue does not stop producers
        // from putting.
        ITransactionPromise result = queue.take();
        if (!isPoison(result)) {
            nbEventsLock.lock();
            try {
                this.nbEvents -= result.getEvents().size();
                // Wakes every producer waiting for room, since a single take may free enough for
                // several of them.
                this.nbEventsCondition.signalAll();
            } finally {
                nbEventsLock.unlock();
            }
        }
        return result;
    }
}
