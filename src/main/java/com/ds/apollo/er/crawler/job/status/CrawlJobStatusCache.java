package com.ds.apollo.er.crawler.job.status;

import com.ds.apollo.er.crawler.ICrawlJobsStatusesProvider;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread safe implementation that maintain, refresh, and expose a list of executed tasks.
 * 
 */
@ThreadSafe
public class CrawlJobStatusCache implements ICrawlJobsStatusesProvider {

	/* Logger */
	@Nonnull
	private static final Logger LOGGER = LoggerFactory.getLogger(CrawlJobStatusCache.class);

	/* The maximum number of crawl job statuses to maintain */
	private final int maxCompletedCrawlJobStatuses;
	
	/* The cache map storing the list of crawl job statuses. The maximum number of stored jog status matches the max number of completed job status. Uncompleted job statuses are never purged from this maps */
	@Nonnull
	private final ConcurrentMap<String, CrawlJobStatus> crawlJobsStatusesCache;

	
	/**
	 * Completed statuses are capped at this count; uncompleted ones are never evicted, so the map
	 * can grow past it.
	 */
	public CrawlJobStatusCache (final int maxCompletedCrawlJobStatuses){
		super();
		if(maxCompletedCrawlJobStatuses<=0) {
			throw new IllegalArgumentException("maxCompletedCrawlJobStatuses MUST BE greater than 0");
		}
		this.maxCompletedCrawlJobStatuses=maxCompletedCrawlJobStatuses;
		this.crawlJobsStatusesCache= new ConcurrentHashMap<>();
	}
	
	@Override
	public final List<CrawlJobStatus> getCompletedCrawlJobsStatuses() {
		// Each query streams over a weakly consistent view of the map and returns an unmodifiable
		// snapshot list.
		return crawlJobsStatusesCache.values().stream().filter(CrawlJobStatus::isCompleted)
			.collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));		
	}

	@Override
	public final List<CrawlJobStatus> getCompletedCrawlJobsStatuses(String tenant) {
		Strings.requireNotNullOrEmpty(tenant, "tenant");
		return crawlJobsStatusesCache.values().stream()
			.filter(cj -> cj.hasTenantStatus(tenant)).filter(CrawlJobStatus::isCompleted)
			.collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));		
	}

	@Override
	public CrawlJobStatus getCrawlJobStatus(String jobId) {
		Strings.requireNotNullOrEmpty(jobId, "jobId");
		return crawlJobsStatusesCache.get(jobId);
	}

	@Override
	public final List<CrawlJobStatus> getCrawlJobsStatuses() {
		return Collections.unmodifiableList(new ArrayList<>(crawlJobsStatusesCache.values()));	
	}

	@Override
	public final List<CrawlJobStatus> getCrawlJobsStatuses(String tenant) {
		Strings.requireNotNullOrEmpty(tenant, "tenant");
		return crawlJobsStatusesCache.values().stream()
			.filter(cj -> cj.hasTenantStatus(tenant))
			.collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
	}

	@Override
	public final List<CrawlJobStatus> getUncompletedCrawlJobsStatuses() {
		return crawlJobsStatusesCache.values().stream().filter(CrawlJobStatus::isUncompleted)
			.collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
	}

	@Override
	public final List<CrawlJobStatus> getUncompletedCrawlJobsStatuses(String tenant) {
		Strings.requireNotNullOrEmpty(tenant, "tenant");
		return crawlJobsStatusesCache.values().stream()
			.filter(cj -> cj.hasTenantStatus(tenant)).filter(CrawlJobStatus::isUncompleted)
			.collect(Collectors.collectingAndThen(Collectors.toList(), Collections::unmodifiableList));
	}

	/**
	 * Refresh the cache with the specified crawl job statuses.
	 * 
	 * @param crawlJobsStatuses
	 *            The list of job statuses to load into the cache. Cannot be null but can contain zero elements.
	 */
	public void refreshCrawlJobsStatuses(CrawlJobStatus... crawlJobsStatuses) {
		// A null array throws NullPointerException; an empty array still triggers a cleanup check.
		refreshCrawlJobsStatuses(Arrays.asList(crawlJobsStatuses));
	}

	/**
	 * Refresh the cache with the specified crawl job statuses.
	 * 
	 * @param crawlJobsStatuses
	 *            The list of job statuses to load into the cache. Cannot be null but can contain zero elements.
	 */
	public void refreshCrawlJobsStatuses(List<CrawlJobStatus> crawlJobsStatuses) {
		Objects.requireNonNull(crawlJobsStatuses, "crawlJobsStatuses");
		for(CrawlJobStatus status:crawlJobsStatuses) {
			LOGGER.trace("Refreshed crawl job status: '{}'", status);
			// A status replaces any earlier one with the same job id, so the latest refresh wins.
			crawlJobsStatusesCache.put(status.getJobId(), status);
		}
		// Cleanup runs after every refresh, even an empty one.
		cleanupCache();
	}

	private void cleanupCache() {
		
		// Fast path: if the total, counting uncompleted jobs, fits under the cap, then the
		// completed count does too.
		if(crawlJobsStatusesCache.values().size()<=maxCompletedCrawlJobStatuses) {
			/* The number of elements in the cache is below the maximum allowed */
			return;
		}
		
		/* We always cache all uncompleted job status */
		var crawlJobsStatuses=new ArrayList<>(crawlJobsStatusesCache.values());		
		// Only completed statuses are eviction candidates.
		crawlJobsStatuses.removeIf(CrawlJobStatus::isUncompleted);
				
		// For example, with 12 completed and a maximum of 10, the 2 oldest are removed.
		var completedStatusToRemove= crawlJobsStatuses.size()-this.maxCompletedCrawlJobStatuses;
		if(completedStatusToRemove<=0) {
			return;
		}	
		
		LOGGER.debug("Initiating cache cleanup [completedCrawlJobStatuses='{}', maxCompletedCrawlJobStatuses='{}']", crawlJobsStatuses.size(), maxCompletedCrawlJobStatuses);
		
		// Oldest end time first, so the earliest finished jobs are evicted first. Canceled jobs
		// with no end time sort to the front.
		crawlJobsStatuses.sort(Comparator.comparingLong(CrawlJobStatus::getJobEndTimeInEpochMilli));
		
		var statusesToRemove= new ArrayList<CrawlJobStatus>(completedStatusToRemove);
		for(var i=crawlJobsStatuses.iterator(); completedStatusToRemove>0 && i.hasNext();) {
			var status= i.next();
			// Canceled jobs with no positive end time are skipped, so they are never evicted and
			// fewer than the computed count may be removed.
			if(status.getJobEndTimeInEpochMilli()<=0) {
				continue;
			}
			statusesToRemove.add(status);
			completedStatusToRemove--;
		}
								
		for(var status: statusesToRemove) {
			// Removal is by job id; a concurrent refresh may already have replaced the entry with
			// a newer status for the same id, which is then removed too.
			if(crawlJobsStatusesCache.remove(status.getJobId())!=null) {
				LOGGER.debug("Removed crawl job status from cache [jobId='{}', endTimeInMilli='{}']", status.getJobId(),status.getJobEndTimeInEpochMilli());
			}
		}
		LOGGER.debug("Cache cleanup done");
	}
}
