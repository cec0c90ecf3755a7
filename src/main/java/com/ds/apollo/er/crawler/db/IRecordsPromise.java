/*
 * Describes an asynchronous load of records of one kind for one tenant. A loader such as
 * LoadRecordsTask completes it with setSuccess or setFailure, while a consumer blocks in
 * getResult. CloseableQueryRecordIterator treats an ExecutionException from getResult as a failure
 * of the whole promise. A successful Result can still carry per-record loading failures alongside
 * the records that did load.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;

public interface IRecordsPromise {
	int getId();
	String getOriginatorId();
	Optional<String> getTransactionId();
	boolean mustLoadDependents();
	List<RecordDescription> getPromisedRecords();
	String getPromisedRecordsIdsAsString();
	RecordKind getPromisedRecordsKind();
	Result getResult() throws InterruptedException, ExecutionException;
	String getTenant();
	boolean isDone();
	boolean isSuccess();
	void setFailure(Throwable cause);
	void setSuccess(List<Record> loadedRecords, List<Record> loadedDependentRecords);
	void setSuccess(List<Record> loadedRecords, List<Record> loadedDependentRecords, List<Throwable> loadingFailures);
	boolean useCache();
	
	/**
	 * Immutable holder of a finished load's outcome; all three lists are required non-null.
	 */
	final class Result {
		@Nonnull
		private final List<Record> loadedRecords;
		@Nonnull
		private final List<Record> loadedDependentRecords;
		@Nonnull
		private final List<Throwable> loadingFailures;
		
		public Result(List<Record> loadedRecords, List<Record> loadedDependentRecords, List<Throwable> loadingFailures) {
			this.loadedRecords = Objects.requireNonNull(loadedRecords, "loadedRecords");
			this.loadedDependentRecords = Objects.requireNonNull(loadedDependentRecords, "loadedDependentRecords");
			// Only the failures list is wrapped unmodifiable; the two record lists are stored as
			// given.
			this.loadingFailures = Collections.unmodifiableList(Objects.requireNonNull(loadingFailures, "loadingFailures"));
		}
		
		public List<Record> getLoadedRecords(){
			return this.loadedRecords;
		}
		
		public List<Record> getLoadedDependentRecords(){
			return this.loadedDependentRecords;
		}
		
		public List<Throwable> getLoadingFailures(){
			return this.loadingFailures;
		}
	}
}
