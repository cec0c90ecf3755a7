package com.ds.apollo.er.crawler.db.event;

import static java.lang.System.lineSeparator;
import static java.lang.System.nanoTime;
import static java.util.Objects.requireNonNull;

import com.ds.apollo.er.crawler.util.StringUtils;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

import matrix.db.Context;
import matrix.db.ObjectEvent;
import matrix.db.ObjectEventList;
import matrix.db.ObjectEventMonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The abstract base class of the implementations of {@link ObjectEventMonitor.objectEventProcessor} interface.<br>
 * This class encapsulates the following job:<br>
 * <ul>
 * <li>keep track of the total count of processed {@link ObjectEvent}s.
 * <li>stop processing and return <code>false</code> if {@link #onObjectEvent(ObjectEvent)} returns <code>false</code> or if an error occur
 * <li>compute the time a monitor takes to process a set of events.
 * </ul>
 */
@NotThreadSafe
abstract class AbstractEventMonitorProcessor implements ObjectEventMonitor.objectEventProcessor {
	@Nonnull
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	@Nonnull
	protected final String tenant;
	@Nonnull
	protected final String eventMonitorName;

	/**
	 * Taken at construction, so the time logged by done() spans the processor's whole life, not a
	 * single chunk.
	 */
	private final long startTimeInNS;
	/**
	 * Counts events across every chunk; an event is counted even when its handler returns false.
	 */
	private int processedEventCount = 0;
	private boolean continueProcessing = true;
	private final boolean purgeAll;

	public AbstractEventMonitorProcessor(final String tenant, final String eventMonitorName) {
		this(tenant, eventMonitorName, false);
	}

	/**
	 * purgeAll is only stored and exposed through purgeAll(); the base class never reads it
	 * itself.
	 */
	public AbstractEventMonitorProcessor(final String tenant, final String eventMonitorName, final boolean purgeAll) {
		this.tenant = requireNonNull(tenant, "tenant");
		this.eventMonitorName = requireNonNull(eventMonitorName, "eventMonitorName");
		startTimeInNS = nanoTime();
		this.purgeAll = purgeAll;
	}

	/**
	 * Final so the timing log always follows the subclass hook; onDone runs first, and its time is
	 * included in the logged duration.
	 */
	@Override
	public final void done(@Nonnull final Context ctx) {
		onDone(ctx);
		// Compute processing time
		logger.debug("Processing of '{}' event(s) for monitor '{}' of tenant '{}', done in '{}'", processedEventCount, eventMonitorName, tenant,
				StringUtils.nanosecondsToString(nanoTime() - startTimeInNS));
	}

	/**
	 * Returns false as soon as one handler returns false or any exception is thrown; the exception
	 * is logged, not rethrown, and the rest of the chunk is skipped.
	 */
	@Override
	public final boolean processChunk(@Nonnull final Context ctx, @Nonnull final ObjectEventList objectEventsList) {
		logger.debug("Process '{}' event(s) for monitor '{}' of tenant '{}'", objectEventsList.size(), eventMonitorName, tenant);
		try {
			for (final ObjectEvent event : objectEventsList) {

				// Guarded because building the event debug string costs work even when debug
				// logging is off.
				if (logger.isDebugEnabled()) {
					logger.debug("Process object event:{}{}", lineSeparator(), ObjectEventHelper.createObjectEventDebugString(event));
				}

				continueProcessing = onObjectEvent(event);
				processedEventCount++;
				if (!continueProcessing) {
					break;
				}
			}
		} catch (final Exception e) {
			logger.error("An error happened while processing object event list of tenant '{}': '{}'", tenant, e.getMessage(), e);
			continueProcessing = false;
		}

		return continueProcessing;
	}

	public final boolean purgeAll() {
		return purgeAll;
	}

	protected abstract void onDone(@Nonnull final Context ctx);

	protected abstract boolean onObjectEvent(final ObjectEvent objectEvent);
}
