package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.util.RefCounted;
import com.ds.apollo.er.crawler.util.Reference;
import com.ds.apollo.er.crawler.util.Strings;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pool of {@link ICrawlEndPoint} referenced objects
 * 
 *
 */
@ThreadSafe
public class CrawlEndPointPool implements ICrawlEndPointReferenceProvider, Closeable
{
	private static final Logger LOGGER = LoggerFactory.getLogger(CrawlEndPointPool.class);
	@Nonnull
	private final Map<String, ICrawlEndPointProvider> crawlEndPointProviderPerTenant = new HashMap<String, ICrawlEndPointProvider>();
	@Nonnull
	private final Map<String, RefCounted<ICrawlEndPoint>> crawlEndPointPerTenant = new HashMap<String, RefCounted<ICrawlEndPoint>>();
	@Nonnull
	private final String producerId;
	private boolean closed = false;

	public CrawlEndPointPool(final String producerId) {
		this.producerId = Strings.requireNotNullOrEmpty(producerId, "producerId");
	}

	@Override
	public synchronized void close() throws IOException {
		// Closing is idempotent; a second call does nothing.
		if (closed) {
			return;
		}

		LOGGER.debug("Closing pool, ALL crawl end points will be released");

		// Set before releasing; acquireCrawlEndPoint checks it, so no later acquire creates a new
		// entry.
		this.closed = true;

		final Iterator<RefCounted<ICrawlEndPoint>> crawlEndPointIterator = crawlEndPointPerTenant.values().iterator();
		int releasedCount = 0;
		while (crawlEndPointIterator.hasNext()) {
			final RefCounted<ICrawlEndPoint> refCounted = crawlEndPointIterator.next();
			// Each entry is removed before release so a failing release still leaves the map empty
			// once the loop ends.
			crawlEndPointIterator.remove();

			try {
				// Drops only the pool's own reference; the end point closes when holders of
				// acquired references release theirs too.
				refCounted.release();
			} catch (final Exception e) {
				LOGGER.error("An error happened while releasing crawl end point: '{}'", e.getMessage(), e);
			}

			++releasedCount;
		}

		LOGGER.info("Closed pool, released '{}' crawl end points [remainingCrawlEndPoints='{}']", releasedCount,
				crawlEndPointPerTenant.size());

		assert crawlEndPointPerTenant.size() == 0;
	}

	/**
	 * Change or remove configured provider for tenant
	 * <ul>
	 * <li>will release (refCounted) existing crawl end point provisioned by (previously configured) provider</li>
	 * <li>if new provider null, will remove it and tenant will be considered not managed by provider</li>
	 * </ul>
	 * 
	 * @param tenant
	 *            Tenant whose provider will be configured
	 * @param provider
	 *            {@link ICrawlEndPointProvider} that will provide {@link ICrawlEndPoint} for the tenant. Null to remove the
	 *            configured provider.
	 */
	public synchronized void configureTenantCrawlEndPointProvider(final String tenant, final ICrawlEndPointProvider provider) {
		Strings.requireNotNullOrEmpty(tenant, "tenant");

		LOGGER.info("Configure crawl end point provider for tenant '{}'...", tenant);

		// Only a tenant with a provider already configured can have a pooled end point to drop.
		if (crawlEndPointProviderPerTenant.containsKey(tenant)) {
			// release previous (refCounted) crawl end point acquired using provider (if exists)
			final RefCounted<ICrawlEndPoint> refCrawlEndPoint = crawlEndPointPerTenant.remove(tenant);
			if (refCrawlEndPoint != null) {
				try {
					// A count of zero means no holder remained and the old end point was closed
					// here.
					if (refCrawlEndPoint.release().getRefCount() == 0) {
						LOGGER.info("Released previously configured crawl end point for tenant '{}'", tenant);
					}
				} catch (final Exception e) {
					LOGGER.error("An error happened while releasing crawl end point for tenant '{}'", tenant, e.getMessage(), e);
				}
			}
		}

		if (provider != null) {
			crawlEndPointProviderPerTenant.put(tenant, provider);
			LOGGER.info("Reconfigured crawl end point provider for tenant '{}'", tenant);
		} else {
			crawlEndPointProviderPerTenant.remove(tenant);
			LOGGER.info("Removed configured crawl end point provider for tenant '{}'", tenant);
		}
	}

	/**
	 * Count number of created (ie. referenced) crawl end point for tenant
	 * 
	 * @param tenant
	 *            Tenant whose crawl end point number of references will be count
	 * @return Number of references to crawl end point for specified tenant, 0 if not created or referenced crawl end point for tenant
	 * @throws NullPointerException
	 *             If tenant argument null
	 * @throws IllegalArgumentException
	 *             If tenant argument empty
	 */
	public synchronized int countTenantCrawlEndPointReferences(final String tenant) {
		Strings.requireNotNullOrEmpty(tenant, "tenant");

		final RefCounted<ICrawlEndPoint> crawlEndPoint = crawlEndPointPerTenant.get(tenant);
		if (crawlEndPoint != null) {
			// The count includes the pool's own reference as well as those handed out.
			return crawlEndPoint.getRefCount();
		}

		return 0;
	}

	/**
	 * Get referenced crawl end point for tenant
	 * 
	 * @param tenant
	 *            Tenant whose crawl end point will be referenced
	 * @return Reference to crawl end point for tenant
	 * @throws NullPointerException
	 *             If tenant argument null
	 * @throws IllegalArgumentException
	 *             If tenant argument empty
	 * @throws IllegalStateException
	 *             If provider for tenant not configured, or pool closed
	 */
	@Override
	public synchronized Reference<ICrawlEndPoint> acquireCrawlEndPoint(final String tenant) {
		Strings.requireNotNullOrEmpty(tenant, "tenant");
		if (closed) {
			throw new IllegalStateException("closed");
		}

		// Reuses the tenant's shared end point when one exists, so all acquirers of a tenant share
		// one instance.
		RefCounted<ICrawlEndPoint> crawlEndPoint = crawlEndPointPerTenant.get(tenant);
		if (crawlEndPoint != null) {
			return crawlEndPoint.acquireReference();
		}

		final ICrawlEndPointProvider provider = crawlEndPointProviderPerTenant.get(tenant);
		// A tenant with no configured provider cannot be served; this throws instead of returning
		// null.
		if (provider == null) {
			throw new IllegalStateException("Crawl end point provider not configured for tenant '" + tenant + "'");
		}

		// Pooled end points are created with the pool's producerId, not the acquirer's id, since
		// they are shared.
		final ICrawlEndPoint tenantCrawlEndPoint = provider.provideCrawlEndPoint(producerId);
		crawlEndPoint = new RefCounted<ICrawlEndPoint>(tenantCrawlEndPoint) {
			@Override
			protected void close() {
				try {
					LOGGER.debug("Closing crawl end point for tenant '{}'...", tenant);

					tenantCrawlEndPoint.close();

					LOGGER.info("Crawl end point closed for tenant '{}'", tenant);
				} catch (final Exception e) {
					LOGGER.warn("An error happened while closing crawl end point: '{}'", e.getMessage(), e);
				}
			}
		};

		// The map holds one reference on its own, released by close or reconfiguration, which
		// keeps the end point alive between acquires.
		crawlEndPointPerTenant.put(tenant, crawlEndPoint);

		return crawlEndPoint.acquireReference();
	}
}
