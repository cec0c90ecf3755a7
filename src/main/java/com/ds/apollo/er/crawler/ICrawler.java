package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.db.tenant.TenantStats;
import com.ds.apollo.er.crawler.job.CrawlFilters;
import com.ds.apollo.er.crawler.job.ICrawlStrategy;

import java.io.Closeable;
import java.util.List;
import java.util.Map;

/**
 * Most of these overloads are defaults that fill in null crawlConf, an empty CrawlFilters,
 * clearEventMonitor=false or a null end-point provider. Implementations only need the abstract variants.
 */
public interface ICrawler extends Closeable {

	String getId();

	ICrawlerMetrics getMetrics();

	/**
	 * Provides this crawler status.
	 * <p>
	 * This status is composed by all the tenant's statuses.
	 *
	 * @return this crawler status, not null
	 */
	ICrawlerStatus getStatus();

	String getEventMonitorName(String activity);

	/**
	 * Provides the tenant's status.
	 *
	 * @param tenantId
	 * @param activity
	 * @return this tenant id's status, not null
	 */

	default ITenantStatus getTenantStatus(String tenantId, String activity) {
		// Cached status by default.
		return getTenantStatus(tenantId, activity, false);
	}

	ITenantStatus getTenantStatus(String tenantId, String activity, boolean resetCache);

	/**
	 * Provides the tenants' statuses.
	 */
	List<ITenantStatus> getTenantStatuses(boolean resetCache);

	Map<String, ITenantStatus> getTenantStatuses(String activity, boolean resetCache);

	/**
	 * Provides the given tenant statistics.
	 *
	 * @param tenantId
	 * @param activity
	 * @return tenant statistics, not null
	 */

	default TenantStats getTenantStats(String tenantId, String activity) {
		// Cached statistics by default.
		return getTenantStats(tenantId, activity, false);
	}

	TenantStats getTenantStats(String tenantId, String activity, boolean resetCache);

	/**
	 * Provides the tenants' statistics.
	 * <p>
	 * The actual statistics are how ever only a copy of the ones maintained
	 * internally, so that the latter can be safely modified without affecting the
	 * given statistics.
	 *
	 * @return the tenants' statistics by their unique identifier
	 */
	Map<String, TenantStats> getTenantStats(String activity, boolean resetCache);

	boolean isCrawlJobDone(String crawlJobId, String tenant) throws UnknownCrawlJobException;

	void monitorCrawl(String crawlJobId, String tenant);

	void registerOrUpdateTenant(String tenant, String activity, ICrawlEndPointProvider tenantCrawlEndPointProvider);

	default String startCrawl(ICrawlStrategy crawlStrategy, String tenant, String activity) {
		// A null crawlConf stands for "no extra configuration". Implementers of the full overload
		// must accept null.
		return startCrawl(crawlStrategy, tenant, activity, null);
	}

	String startCrawl(ICrawlStrategy crawlStrategy, String tenant, String activity, Map<String, String> crawlConf);

	default String startIncrementalCrawl(String tenant, String activity) {
		return startIncrementalCrawl(tenant, activity, null);
	}

	String startIncrementalCrawl(String tenant, String activity, Map<String, String> crawlConf);

	default String startInitialCrawl(boolean resetState, CrawlFilters crawlFilters, String tenant, String activity) {
		return startInitialCrawl(resetState, crawlFilters, tenant, activity, null);
	}

	String startInitialCrawl(boolean resetState, CrawlFilters crawlFilters, String tenant, String activity,
			Map<String, String> crawlConf);

	default String startInitialCrawl(boolean resetState, String tenant, String activity) {
		return startInitialCrawl(resetState, tenant, activity, null);
	}

	default String startInitialCrawl(boolean resetState, String tenant, String activity, Map<String, String> crawlConf) {
		// An empty filter set is built from a default CrawlFilters.Builder.
		return startInitialCrawl(resetState, new CrawlFilters.Builder().build(), tenant, activity, crawlConf);
	}

	default String startMaintenanceCrawl(CrawlFilters crawlFilters, String tenant, String activity) {
		// A null end-point provider is passed on to the full overload, so implementations must
		// accept null there.
		return startMaintenanceCrawl(null, crawlFilters, tenant, activity, false);
	}

	default String startMaintenanceCrawl(CrawlFilters crawlFilters, String tenant, String activity, boolean clearEventMonitor) {
		return startMaintenanceCrawl(null, crawlFilters, tenant, activity, clearEventMonitor);
	}

	default String startMaintenanceCrawl(CrawlFilters crawlFilters, String tenant, String activity,
			Map<String, String> crawlConf) {
		// clearEventMonitor defaults to false when it is not given.
		return startMaintenanceCrawl(null, crawlFilters, tenant, activity, false, crawlConf);
	}

	default String startMaintenanceCrawl(CrawlFilters crawlFilters, String tenant, String activity, boolean clearEventMonitor,
			Map<String, String> crawlConf) {
		return startMaintenanceCrawl(null, crawlFilters, tenant, activity, clearEventMonitor, crawlConf);
	}

