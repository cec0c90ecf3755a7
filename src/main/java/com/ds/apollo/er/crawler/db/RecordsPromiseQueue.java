/*
 * Bounded blocking queue that hands record promises from producers to consumers. put blocks while
 * the queue is full and take blocks while it is empty. A shared poison promise can be queued like
 * any other promise, and isPoison lets a consumer recognise it as the marker before using it.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;

class RecordsPromiseQueue {

	/**
	 * A marker promise whose methods, except useCache, throw UnsupportedOperationException, so
	 * code that handles it as a real promise fails at once.
	 */
	private static final class Poison implements IRecordsPromise {

		@Override
		public int getId() {
			throw new UnsupportedOperationException("poison");
		}
		
		@Override
		public String getOriginatorId() {
			throw new UnsupportedOperationException("poison");
		}

		@Override
		public Optional<String> getTransactionId() {
			throw new UnsupportedOperationException("poison");
		}

		@Override
		public boolean mustLoadDependents() {
			throw new UnsupportedOperationException("poison");
		}
		
		@Override
		public List<RecordDescription> getPromisedRecords() {
			throw new UnsupportedOperationException("poison");
		}

		@Override
		public String getPromisedRecordsIdsAsString() {
			throw new UnsupportedOperationException("poison");
		}

		@Override
		public RecordKind getPromisedRecordsKind() {
			throw new UnsupportedOperationException("poison");
		}

		@Override
		public Result getResult() throws InterruptedException, ExecutionException {
			throw new UnsupportedOperationException("poison");
		}

		@Override
		public String getTenant() {
			throw new UnsupportedOperationException("poison");
		}
		
		@Override
		public boolean isDone() {
			throw new UnsupportedOperationException("poison");
		}

		@Override
		public boolean isSuccess() {
			throw new UnsupportedOperationException("poison");
		}

		@Override
		public void setFailure(Throwable failureCause) {
			throw new UnsupportedOperationException("poison");
		}

		@Override
		public void setSuccess(List<Record> records, List<Record> dependentRecords) {
			throw new UnsupportedOperationException("poison");
		}

		@Override
		public void setSuccess(List<Record> records, List<Record> dependentRecords, List<Throwable> errors) {
			throw new UnsupportedOperationException("poison");
		}

		@Override
		public boolean useCache() {
			return false;
		}
		
	}

	/**
	 * Poison keeps Object.equals, so isPoison compares identity and only this one instance
	 * matches.
	 */
	private static final IRecordsPromise POISON = new Poison();
	
	private final BlockingQueue<IRecordsPromise> queue;
	
	public RecordsPromiseQueue(int maxQueueSize) {
		// Capacity is fixed at maxQueueSize, and ArrayBlockingQueue rejects a size below 1 with
		// IllegalArgumentException.
		this.queue = new ArrayBlockingQueue<>(maxQueueSize);
	}
	
	public boolean isPoison(IRecordsPromise promise) {
		return POISON.equals(promise);
	}
	
	/**
	 * The marker goes through the blocking put, so it waits for free space and is queued behind
	 * the promises already waiting. Each call adds one marker, which a single take returns.
	 */
	public void poison() throws InterruptedException {
		this.put(POISON);
	}
	
	public void put(IRecordsPromise promise) throws InterruptedException {
		this.queue.put(promise);
	}
	
	public IRecordsPromise take() throws InterruptedException {
		return this.queue.take();
	}
	
}
