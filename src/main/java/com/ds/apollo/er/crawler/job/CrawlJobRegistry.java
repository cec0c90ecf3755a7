/*
 * Holds crawl jobs keyed by identifier in a concurrent map, so registration, lookup, removal and
 * listing can run from different threads without extra locking.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry for Crawl Jobs
 */
@ThreadSafe
public class CrawlJobRegistry {

	private static final Logger LOGGER = LoggerFactory.getLogger(CrawlJobRegistry.class);

	@Nonnull
	private final ConcurrentMap<String, ICrawlJob> registry = new ConcurrentHashMap<String, ICrawlJob>();

	public ICrawlJob getRegisteredCrawlJob(String crawlJobId) {
		// An empty identifier is rejected here, while unregisterCrawlJob only rejects null.
		Strings.requireNotNullOrEmpty(crawlJobId, "crawlJobId");

		return registry.get(crawlJobId);
	}

	public void registerCrawlJob(ICrawlJob crawlJob) {
		Objects.requireNonNull(crawlJob, "crawlJob");
		// A job with an identifier already present replaces the earlier entry without warning.
		registry.put(crawlJob.getIdentifier(), crawlJob);

		LOGGER.info("Registered crawl job '{}'", crawlJob.getIdentifier());
	}

	public ICrawlJob unregisterCrawlJob(String crawlJobId) {
		Objects.requireNonNull(crawlJobId, "crawlJobId");

		// remove is atomic, so when two callers unregister the same identifier only one gets the
		// job and logs it; the other gets null.
		ICrawlJob crawlJob = registry.remove(crawlJobId);
		if (crawlJob != null) {
			LOGGER.info("Unregistered crawl job '{}' [isCompleted='{}']", crawlJob.getIdentifier(),
					crawlJob.getStatus().isCompleted());
		}

		return crawlJob;
	}

	public List<ICrawlJob> listRegisteredCrawlJobs() {
		// Copies the values into a new list, so later changes to the registry do not show in the
		// result and callers cannot modify it.
		return Collections.unmodifiableList(new ArrayList<ICrawlJob>(registry.values()));
	}

	public List<String> listRegisteredCrawlJobsIds() {
		return Collections.unmodifiableList(new ArrayList<String>(registry.keySet()));
	}
}
