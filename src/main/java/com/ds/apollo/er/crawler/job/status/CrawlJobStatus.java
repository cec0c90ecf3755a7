package com.ds.apollo.er.crawler.job.status;

import com.ds.apollo.er.crawler.util.Strings;
import com.ds.apollo.er.crawler.job.ICrawlStrategy;

import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Status of one crawl job and its tenant crawls. Identity is the job id alone: equals and hashCode
 * ignore every other field, so two snapshots of the same job at different stages are equal.
 */
public class CrawlJobStatus {

	@Nonnull
	private final String jobId;

	private final String activity;
	
	private final long jobCreationTimeInEpochMilli;
	private final long jobStartTimeInEpochMilli;
	private final long jobEndTimeInEpochMilli;
	private final boolean canceled;
	
	/* Pause */
	private final boolean paused;
	private final String pauseReason;
	
	/* The strategy class that handles the crawl job */
	private final Class<? extends ICrawlStrategy> strategyClass;

	/* The list of statuses for each tenant that are related to this crawl job */
	@Nonnull
	private final Collection<ICrawlStatus> tenantStatuses;

	/* An execution thrown when a crawl job isn't able to be started or when an initial crawl job fails completely */
	@Nullable
	private final Throwable executionError;

	/**
	 * Same as the full constructor with no execution error.
	 */
	public CrawlJobStatus(String jobId, String activity, long jobCreationTimeInEpochMilli, long jobStartTimeInEpochMilli, long jobEndTimeInEpochMilli, boolean canceled, String pauseReason, Class<? extends ICrawlStrategy> strategyClass, Collection<ICrawlStatus> tenantStatuses) {
		this(jobId, activity, jobCreationTimeInEpochMilli, jobStartTimeInEpochMilli, jobEndTimeInEpochMilli, canceled, pauseReason, strategyClass, null, tenantStatuses);
	}

	public CrawlJobStatus(String jobId, String activity, long jobCreationTimeInEpochMilli, long jobStartTimeInEpochMilli, long jobEndTimeInEpochMilli, boolean canceled, String pauseReason, Class<? extends ICrawlStrategy> strategyClass, Throwable executionError, Collection<ICrawlStatus> tenantStatuses) {
		super();
		// Only null is rejected here; an empty job id is accepted, unlike activity.
		this.jobId = Objects.requireNonNull(jobId, "jobId");
		// Activity must be neither null nor empty.
		this.activity = Strings.requireNotNullOrEmpty(activity, "activity");
		this.jobCreationTimeInEpochMilli = jobCreationTimeInEpochMilli;
		this.jobStartTimeInEpochMilli = jobStartTimeInEpochMilli;
		this.jobEndTimeInEpochMilli=jobEndTimeInEpochMilli;
		this.canceled = canceled;
		// Paused is derived from the pause reason, so a job is paused exactly when a reason is
		// given; there is no way to pause without a reason.
		this.paused=pauseReason!=null;
		this.pauseReason=pauseReason;
		this.strategyClass = strategyClass;
		this.executionError = executionError;
		// The collection is wrapped, not copied: callers see a read-only view, but changes made
		// through the caller's original collection still show through.
		this.tenantStatuses = Collections.unmodifiableCollection(Objects.requireNonNull(tenantStatuses, "tenantStatuses"));
	}

	/**
	 * Equality by job id only, matching hashCode; the cache relies on one entry per job id.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CrawlJobStatus)) {
			return false;
		}
		CrawlJobStatus other = (CrawlJobStatus) obj;
		if (!jobId.equals(other.jobId)) {
			return false;
		}
		return true;
	}

	/**
	 * @return The cause exception of an execution error. Can be null.
	 */
	public Throwable getExecutionError() {
		return this.executionError;
	}
	
	public String getActivity() {
		return this.activity;
	}
	
	public long getJobCreationTimeInEpochMilli() {
		return this.jobCreationTimeInEpochMilli;
	}

	public long getJobEndTimeInEpochMilli() {
		return this.jobEndTimeInEpochMilli;
	}
	
	/**
	 * @return The crawl job identifier.
	 */
	public String getJobId() {
		return jobId;
	}

	public long getJobStartTimeInEpochMilli() {
		return this.jobStartTimeInEpochMilli;
	}

	/**
	 * @return A list of crawl statuses for each tenant related to this crawl job. Can contain zero element.
	 */
	public Collection<ICrawlStatus> getTenantStatuses() {
		return tenantStatuses;
	}

	/**
	 * @return The strategy class that handles the crawl job.
	 */
	public Class<? extends ICrawlStrategy> getStrategyClass() {
		return strategyClass;
	}
	
	public boolean isPaused() {
		return paused;
	}
	
	public String getPauseReason() {
		return pauseReason;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses only jobId so it stays consistent with equals.
		result = prime * result + jobId.hashCode();
		return result;
	}

	/**
	 * Test whether a tenant crawl status was created from this crawl job.
	 * 
	 * @param tenant
	 *            The tenant, cannot be null nor empty.
	 * @return TRUE if a crawl status was created for the specified tenant
	 */
	public boolean hasTenantStatus(String tenant) {
		// Linear scan over tenant statuses; a null tenant throws NullPointerException unless the
		// collection is empty.
		for(ICrawlStatus status:tenantStatuses) {
			if(tenant.equals(status.getTenant())) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isCanceled() {
		return canceled; 
	}
	
	
	/**
	 * Canceled counts as completed even with no end time; an end time of zero or less means not
	 * ended.
	 */
	public boolean isCompleted() {		
		return canceled || jobEndTimeInEpochMilli>0;		
	}
	
	/**
	 * Always the exact negation of isCompleted, so every status is in exactly one of the two
	 * groups.
	 */
	public boolean isUncompleted() {
		return !(jobEndTimeInEpochMilli>0 ||  canceled);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("CrawlJobStatus [jobId='");
		sb.append(jobId);
		sb.append("', canceled='");
		sb.append(canceled);
		sb.append("', paused='");
		sb.append(paused);		
		sb.append("', jobCreationTimeInEpochMilli='");
		sb.append(jobCreationTimeInEpochMilli);
		sb.append("', jobStartTimeInEpochMilli='");
		sb.append(jobStartTimeInEpochMilli);
		sb.append("', jobEndTimeInEpochMilli='");
		sb.append(jobEndTimeInEpochMilli);
		sb.append("']");
		// The field is never null after construction, so this branch always runs.
		if(tenantStatuses != null) {
			sb.append(" {");
			sb.append(System.lineSeparator());
			for(ICrawlStatus status: tenantStatuses) {
				sb.append("\t");
				sb.append(status.toString());
				sb.append(System.lineSeparator());
			}
			sb.append("}");
		}
		return sb.toString();
	}
}
