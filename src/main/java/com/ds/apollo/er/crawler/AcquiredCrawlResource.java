/*
 * Holds what a successful CrawlResource acquisition hands out: the tenant slot taken on that
 * CrawlResource and a reference to a crawl end point for the tenant. The caller uses the end
 * point, then calls release to give both back.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.util.Reference;

import java.util.Objects;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AcquiredCrawlResource {
	private static final Logger LOGGER = LoggerFactory.getLogger(AcquiredCrawlResource.class);
	@Nonnull
	private final CrawlResource crawlResource;
	@Nonnull
	private final Reference<ICrawlEndPoint>	crawlEndPointRef;

	/**
	 * Creates (acquired) crawl resource
	 * 
	 * @param crawlResource
	 * @param crawlEndPointRef
	 */
	public AcquiredCrawlResource(final CrawlResource crawlResource, final Reference<ICrawlEndPoint> crawlEndPointRef) {
		this.crawlResource = Objects.requireNonNull(crawlResource, "crawlResource");
		this.crawlEndPointRef = Objects.requireNonNull(crawlEndPointRef, "crawlEndPointRef");
	}

	public ICrawlEndPoint getCrawlEndPoint() {
		return crawlEndPointRef.get();
	}

	public String getTenant() {
		return crawlResource.getTenant();
	}

	public void release() {
		try {
			crawlEndPointRef.release();
		} catch (final Exception e) {
			// An Exception from releasing the reference is logged and swallowed so the tenant slot
			// below is still freed; an Error would skip that step.
			LOGGER.error("An error happened while releasing crawl end point ref: '{}'", e.getMessage(), e);
		}
		crawlResource.release();
	}
}