	default String startMaintenanceCrawl(ICrawlEndPointProvider endPointProvider, CrawlFilters crawlFilters,
			String tenant, String activity) {
		return startMaintenanceCrawl(endPointProvider, crawlFilters, tenant, activity, false, null);
	}

	default String startMaintenanceCrawl(ICrawlEndPointProvider endPointProvider, CrawlFilters crawlFilters,
			String tenant, String activity, boolean clearEventMonitor) {
		return startMaintenanceCrawl(endPointProvider, crawlFilters, tenant, activity, clearEventMonitor, null);
	}

	String startMaintenanceCrawl(ICrawlEndPointProvider endPointProvider, CrawlFilters crawlFilters, String tenant,
			String activity, boolean clearEventMonitor, Map<String, String> crawlConf);

	default String startMaintenanceCrawl(ICrawlEndPointProvider endPointProvider, String tenant, String activity,
			boolean clearEventMonitor) {
		// This only adds default filters; the call then goes through the five-argument overload,
		// which passes null crawlConf.
		return startMaintenanceCrawl(endPointProvider, new CrawlFilters.Builder().build(), tenant, activity, clearEventMonitor);
	}

	default String startMaintenanceCrawl(String tenant, String activity, boolean clearEventMonitor) {
		return startMaintenanceCrawl(new CrawlFilters.Builder().build(), tenant, activity, clearEventMonitor);
	}

	default String startMaintenanceCrawl(String tenant, String activity) {
		return startMaintenanceCrawl(new CrawlFilters.Builder().build(), tenant, activity, false);
	}

	default String startMonitoredCrawl(ICrawlStrategy crawlStrategy, String tenant, String activity,
			long monitorPeriod) {
		return startMonitoredCrawl(crawlStrategy, tenant, activity, monitorPeriod, null);
	}

	String startMonitoredCrawl(ICrawlStrategy crawlStrategy, String tenant, String activity, long monitorPeriod,
			Map<String, String> crawlConf);

	String startMonitoredIncrementalCrawl(String tenant, String activity, long monitorPeriod,
			Map<String, String> crawlConf);

	default String startMonitoredIncrementalCrawl(String tenant, String activity, long monitorPeriod) {
		return startMonitoredIncrementalCrawl(tenant, activity, monitorPeriod, null);
	}

	String startMonitoredInitialCrawl(boolean resetState, CrawlFilters crawlFilters, String tenant, String activity,
			long monitorPeriod, Map<String, String> crawlConf);

	default String startMonitoredInitialCrawl(boolean resetState, CrawlFilters crawlFilters, String tenant, String activity,
			long monitorPeriod) {
		return startMonitoredInitialCrawl(resetState, crawlFilters, tenant, activity, monitorPeriod, null);
	}

	default String startMonitoredInitialCrawl(boolean resetState, String tenant, String activity, long monitorPeriod) {
		// Same defaults as startInitialCrawl: empty filters and null crawlConf.
		return startMonitoredInitialCrawl(resetState, new CrawlFilters.Builder().build(), tenant, activity, monitorPeriod,
				null);
	}

	default String startMonitoredInitialCrawl(boolean resetState, String tenant, String activity, long monitorPeriod,
			Map<String, String> crawlConf) {
		return startMonitoredInitialCrawl(resetState, new CrawlFilters.Builder().build(), tenant, activity, monitorPeriod,
				crawlConf);
	}

	String startMonitoredMaintenanceCrawl(ICrawlEndPointProvider endPointProvider, CrawlFilters crawlFilters,
			String tenant, String activity, boolean clearEventMonitor, long monitorPeriod, Map<String, String> crawlConf);

	default String startMonitoredMaintenanceCrawl(CrawlFilters crawlFilters, String tenant, String activity,
			boolean clearEventMonitor, long monitorPeriod, Map<String, String> crawlConf) {
		// A null end-point provider and the given settings are forwarded to the full monitored
		// overload.
		return startMonitoredMaintenanceCrawl(null, crawlFilters, tenant, activity, clearEventMonitor, monitorPeriod, crawlConf);
	}

	default String startMonitoredMaintenanceCrawl(CrawlFilters crawlFilters, String tenant, String activity,
			long monitorPeriod) {
		return startMonitoredMaintenanceCrawl(null, crawlFilters, tenant, activity, false, monitorPeriod, null);
	}

	default String startMonitoredMaintenanceCrawl(String tenant, String activity, boolean clearEventMonitor, long monitorPeriod) {
		// Default filters, a null provider and null crawlConf.
		return startMonitoredMaintenanceCrawl(null, new CrawlFilters.Builder().build(), tenant, activity, clearEventMonitor,
				monitorPeriod, null);
	}

	void stopCrawl(String crawlJobId, String tenant) throws UnknownCrawlJobException;

	void unregisterTenant(String tenant, String activity);

	void moveCrawlResources(String tenant, String srcActivity, String destActivity);

	void deleteCrawlResources(String tenant, String activity);

	/**
	 * Waits until the given crawl job task is over (error or not), and returns.
	 * <p>
	 * If the job was already done when this method is called, it returns directly.
	 *
	 * @throws InterruptedException
	 */
	void waitUntilCrawlJobIsDone(String crawlJobId) throws UnknownCrawlJobException, InterruptedException;
}
