/*
 * Builds and owns the services of one crawling activity: a tenant registry service, and a crawling
 * status notifier that exists only when the environment asks for status notification. The notifier
 * is built on top of the registry service, so close shuts the notifier first and the registry
 * after it. The event monitor name is derived from the activity and handed to the registry
 * service.
 */
package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.util.Strings;

import java.io.Closeable;
import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * To handle the services for a specific crawling activity of a tenant :
 * 
 * <ul>
 * <li>Tenant registry service</li>
 * <li>Crawling status notification service (if {@link ICrawlerEnvironment#shouldNotifyCrawlingStatus()} is true)</li>
 * </ul>
 * 
 * 
 */
public class ActivityServices implements Closeable
{
	@Nonnull
	private final String activity;
	@Nonnull
	private final String eventMonitorName;
	@Nonnull
	private final TenantRegistryService tenantRegistrySvc;
	@Nullable
	private final CrawlingStatusNotifierService crawlingStatusNotifierSvc;

	public ActivityServices(final String activity, final String crawlerId, final ICrawlerEnvironment environment,
			final ICrawlJobsStatusesProvider crawlJobsStatusesProvider, final boolean computeTenantStats)
	{
		this.activity = Strings.requireNotNullOrEmpty(activity, "activity");
		// Example: activity "default" in any letter case gives "er-crawler"; activity "ingest"
		// gives "er-crawler_ingest".
		String eventMonitorName = "er-crawler";
		if (!"default".equalsIgnoreCase(activity)) {
			eventMonitorName += "_" + activity;
		}
		this.eventMonitorName = eventMonitorName;
		this.tenantRegistrySvc = new TenantRegistryService(crawlerId, environment.getTenantDatabaseContextFactory(), activity,
				this.eventMonitorName, computeTenantStats);

		if (environment.shouldNotifyCrawlingStatus()) {
			this.crawlingStatusNotifierSvc = new CrawlingStatusNotifierService(tenantRegistrySvc, crawlJobsStatusesProvider, activity,
					600);
		} else {
			this.crawlingStatusNotifierSvc = null;
		}
	}

	@Override
	public void close() throws IOException {
		// The notifier is null when notification is off, so only the registry service is closed in
		// that case.
		if (this.crawlingStatusNotifierSvc != null) {
			this.crawlingStatusNotifierSvc.close();
		}

		this.tenantRegistrySvc.close();
	}

	public TenantRegistryService getTenantRegistryService() {
		return this.tenantRegistrySvc;
	}

	public String getActivity() {
		return this.activity;
	}

	public String getEventMonitorName() {
		return this.eventMonitorName;
	}

}
