/*
 * Wraps a crawl job runner together with the future of the task running it. Identity, status and
 * waiting are all answered by the runner, while cancellation reaches both the runner and the
 * future.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.job.status.CrawlJobStatus;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public class CrawlJob implements ICrawlJob {

	@Nonnull
	protected final AbstractCrawlJobRunner crawlJobRunner;
	@Nonnull
	protected final ListenableFuture<Void> crawlJobTaskFuture;

	public CrawlJob(AbstractCrawlJobRunner crawlJobRunner, ListenableFuture<Void> crawlJobFuture) {
		this.crawlJobRunner = Objects.requireNonNull(crawlJobRunner, "crawlJobRunner");
		this.crawlJobTaskFuture = Objects.requireNonNull(crawlJobFuture, "crawlJobFuture");
	}

	/**
	 * Cancels the runner first, then the future with interruption allowed, so a task blocked
	 * inside the runner is also interrupted; synchronized keeps two concurrent cancels from
	 * interleaving.
	 */
	@Override
	public final synchronized void cancel() {
		crawlJobRunner.cancel();
		crawlJobTaskFuture.cancel(true);
	}

	@Override
	public final String getIdentifier() {
		return crawlJobRunner.getIdentifier();
	}

	@Override
	public final CrawlJobStatus getStatus() {
		return crawlJobRunner.getStatus();
	}

	@Override
	public void waitUntilDone() throws InterruptedException {
		crawlJobRunner.waitUntilDone();
	}
}
