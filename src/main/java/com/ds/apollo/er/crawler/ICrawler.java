package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.db.tenant.TenantStats;
import com.ds.apollo.er.crawler.job.CrawlFilters;
import com.ds.apollo.er.crawler.job.ICrawlStrategy;

import java.io.Closeable;
import java.util.List;
import java.util.Map;

/**
 * Most of these overloads are defaults that fill in null crawlConf, an empty CrawlFilters,
 * repair=false or a null end-point provider. Implementations only need the abstract variants.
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
	 * @param activity
	 * @param tenantId
	 * @return this tenant id's status, not null
	 */

	default ITenantStatus getTenantStatus(String activity, String tenantId) {
		// Non-verbose status by default.
		return getTenantStatus(activity, tenantId, false);
	}

	ITenantStatus getTenantStatus(String activity, String tenantId, boolean verbose);

	/**
	 * Provides the tenants' statuses.
	 */
	List<ITenantStatus> getTenantStatuses(boolean verbose);

	Map<String, ITenantStatus> getTenantStatuses(String activity, boolean verbose);

	/**
	 * Provides the given tenant statistics.
	 *
	 * @param activity
	 * @param tenantId
	 * @return tenant statistics, not null
	 */

	default TenantStats getTenantStats(String activity, String tenantId) {
		// Non-verbose statistics by default.
		return getTenantStats(activity, tenantId, false);
	}

	TenantStats getTenantStats(String activity, String tenantId, boolean verbose);

	/**
	 * Provides the tenants' statistics.
	 * <p>
	 * The actual statistics are how ever only a copy of the ones maintained
	 * internally, so that the latter can be safely modified without affecting the
	 * given statistics.
	 *
	 * @return the tenants' statistics by their unique identifier
	 */
	Map<String, TenantStats> getTenantStats(String activity, boolean verbose);

	boolean isCrawlJobDone(String activity, String tenant) throws UnknownCrawlJobException;

	void monitorCrawl(String activity, String tenant);

	void registerOrUpdateTenant(String activity, String tenant, ICrawlEndPointProvider tenantCrawlEndPointProvider);

	default String startCrawl(ICrawlStrategy crawlStrategy, String activity, String tenant) {
		// A null crawlConf stands for "no extra configuration". Implementers of the full overload
		// must accept null.
		return startCrawl(crawlStrategy, activity, tenant, null);
	}

	String startCrawl(ICrawlStrategy crawlStrategy, String activity, String tenant, Map<String, String> crawlConf);

	default String startIncrementalCrawl(String activity, String tenant) {
		return startIncrementalCrawl(activity, tenant, null);
	}

	String startIncrementalCrawl(String activity, String tenant, Map<String, String> crawlConf);

	default String startInitialCrawl(boolean repair, CrawlFilters crawlFilters, String activity, String tenant) {
		return startInitialCrawl(repair, crawlFilters, activity, tenant, null);
	}

	String startInitialCrawl(boolean repair, CrawlFilters crawlFilters, String activity, String tenant,
			Map<String, String> crawlConf);

	default String startInitialCrawl(boolean repair, String activity, String tenant) {
		return startInitialCrawl(repair, activity, tenant, null);
	}

	default String startInitialCrawl(boolean repair, String activity, String tenant, Map<String, String> crawlConf) {
		// An empty filter set is built from a default CrawlFilters.Builder.
		return startInitialCrawl(repair, new CrawlFilters.Builder().build(), activity, tenant, crawlConf);
	}

	default String startMaintenanceCrawl(CrawlFilters crawlFilters, String activity, String tenant) {
		// A null end-point provider is passed on to the full overload, so implementations must
		// accept null there.
		return startMaintenanceCrawl(null, crawlFilters, activity, tenant, false);
	}

	default String startMaintenanceCrawl(CrawlFilters crawlFilters, String activity, String tenant, boolean repair) {
		return startMaintenanceCrawl(null, crawlFilters, activity, tenant, repair);
	}

	default String startMaintenanceCrawl(CrawlFilters crawlFilters, String activity, String tenant,
			Map<String, String> crawlConf) {
		// repair defaults to false when it is not given.
		return startMaintenanceCrawl(null, crawlFilters, activity, tenant, false, crawlConf);
	}

	default String startMaintenanceCrawl(CrawlFilters crawlFilters, String activity, String tenant, boolean repair,
			Map<String, String> crawlConf) {
		return startMaintenanceCrawl(null, crawlFilters, activity, tenant, repair, crawlConf);
	}

	default String startMaintenanceCrawl(ICrawlEndPointProvider endPointProvider, CrawlFilters crawlFilters,
			String activity, String tenant) {
		return startMaintenanceCrawl(endPointProvider, crawlFilters, activity, tenant, false, null);
	}

	default String startMaintenanceCrawl(ICrawlEndPointProvider endPointProvider, CrawlFilters crawlFilters,
			String activity, String tenant, boolean repair) {
		return startMaintenanceCrawl(endPointProvider, crawlFilters, activity, tenant, repair, null);
	}

	String startMaintenanceCrawl(ICrawlEndPointProvider endPointProvider, CrawlFilters crawlFilters, String activity,
			String tenant, boolean repair, Map<String, String> crawlConf);

	default String startMaintenanceCrawl(ICrawlEndPointProvider endPointProvider, String activity, String tenant,
			boolean repair) {
		// This only adds default filters; the call then goes through the five-argument overload,
		// which passes null crawlConf.
		return startMaintenanceCrawl(endPointProvider, new CrawlFilters.Builder().build(), activity, tenant, repair);
	}

	default String startMaintenanceCrawl(String activity, String tenant, boolean repair) {
		return startMaintenanceCrawl(new CrawlFilters.Builder().build(), activity, tenant, repair);
	}

	default String startMaintenanceCrawl(String activity, String tenant) {
		return startMaintenanceCrawl(new CrawlFilters.Builder().build(), activity, tenant, false);
	}

	default String startMonitoredCrawl(ICrawlStrategy crawlStrategy, String activity, String tenant,
			long monitorPeriod) {
		return startMonitoredCrawl(crawlStrategy, activity, tenant, monitorPeriod, null);
	}

	String startMonitoredCrawl(ICrawlStrategy crawlStrategy, String activity, String tenant, long monitorPeriod,
			Map<String, String> crawlConf);

	String startMonitoredIncrementalCrawl(String activity, String tenant, long monitorPeriod,
			Map<String, String> crawlConf);

	default String startMonitoredIncrementalCrawl(String activity, String tenant, long monitorPeriod) {
		return startMonitoredIncrementalCrawl(activity, tenant, monitorPeriod, null);
	}

	String startMonitoredInitialCrawl(boolean repair, CrawlFilters crawlFilters, String activity, String tenant,
			long monitorPeriod, Map<String, String> crawlConf);

	default String startMonitoredInitialCrawl(boolean repair, CrawlFilters crawlFilters, String activity, String tenant,
			long monitorPeriod) {
		return startMonitoredInitialCrawl(repair, crawlFilters, activity, tenant, monitorPeriod, null);
	}

	default String startMonitoredInitialCrawl(boolean repair, String activity, String tenant, long monitorPeriod) {
		// Same defaults as startInitialCrawl: empty filters and null crawlConf.
		return startMonitoredInitialCrawl(repair, new CrawlFilters.Builder().build(), activity, tenant, monitorPeriod,
				null);
	}

	default String startMonitoredInitialCrawl(boolean repair, String activity, String tenant, long monitorPeriod,
			Map<String, String> crawlConf) {
		return startMonitoredInitialCrawl(repair, new CrawlFilters.Builder().build(), activity, tenant, monitorPeriod,
				crawlConf);
	}

	String startMonitoredMaintenanceCrawl(ICrawlEndPointProvider endPointProvider, CrawlFilters crawlFilters,
			String activity, String tenant, boolean repair, long monitorPeriod, Map<String, String> crawlConf);

	default String startMonitoredMaintenanceCrawl(CrawlFilters crawlFilters, String activity, String tenant,
			boolean repair, long monitorPeriod, Map<String, String> crawlConf) {
		// A null end-point provider and the given settings are forwarded to the full monitored
		// overload.
		return startMonitoredMaintenanceCrawl(null, crawlFilters, activity, tenant, repair, monitorPeriod, crawlConf);
	}

	default String startMonitoredMaintenanceCrawl(CrawlFilters crawlFilters, String activity, String tenant,
			long monitorPeriod) {
		return startMonitoredMaintenanceCrawl(null, crawlFilters, activity, tenant, false, monitorPeriod, null);
	}

	default String startMonitoredMaintenanceCrawl(String activity, String tenant, boolean repair, long monitorPeriod) {
		// Default filters, a null provider and null crawlConf.
		return startMonitoredMaintenanceCrawl(null, new CrawlFilters.Builder().build(), activity, tenant, repair,
				monitorPeriod, null);
	}

	void stopCrawl(String activity, String tenant) throws UnknownCrawlJobException;

	void unregisterTenant(String activity, String tenant);

	void moveCrawlResources(String activity, String fromTenantName, String toTenantName);

	void deleteCrawlResources(String activity, String tenant);

	/**
	 * Waits until the given crawl job task is over (error or not), and returns.
	 * <p>
	 * If the job was already done when this method is called, it returns directly.
	 *
	 * @throws InterruptedException
	 */
	void waitUntilCrawlJobIsDone(String activity) throws UnknownCrawlJobException, InterruptedException;
}
