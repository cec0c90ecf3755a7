package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.job.status.ICrawlStatus;
import com.ds.apollo.er.crawler.job.status.ICrawlStatusProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract base {@link ICrawlStrategy} implementation.
 *
 * @param <CrawlStatusType>
 *            The concrete {@link ICrawlStatus} this implementation will use to report status.
 *
 */
@ThreadSafe
abstract class AbstractCrawlStrategy<CrawlStatusType extends ICrawlStatus> implements ICrawlStrategy, ICrawlStatusProvider<CrawlStatusType> {

	private static final int FLUSH_SIZE = 1_024;
	private static final long CRAWL_PROGRESS_INCREMENT = 10_000;

	@Nonnull
	protected final Logger logger = LoggerFactory.getLogger(this.getClass());
	@Nonnull
	private final ConcurrentMap<String, CrawlStatusType> statusCachePerTenant = new ConcurrentHashMap<>();

	public AbstractCrawlStrategy() {
	}

	/**
	 * @see com.ds.apollo.er.crawler.job.ICrawlStrategy#crawl(com.ds.apollo.er.crawler.job.CrawlContext)
	 */
	@Override
	public final void crawl(final CrawlContext crawlContext) {
		Objects.requireNonNull(crawlContext, "crawlContext");

		// With no tenants, no statuses are created and onCrawl is never called.
		if (crawlContext.getTenants()
				.isEmpty()) {
			return;
		}

		// initialize cache
		crawlContext.getTenants()
				.forEach(tenant -> this.statusCachePerTenant.computeIfAbsent(tenant, this::initializeCrawlStatus));

		onCrawl(crawlContext);
	}

	/**
	 * @see com.ds.apollo.er.crawler.job.status.ICrawlStatusProvider#getCrawlStatuses()
	 */
	@Override
	public final Collection<ICrawlStatus> getCrawlStatuses() {
		return Collections.unmodifiableCollection(this.statusCachePerTenant.values());

	}

	protected final int crawlRecords(final String tenant, final ICrawlEndPoint crawlEndPoint, final Iterator<? extends Record> iterator) {
		long nextLog = CRAWL_PROGRESS_INCREMENT;
		int counter = 0;

		IndexingOrderList orderList = new IndexingOrderList(tenant);
		while (iterator.hasNext()) {
			// The flush check runs before each add, so a batch holds at most FLUSH_SIZE orders;
			// for example, 2,500 records go out as 1,024, 1,024 and 452.
			orderList = tryFlushAndRenewOrderList(orderList, crawlEndPoint);
			final Record record = iterator.next();

			counter++;
			if (this.logger.isTraceEnabled()) {
				this.logger.trace("Crawled record '{}'", record.getId());
			} else {
				// Progress is logged only when trace is off; with the default step, lines appear
				// at 10,000, 20,000 and so on.
				if (counter >= nextLog) {
					this.logger.info("Crawled '{}' records...", counter);
					nextLog += CRAWL_PROGRESS_INCREMENT;
				}
			}
			orderList.addPutRecordOrder(record);
		}
		if (orderList.size() > 0) {
			flushAndRenewOrderList(orderList, crawlEndPoint);
		}

		// The endpoint is flushed even when there were no records to send.
		crawlEndPoint.flush();

		return counter;
	}

	@Override
	public final CrawlStatusType getCrawlStatus(final String tenant) {
		return this.statusCachePerTenant.get(tenant);
	}

	/**
	 * Called the first time {@link #crawl(CrawlContext)} is invoked for the tenant, before any crawling is done, to create the
	 * crawl status for this strategy.
	 *
	 * @param tenant
	 *            The tenant name.
	 */
	protected abstract CrawlStatusType initializeCrawlStatus(final String tenant);

	/**
	 * Called each time {@link #crawl(CrawlContext)} is invoked and all {@link ICrawlStatus} updates are done.
	 *
	 * @param crawlContext
	 *            The {@link CrawlContext}.
	 */
	protected abstract void onCrawl(final CrawlContext crawlContext);

	private static final IndexingOrderList flushAndRenewOrderList(IndexingOrderList orderList, final ICrawlEndPoint crawlEndPoint) {
		try {
			crawlEndPoint.sendIndexingOrders(orderList);
		} finally {
			// renew orderList even on error
			orderList = new IndexingOrderList(orderList.getTenant());
		}
		return orderList;
	}

	private static final IndexingOrderList tryFlushAndRenewOrderList(IndexingOrderList orderList, final ICrawlEndPoint crawlEndPoint) {
		if (orderList.size() >= FLUSH_SIZE) {
			orderList = flushAndRenewOrderList(orderList, crawlEndPoint);
		}
		return orderList;
	}

}
