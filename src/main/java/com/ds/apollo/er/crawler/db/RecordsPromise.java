/*
 * Holds the pending result of loading one batch of records. The records, their kind, tenant,
 * originator, transaction and loading options are fixed at construction. The promise is finished
 * by setSuccess or setFailure, and a completion call on a promise that is already done throws
 * IllegalStateException. A lock with one condition lets getResult block callers until a completion
 * call stores a value and signals them. After storing, the completing thread notifies the optional
 * completion listener outside the lock, and any RuntimeException from the listener is logged
 * instead of thrown.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RecordsPromise implements IRecordsPromise {
	private static final Logger LOGGER = LoggerFactory.getLogger(RecordsPromise.class);
	
	/**
	 * Shared by all instances, so ids start at 1 and go up by one for each promise created in the
	 * JVM.
	 */
	private static final AtomicInteger PROMISE_ID_GENERATOR = new AtomicInteger(0);

	private final int id;
	
	@Nonnull
	private final String originatorId;

	@Nonnull
	private final String tenant;

	@Nonnull
	private final RecordKind promisedRecordsKind;

	@Nonnull
	private final List<RecordDescription> promisedRecords;

	@Nonnull
	private final Optional<String> optTransactionId;

	@Nullable
	private final Optional<IRecordsPromiseCompletionListener> optCompletionListener;
	
	@Nonnull
	private final Lock resultLock = new ReentrantLock();

	@Nonnull
	private final Condition notDoneCond = resultLock.newCondition();

	/**
	 * Volatile, so isDone and isSuccess can read the completion state without taking the lock. The
	 * writes happen under resultLock, so a waiter woken in getResult sees them.
	 */
	@Nullable
	private volatile Result result = null;

	@Nullable
	private volatile Throwable failureCause = null;

	private final boolean mustLoadDependents;

	private final boolean useCache;

	public RecordsPromise(String originatorId, RecordKind promisedRecordsKind, String tenant, String transactionId, List<RecordDescription> promisedRecords, boolean mustLoadDependents, boolean useCache, IRecordsPromiseCompletionListener completionListener) {
		
		Objects.requireNonNull(promisedRecords, "promisedRecords");

		// An empty batch is rejected, so every promise has at least one record to load.
		if (promisedRecords.isEmpty()) {
			throw new IllegalArgumentException("empty promisedRecords");
		}
		this.id = PROMISE_ID_GENERATOR.incrementAndGet();
		this.optTransactionId = Optional.ofNullable(transactionId);
		this.originatorId = Strings.requireNotNullOrEmpty(originatorId, "originatorId");
		this.tenant = Strings.requireNotNullOrEmpty(tenant, "tenant");
		this.promisedRecordsKind = promisedRecordsKind;
		// The list is copied before it is wrapped, so later changes to the caller's list do not
		// reach the promise.
		this.promisedRecords = Collections.unmodifiableList(new ArrayList<>(promisedRecords));
		this.mustLoadDependents = mustLoadDependents;
		this.useCache = useCache;
		this.optCompletionListener = Optional.ofNullable(completionListener);
	}

	@Override
	public int getId() {
		return this.id;
	}
	
	@Override
	public Optional<String> getTransactionId() {
		return this.optTransactionId;
	}

	@Override
	public List<RecordDescription> getPromisedRecords() {
		return this.promisedRecords;
	}

	@Override
	public boolean mustLoadDependents() {
		return this.mustLoadDependents;
	}

	@Override
	public String getPromisedRecordsIdsAsString() {
		return this.promisedRecords.stream().map(RecordDescription::getId).collect(Collectors.joining(","));
	}

	@Override
	public RecordKind getPromisedRecordsKind() {
		return this.promisedRecordsKind;
	}

	@Override
	public Result getResult() throws InterruptedException, ExecutionException {
		
		this.resultLock.lock();
		try {

			// use of a snapshot of the values to prevent the values from changing under the feet of this check
			Throwable snapFailureCause = this.failureCause;
			Result snapResult = this.result;
			// The state is checked again after every await, because await can return without a
			// signal. The loop ends once either a result or a failure has been stored.
			while ((snapResult == null) && (snapFailureCause == null)) {
				this.notDoneCond.await();
				
				// re-sync snapshot with field values
				snapFailureCause = this.failureCause;
				snapResult = this.result;
			}

			if (snapFailureCause != null) {
				// Errors are rethrown unchanged, while any other cause is wrapped in
				// ExecutionException, as Future.get does.
				if (snapFailureCause instanceof Error) {
					throw (Error) snapFailureCause;
				}
				throw new ExecutionException(snapFailureCause);
			}

			return snapResult;
			
		} finally {
			this.resultLock.unlock();
		}
	}

	@Override
	public String getOriginatorId() {
		return this.originatorId;
	}

	@Override
	public String getTenant() {
		return this.tenant;
	}

	@Override
	public boolean isDone() {
		return (result != null) || (failureCause != null);
	}

	@Override
	public boolean isSuccess() {
		return (result != null) && (failureCause == null);
	}

	@Override
	public void setFailure(Throwable failureCause) {

		// A promise that already holds a result or a failure cannot be completed again.
		if (isDone())
			throw new IllegalStateException("Already done", failureCause);

		this.resultLock.lock();
		try {
			this.failureCause = failureCause;
			this.notDoneCond.signalAll();
		} finally {
			this.resultLock.unlock();
		}
		
		try {

			// The listener runs after the waiters are signalled and the lock is released. A
			// RuntimeException from it is only logged, so the promise stays failed.
			this.optCompletionListener.ifPresent(completionListener -> { completionListener.onPromiseDone(this); });

		} catch(RuntimeException e) {
			LOGGER.error("An error happened while registering promise failure: '{}'", e.getMessage(), e);
		}
	}

	@Override
	public void setSuccess(List<Record> records, List<Record> dependentRecords) {
		// The two-list form records a success with no per-record errors.
		setSuccess(records, dependentRecords, Collections.emptyList());
	}
	
	@Override
	public void setSuccess(List<Record> records, List<Record> dependentRecords, List<Throwable> errors) {
		
		if (isDone())
			throw new IllegalStateException("Already done");

		this.resultLock.lock();
		try {
			// A success can still carry errors for individual records alongside the loaded records
			// and dependents.
			this.result = new Result(records, dependentRecords, errors);
			this.notDoneCond.signalAll();
		} finally {
			this.resultLock.unlock();
		}
		
		try {

			this.optCompletionListener.ifPresent(completionListener -> { completionListener.onPromiseDone(this); });

		} catch(RuntimeException e) {
			LOGGER.error("An error happened while registering promise success: '{}'", e.getMessage(), e);
		}
				
	}
	
	@Override
	public boolean useCache() {
		return this.useCache;
	}
}
