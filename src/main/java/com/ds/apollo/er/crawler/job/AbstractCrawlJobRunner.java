package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.CrawlJobIdentifierFactory;
import com.ds.apollo.er.crawler.ITenantRegistryService;
import com.ds.apollo.er.crawler.IUpgradeStatusProvider;
import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseContextsProvider;
import com.ds.apollo.er.crawler.job.status.CrawlJobStatus;
import com.ds.apollo.er.crawler.job.status.DummyCrawlStatus;
import com.ds.apollo.er.crawler.job.status.DummyIncrementalCrawlStatus;
import com.ds.apollo.er.crawler.job.status.DummyInitialCrawlStatus;
import com.ds.apollo.er.crawler.job.status.DummyMaintenanceCrawlStatus;
import com.ds.apollo.er.crawler.job.status.ICrawlStatus;
import com.ds.apollo.er.crawler.util.MDCAwareCallable;
import com.ds.apollo.er.crawler.util.StringUtils;
import com.ds.apollo.er.crawler.util.Strings;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * An abstract crawl job runner that adds some status management plumbing similar to what would happen in a
 * {@link Runnable}.
 *
 */
@ThreadSafe
abstract class AbstractCrawlJobRunner
		extends MDCAwareCallable<Void> {

	@Nonnull
	protected final Logger logger;
	@Nonnull
	protected final String identifier;
	@Nonnull
	protected final ITenantDatabaseContextsProvider tenantDbContextsProvider;
	@Nonnull
	protected final ITenantRegistryService tenantRegistrySvc;
	@Nonnull
	protected final ExecutorService commonTaskSvc;
	@Nullable
	protected final ICrawlJobStatusListener crawlJobStatusListener;
	@Nullable
	protected final Map<String, String> extraParameters;
	protected final long creationTimeInEpochMilli;

	protected volatile long startTimeInEpochMilli;
	protected volatile long stopTimeInEpochMilli;
	protected volatile boolean canceled;
	@Nullable
	private final IUpgradeStatusProvider upgradeStatusProvider;
	private volatile String pauseReason = null;
	@Nullable
	private volatile Throwable executionError = null;
	@Nonnull
	private final Object canceledLock = new Object();
	@Nonnull
	private final ReentrantLock doneLock = new ReentrantLock();
	@Nonnull
	private final Condition notDone = this.doneLock.newCondition();
	@Nonnull
	// cache for all tenant, we don't expect any one to change anymore and this avoids recreating new objects everytime.
	private final ConcurrentMap<String, DummyCrawlStatus> dummyCrawlStatusCache = new ConcurrentHashMap<>();

	/**
	 * Constructor.
	 *
	 * @param tenantDbContextsProvider
	 *            Where to get this job's {@link TenantDatabaseContext} for each tenant in {@link #tenantRegistrySvc}.
	 * @param tenantRegistrySvc
	 *            The {@link ITenantRegistryService} used to get status about all tenants.
	 * @param commonTaskSvc
	 *            The {@link ExecutorService} to use to do async work.
	 * @param crawlJobStatusListener
	 *            The optional listener that needs to be invoked each time this object's crawl job's status changes.
	 * @param upgradeStatusProvider
	 *            Permits to pause instead of failing in case an upgrade happens. Optional.
	 */
	AbstractCrawlJobRunner(final ITenantDatabaseContextsProvider tenantDbContextsProvider, final ITenantRegistryService tenantRegistrySvc,
			final ExecutorService commonTaskSvc, final ICrawlJobStatusListener crawlJobStatusListener,
			final IUpgradeStatusProvider upgradeStatusProvider, final Map<String, String> extraParameters) {

		this.logger = LoggerFactory.getLogger(getClass());
		this.identifier = CrawlJobIdentifierFactory.make();
		this.tenantDbContextsProvider = Objects.requireNonNull(tenantDbContextsProvider, "tenantDbContextsProvider");
		this.tenantRegistrySvc = Objects.requireNonNull(tenantRegistrySvc, "tenantRegistrySvc");
		this.commonTaskSvc = Objects.requireNonNull(commonTaskSvc, "commonTaskSvc");
		this.crawlJobStatusListener = crawlJobStatusListener;
		this.upgradeStatusProvider = upgradeStatusProvider;
		this.extraParameters = extraParameters;
		this.creationTimeInEpochMilli = Instant.now()
				.toEpochMilli();
	}

	/**
	 * Calls {@link #onCall()} and prepares the context then cleans it up after execution. Always returns <code>null</code>.
	 *
	 * @see java.util.concurrent.Callable#call()
	 */
	@Override
	public final Void _call() throws Exception {
		// The job id stays in the logging context for the whole run, including the final status
		// notification, and is removed only after every lock and callback is done.
		MDC.put("jobId", this.identifier);
		try {
			// The done lock is held for the whole run, so waitUntilDone cannot check its condition
			// while the job is still between starting and stopping.
			this.doneLock.lock();
			try {
				this.startTimeInEpochMilli = Instant.now()
						.toEpochMilli();
				this.logger.debug("Started");
				notifyStatusUpdate();
				try {
					return onCall();
				} catch (final Throwable t) {
					// The error is recorded before the stop time is set, so the final status
					// notification in the finally block already reports it.
					this.executionError = t;
					throw t;
				} finally {
					// The stop time is set before the final notification and the signal, because
					// waiters loop until it is positive and cancel refuses once it is set; it is set
					// under the cancel lock, so a cancel either comes first or is refused.
					synchronized (this.canceledLock) {
						this.stopTimeInEpochMilli = Instant.now()
								.toEpochMilli();
					}
					notifyStatusUpdate();
					this.logger.debug("Stopped [canceled='{}']", this.canceled);
					// This wakes every thread blocked in waitUntilDone; it has to run while the
					// done lock is still held, as Condition requires.
					this.notDone.signalAll();
				}
			} finally {
				this.doneLock.unlock();
			}
		} finally {
			MDC.remove("jobId");
		}
	}

	/**
	 * @see com.ds.apollo.er.crawler.job.ICrawlJobRunner#cancel()
	 */
	public final boolean cancel() {
		// The check and the set happen under one lock, so two concurrent cancels cannot both flip
		// the flag, and a job that already stopped is never marked canceled.
		synchronized (this.canceledLock) {
			if (this.stopTimeInEpochMilli > 0) {
				return false;
			}
			if (this.canceled) {
				return true;
			}
			this.canceled = true;
		}
		// A started job reports the cancel through its own stop notification, so only a job that
		// has not started yet notifies here.
		if (this.startTimeInEpochMilli <= 0) {
			// in case it cancels before starting.
			notifyStatusUpdate();
		}
		return true;
	}

	/**
	 * @see com.ds.apollo.er.crawler.job.ICrawlJobRunner#getCreationTimeInEpochMilli()
	 */
	public final long getCreationTimeInEpochMilli() {
		return this.creationTimeInEpochMilli;
	}

	/**
	 * @see com.ds.apollo.er.crawler.job.ICrawlJobRunner#getEndTimeInEpochMilli()
	 */
	public final long getEndTimeInEpochMilli() {
		return this.stopTimeInEpochMilli;
	}

	/**
	 * @see com.ds.apollo.er.crawler.job.ICrawlJobRunner#getIdentifier()
	 */
	public final String getIdentifier() {
		return this.identifier;
	}

	/**
	 * @see com.ds.apollo.er.crawler.job.ICrawlJobRunner#getStartTimeInEpochMilli()
	 */
	public final long getStartTimeInEpochMilli() {
		return this.startTimeInEpochMilli;
	}

	/**
	 * @see com.ds.apollo.er.crawler.job.ICrawlJobRunner#getStopTimeInEpochMilli()
	 */
	public final long getStopTimeInEpochMilli() {
		return this.stopTimeInEpochMilli;
	}

	/**
	 * @see com.ds.apollo.er.crawler.job.ICrawlJobRunner#isCanceled()
	 */
	public final boolean isCanceled() {
		return this.canceled;
	}

	/**
	 * @see com.ds.apollo.er.crawler.job.ICrawlJobRunner#waitUntilDone()
	 */
	public final void waitUntilDone() throws InterruptedException {
		this.doneLock.lock();
		try {
			// A canceled job returns at once, even if it is still running, because the loop also
			// exits on the canceled flag.
			while (this.canceled == false && this.stopTimeInEpochMilli <= 0) {
				this.notDone.await();
			}
		} finally {
			this.doneLock.unlock();
		}
	}

	/**
	 * @see com.ds.apollo.er.crawler.job.ICrawlJobRunner#getStatus()
	 */
	protected abstract CrawlJobStatus getStatus();

	protected abstract DummyCrawlStatus createDummyCrawlStatus(final String tenant);

	/**
	 * @see com.ds.apollo.er.crawler.job.ICrawlJobRunner#getCrawlStatuses()
	 */
	protected abstract Collection<ICrawlStatus> getCrawlStatuses();

	/**
	 * Executes this runnable, the context should already be setup before calling this.
	 *
	 * @throws Exception
	 */
	protected abstract Void onCall() throws Exception;

	/**
	 * A convenience method around {@link #getStatus(Class, String...)}.
	 *
	 * @see #getStatus(Class, String...)
	 *
	 * @see com.ds.apollo.er.crawler.job.ICrawlJobRunner#getStatus(java.util.Collection)
	 */
	protected final CrawlJobStatus getStatus(final Class<? extends ICrawlStrategy> crawlStrategy, final Collection<String> tenants) {
		Objects.requireNonNull(tenants, "tenants");

		// This delegates to the varargs overload; an empty collection adds no dummy statuses.
		return getStatus(crawlStrategy, tenants.toArray(new String[tenants.size()]));
	}

	protected void ensureNoUpgradeIsRunning() {
		// With no provider this returns immediately. Otherwise it blocks the calling thread until
		// the upgrade finishes, and the pause reason shows up in status snapshots meanwhile.
		if (this.upgradeStatusProvider != null && this.upgradeStatusProvider.isUpgradeDone() == false) {
			this.logger.info("Pausing crawl, an upgrade is currently running...");
			final long t0 = System.nanoTime();
			try {
				this.pauseReason = "Upgrade running...";
				this.upgradeStatusProvider.waitUntilUpgradeDone();
			} catch (final InterruptedException e) {
				// The interrupt flag is restored before rethrowing unchecked, so callers further
				// up still see the interruption.
				Thread.currentThread()
						.interrupt();
				throw new RuntimeException("interrupted", e);
			} finally {
				this.pauseReason = null;
			}
			this.logger.info("Upgrade done ! Resuming crawl after '{}'", StringUtils.nanosecondsToString(System.nanoTime() - t0));
		}
	}

	/**
	 * @see com.ds.apollo.er.crawler.job.ICrawlJobRunner#getStatus(java.lang.String[])
	 */
	protected final CrawlJobStatus getStatus(final Class<? extends ICrawlStrategy> crawlStrategy, final String... tenants) {

		final List<ICrawlStatus> statuses = new ArrayList<>(this.getCrawlStatuses());
		if (tenants.length > 0) {
			// Tenants that were given a dummy status earlier stay missing candidates, so they keep
			// appearing in later snapshots.
			final Set<String> missingTenants = new HashSet<>(Arrays.asList(tenants));
			missingTenants.addAll(this.dummyCrawlStatusCache.keySet());
			// remove the ones we found
			for (final ICrawlStatus status : statuses) {
				missingTenants.remove(status.getTenant());
			}

			if (missingTenants.size() > 0) {
				// add missing tenants as dummy status
				for (final String missingTenant : missingTenants) {
					// Dummy statuses are cached per tenant, so repeated snapshots reuse the same
					// instance instead of building a new one each time.
					statuses.add(this.dummyCrawlStatusCache.computeIfAbsent(missingTenant,
							tenant -> createDummyCrawlStatus(tenant)));
				}
			}
		}

		return new CrawlJobStatus(this.identifier, this.tenantRegistrySvc.getActivity(), this.creationTimeInEpochMilli, this.startTimeInEpochMilli, this.stopTimeInEpochMilli, this.canceled, this.pauseReason, crawlStrategy,
				this.executionError, statuses);
	}

	protected static final DummyCrawlStatus createDummyCrawlStatus(final ICrawlStrategy crawlStrategy, final String tenant, final long crawlJobCreationTimeInEpochMilli) {

		Strings.requireNotNullOrEmpty(tenant, "tenant");

		// The subclasses are tested before the generic fallback; a strategy of any other type gets
		// a plain dummy status.
		if (crawlStrategy instanceof IncrementalCrawlStrategy) {
			return new DummyIncrementalCrawlStatus(tenant, crawlJobCreationTimeInEpochMilli);
		} else if (crawlStrategy instanceof MaintenanceCrawlStrategy) {
			return new DummyMaintenanceCrawlStatus(tenant, crawlJobCreationTimeInEpochMilli);
		} else if (crawlStrategy instanceof InitialCrawlStrategy) {
			return new DummyInitialCrawlStatus(tenant, crawlJobCreationTimeInEpochMilli);
		} else {
			return new DummyCrawlStatus(tenant, crawlJobCreationTimeInEpochMilli);
		}
	}

	/**
	 * Listener failures are logged and swallowed, so a faulty listener can never fail the job or
	 * hide its real error.
	 */
	private void notifyStatusUpdate() {
		if (this.crawlJobStatusListener != null) {
			try {
				this.crawlJobStatusListener.onCrawlJobStatusUpdate(getStatus());
			} catch (final Exception e) {
				this.logger.error("An error happened while notifying status update: '{}'", e.getMessage(), e);
			}
		}
	}
}
