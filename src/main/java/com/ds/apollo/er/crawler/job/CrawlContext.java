package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseContextsProvider;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Some context to do the crawls in and also allows to get extra or dynamic parameters so you don't have to invent a full runtime
 * context for each {@link ICrawlStrategy} implementation. Also, it makes easier to plug in new {@link ICrawlStrategy}
 * implementations and not have them impact {@link ICrawlJobRunner} and/or {@link ICrawlJob}.
 *
 */
@Immutable
@ThreadSafe
public class CrawlContext // NOSONAR implements all methods from parent interface
		implements ITenantDatabaseContextsProvider {

	@Nonnull
	private final String crawlJobId;
	@Nonnull
	private final ITenantDatabaseContextsProvider tenantDbContextsProvider;
	@Nonnull
	private final ExecutorService commonTaskSvc;
	@Nonnull
	private final Map<String, TenantCrawlContext> crawlContexts;
	private final long crawlCreationTimeInEpochMilli;
	@Nonnull
	private final Map<String, String> extraParameters;

	/**
	 * The builder class for {@link CrawlContext}.
	 *
	 */
	public static class Builder {

		@Nonnull
		private final Map<String, String> extraParameters = new HashMap<>();
		@Nonnull
		private final Map<String, TenantCrawlContext> crawlContexts = new HashMap<>();

		/**
		 * Builds the correct {@link CrawlContext} object given the specified parameters.
		 *
		 * @param crawlJobId
		 *            The associated {@link ICrawlJob#getId()}.
		 * @param tenantDbContextsProvider
		 *            Where to get this job's {@link TenantDatabaseContext} for a given {@link ITenantRegistryService}.
		 * @param commonTaskService
		 *            The {@link ExecutorService} to offload work to other threads.
		 * @param crawlCreationTimeInEpochMilli
		 *            The associated {@link ICrawlJob#getCreationTimeInEpochMilli()}.
		 *
		 * @return A valid {@link CrawlContext} instance.
		 */
		public CrawlContext build(final String crawlJobId, final ITenantDatabaseContextsProvider tenantDbContextsProvider, final ExecutorService commonTaskService, final long crawlCreationTimeInEpochMilli) {
			// The builder's maps are wrapped, not copied, so later builder calls are visible
			// through every context built from it.
			return new CrawlContext(crawlJobId, tenantDbContextsProvider, commonTaskService, this.crawlContexts, crawlCreationTimeInEpochMilli, this.extraParameters);
		}

		/**
		 * Adds an extra parameter that can be queried by an {@link ICrawlStrategy} implementation.
		 *
		 * @param key
		 *            The key of the extra parameter.
		 * @param value
		 *            The value of the extra parameter.
		 * @return This {@link CrawlContext.Builder} instance for fluent programming.
		 */
		public Builder withExtraParameter(final String key, final String value) {
			// A null key is rejected but a null value is stored; getExtraParameterValue then
			// returns null, the same as for a missing key.
			Objects.requireNonNull(key, "key");

			this.extraParameters.put(key, value);
			return this;
		}

		/**
		 * Adds all these extra parameters to the {@link CrawlContext}.
		 *
		 * @see #withExtraParameter(String,String)
		 *
		 * @param extraParameters
		 *            The {@link Map} of extra parameters one is adding.
		 * @return This {@link CrawlContext.Builder} instance for fluent programming.
		 */

		public Builder withExtraParameters(final Map<String, String> extraParameters) {

			if (extraParameters != null) {
				for (final Map.Entry<String, String> extraParam : extraParameters.entrySet()) {
					// Entries with a null key are skipped here instead of failing.
					if (extraParam.getKey() != null) {
						withExtraParameter(extraParam.getKey(), extraParam.getValue());
					}
				}
			}

			return this;
		}

		/**
		 * Adds a tenant that will be passed to your {@link ICrawlStrategy} implementation. Not that what you have is what you get,
		 * for instance, if your incremental mode has only one tenant and the crawl request is to crawl all tenants, then
		 * the tenant to crawl will be only that one and not all tenants.
		 *
		 * @param tenant
		 *            The tenant name.
		 * @param crawlEndPoint
		 *            The {@link ICrawlEndPoint} to send and receive the actual crawl data.
		 * @return This {@link CrawlContext.Builder} instance for fluent programming.
		 */
		public Builder withTenant(final String tenant, final ICrawlEndPoint crawlEndPoint) {

			// Adding the same tenant again replaces its endpoint.
			this.crawlContexts.put(tenant, new TenantCrawlContext(tenant, crawlEndPoint));
			return this;
		}
	}

	private CrawlContext(final String crawlJobId, final ITenantDatabaseContextsProvider tenantDbContextsProvider, final ExecutorService commonTaskService, final Map<String, TenantCrawlContext> crawlContexts,
			final long crawlCreationTimeInEpochMilli, final Map<String, String> extraParameters) {
		this.crawlJobId = Strings.requireNotNullOrEmpty(crawlJobId, "crawlJobId");
		this.tenantDbContextsProvider = Objects.requireNonNull(tenantDbContextsProvider, "tenantDbContextsProvider");
		this.commonTaskSvc = Objects.requireNonNull(commonTaskService, "commonTaskSvc");
		// The wrapper is read-only for callers, but it still shares the builder's map.
		this.crawlContexts = Collections.unmodifiableMap(crawlContexts);
		this.crawlCreationTimeInEpochMilli = crawlCreationTimeInEpochMilli;
		this.extraParameters = Collections.unmodifiableMap(extraParameters);
	}

	/**
	 * Gets the crawl's job id associated to this {@link CrawlContext}.
	 *
	 * @return The crawl's job id associated to this {@link CrawlContext}.
	 */
	public String getCrawlJobId() {
		return this.crawlJobId;
	}

	/**
	 * Gets the {@link ExecutorService} used to offload work to other threads.
	 *
	 * @return The {@link ExecutorService} used to offload work to other threads.
	 */
	public ExecutorService getCommonTaskService() {
		return this.commonTaskSvc;
	}

	/**
	 * @param tenant
	 *            The tenant name to get the context of.
	 * @return The {@link TenantCrawlContext} of this specific tenant, <code>null</code> if not present.
	 */
	public TenantCrawlContext getContext(final String tenant) {
		return this.crawlContexts.get(tenant);
	}

	/**
	 * @return The {@link TenantCrawlContext} of each tenant.
	 */
	public Collection<TenantCrawlContext> getContexts() {
		return this.crawlContexts.values();
	}

	/**
	 * Gets the {@link ICrawlJob}'s {@link ICrawlJob#getCreationTimeInEpochMilli()}.
	 *
	 * @return Same value as {@link ICrawlJob#getCreationTimeInEpochMilli()}.
	 */
	public long getCrawlCreationTimeInEpochMilli() {
		return this.crawlCreationTimeInEpochMilli;
	}

	/**
	 * Gets all {@link ICrawlEndPoint} by their tenant name. Beware: the order of the {@link ICrawlEndPoint} in the resulting
	 * collection is not the same as the order of the tenants !
	 *
	 * @return The {@link ICrawlEndPoint} of each tenant.
	 */
	public Collection<ICrawlEndPoint> getCrawlEndPoints() {
		return this.crawlContexts.values()
				.stream()
				.map(TenantCrawlContext::getCrawlEndPoint)
				.collect(Collectors.toList());
	}

	/**
	 * Gets the extra parameter value or <code>null</code> if not found.
	 *
	 * @param extraParameterName
	 *            The name of the extra parameter to get the value of.
	 * @return The extra parameter value or <code>null</code> if not found.
	 */
	public String getExtraParameterValue(final String extraParameterName) {
		return this.extraParameters.get(extraParameterName);
	}

	@Override
	public TenantDatabaseContext getTenantDatabaseContext(final String tenant) {
		return this.tenantDbContextsProvider.getTenantDatabaseContext(tenant);
	}

	/**
	 * @return The {@link Set} of tenants in this {@link CrawlContext}.
	 */
	public Set<String> getTenants() {
		// The tenant set is a read-only view of the context keys, so it matches getContexts one to
		// one.
		return this.crawlContexts.keySet();
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("CrawlContext {");

		for (final TenantCrawlContext crawlCtx : this.crawlContexts.values()) {
			sb.append(System.lineSeparator());
			sb.append("\t");
			sb.append(crawlCtx.getTenant());
			sb.append(" -> ");
			sb.append(crawlCtx.getCrawlEndPoint());
		}
		sb.append(System.lineSeparator());
		sb.append("}");
		return sb.toString();
	}
}
