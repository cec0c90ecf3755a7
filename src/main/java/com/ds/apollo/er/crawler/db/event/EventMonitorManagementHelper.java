/*
 * Creates, clears, renames and deletes event monitors and reads or writes their properties and
 * event types, each operation being one or two MQL commands sent through
 * TenantDatabaseContext.runMQLCommand, with the monitor name bound to $1. Errors surface as
 * MatrixException, except that add and hasEventMonitor turn one specific error message each into a
 * false result. hasEventMonitor is also where a monitor's event types are brought in line with
 * ERCrawlerConstants.Crawler.EventMonitor.SUPPORTED_EVENT_TYPES, through
 * removeEventTypeSupportAndClearRelatedEvents and addEventTypeSupport.
 */
package com.ds.apollo.er.crawler.db.event;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.util.Strings;
import com.google.common.base.Splitter;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EventMonitorManagementHelper
	{

	//
	// Static
	//

	private static final Logger LOGGER = LoggerFactory.getLogger(EventMonitorManagementHelper.class);

	//
	// Constructors
	//

	private EventMonitorManagementHelper()
		{
		super();
		}

	//
	// Static utility methods
	//

	public static boolean add(final TenantDatabaseContext tenantDbContext, final String eventMonitorName, final Set<String> eventsType) throws MatrixException {
		Objects.requireNonNull(tenantDbContext, "tenantDbContext");
		Strings.requireNotNullOrEmpty(eventMonitorName, "eventMonitorName");

		// For eventsType {A, B} this builds add eventmonitor '$1' logbusreltypeon event A event B,
		// in the set's iteration order; an empty set gives the command with no event clause.
		final StringBuilder istr = new StringBuilder().append("add eventmonitor '$1' logbusreltypeon");
		for (String eventType : eventsType) {
			LOGGER.debug("Adding event '{}' to event monitor '{}'", eventType, eventMonitorName);
			istr.append(" event ").append(eventType);
			}

		try {
			tenantDbContext.runMQLCommand(istr.toString(), new String[] { eventMonitorName });
			// Reached only when the command succeeds; the log lists the types sorted, each
			// tab-indented on its own line between braces.
			LOGGER.info("Added event monitor '{}' [tenant='{}'] {{}{}{}}", eventMonitorName, tenantDbContext.getTenant(), System.lineSeparator(), eventsType.stream().sorted().map(s -> "\t" + s).collect(Collectors.joining(System.lineSeparator())), System.lineSeparator());
			return true;
			}
		catch (MatrixException e) {
			// A message containing not unique is taken to mean the monitor already exists: the
			// method returns false after querying the originated value, which only feeds the debug
			// log. Other errors, and an exception without a message, are rethrown.
			if (e.getMessage() != null && e.getMessage().contains("not unique")) {
				final String date = tenantDbContext.runMQLCommand("print eventmonitor '$1' select originated dump", new String[] { eventMonitorName });
				LOGGER.debug("Event monitor '{}' already exists on tenant '{}'. Creation time is '{}'", eventMonitorName, tenantDbContext.getTenant(), date);
				return false;
				}
	
			throw e;
			}
		}

	public static void clear(final TenantDatabaseContext tenantDbContext, final String eventMonitorName) throws MatrixException {
		Objects.requireNonNull(tenantDbContext, "tenantDbContext");
		Strings.requireNotNullOrEmpty(eventMonitorName, "eventMonitorName");

		// No event clause is given, unlike the clear in
		// removeEventTypeSupportAndClearRelatedEvents, so this clear is not limited to one event
		// type.
		tenantDbContext.runMQLCommand("clear eventmonitor '$1'", new String[] { eventMonitorName });
		LOGGER.info("Cleared event monitor '{}' [tenant='{}']", eventMonitorName, tenantDbContext.getTenant());
		}

	public static void rename(final TenantDatabaseContext tenantDbContext, final String eventMonitorName, final String newEventMonitorName) throws MatrixException {
		Objects.requireNonNull(tenantDbContext, "tenantDbContext");
		Strings.requireNotNullOrEmpty(eventMonitorName, "eventMonitorName");
		Strings.requireNotNullOrEmpty(newEventMonitorName, "newEventMonitorName");

		tenantDbContext.runMQLCommand("mod eventmonitor '$1' name '$2'", new String[] { eventMonitorName, newEventMonitorName });
		LOGGER.info("Renamed event monitor '{}' to '{}' [tenant='{}']", eventMonitorName, newEventMonitorName, tenantDbContext.getTenant());
		}

	public static void delete(final TenantDatabaseContext tenantDbContext, final String eventMonitorName) throws MatrixException {
		Objects.requireNonNull(tenantDbContext, "tenantDbContext");
		Strings.requireNotNullOrEmpty(eventMonitorName, "eventMonitorName");

		tenantDbContext.runMQLCommand("delete eventmonitor '$1'", new String[] { eventMonitorName });
		LOGGER.info("Deleted event monitor '{}' [tenant='{}']", eventMonitorName, tenantDbContext.getTenant());
		}

	public static boolean hasProperty(final TenantDatabaseContext tenantDbContext, final String eventMonitorName, final String propertyName) throws MatrixException {
		Objects.requireNonNull(tenantDbContext, "tenantDbContext");
		Strings.requireNotNullOrEmpty(eventMonitorName, "eventMonitorName");
		Strings.requireNotNullOrEmpty(propertyName, "propertyName");

		// For propertyName version the select is property[version].name; a null or empty output
		// counts as absent.
		final String result = tenantDbContext.runMQLCommand("print eventmonitor '$1' select '$2' dump '$3'", new String[] { eventMonitorName, "property[" + propertyName + "].name", "%%%%" });
		return result != null && !result.isEmpty();
		}

	public static String getPropertyValue(final TenantDatabaseContext tenantDbContext, final String eventMonitorName, final String propertyName) throws MatrixException {
		Objects.requireNonNull(tenantDbContext, "tenantDbContext");
		Strings.requireNotNullOrEmpty(eventMonitorName, "eventMonitorName");
		Strings.requireNotNullOrEmpty(propertyName, "propertyName");

		// Checks existence first, so a missing property returns null instead of whatever the value
		// select would print; this costs two commands.
		if (!hasProperty(tenantDbContext, eventMonitorName, propertyName)) {
			return null;
			}

		String out = tenantDbContext.runMQLCommand("print eventmonitor '$1' select '$2' dump '$3'", new String[] { eventMonitorName, "property[" + propertyName + "].value", "@@@@" });
		if (out != null) {
			// Trimmed so whitespace around the printed value is not returned.
			out = out.trim();
			}
		return out;
		}

	public static void removeProperty(final TenantDatabaseContext tenantDbContext, final String eventMonitorName, final String propertyName) throws MatrixException {
		Objects.requireNonNull(tenantDbContext, "tenantDbContext");
		Strings.requireNotNullOrEmpty(eventMonitorName, "eventMonitorName");
		Strings.requireNotNullOrEmpty(propertyName, "propertyName");

		tenantDbContext.runMQLCommand("modify eventmonitor '$1' remove property '$2'", new String[] { eventMonitorName, propertyName });
		LOGGER.info("Removed Event monitor '{}' property '{}' [tenant='{}']", eventMonitorName, propertyName, tenantDbContext.getTenant());
		}

	public static void addProperty(final TenantDatabaseContext tenantDbContext, final String eventMonitorName, final String propertyName, final String propertyValue) throws MatrixException {
		Objects.requireNonNull(tenantDbContext, "tenantDbContext");
		Strings.requireNotNullOrEmpty(eventMonitorName, "eventMonitorName");
		Strings.requireNotNullOrEmpty(propertyName, "propertyName");
		// Unlike the other property methods, this one also rejects an empty value.
		Strings.requireNotNullOrEmpty(propertyValue, "propertyValue");

		tenantDbContext.runMQLCommand("modify eventmonitor '$1' add property '$2' value '$3'", new String[] { eventMonitorName, propertyName, propertyValue });
		LOGGER.info("Added event monitor '{}' property '{}' [tenant='{}', propertyValue='{}']", eventMonitorName, propertyName, tenantDbContext.getTenant(), propertyValue);
		}

	public static boolean hasEventMonitor(final TenantDatabaseContext tenantDbContext, final String eventMonitorName) throws MatrixException {
		Objects.requireNonNull(tenantDbContext, "tenantDbContext");
		Strings.requireNotNullOrEmpty(eventMonitorName, "eventMonitorName");

		try {
			// Prints the monitor's event types joined by @@@@; the same output serves as the
			// existence test and as input to the alignment below, so this query can lead to
			// changes on the monitor.
			final String result = tenantDbContext.runMQLCommand("print eventmonitor '$1' select '$2' dump '$3'", new String[] { eventMonitorName, "event", "@@@@" });
			if (result != null) {
				// Remove event types that are not supported.
				final Iterable<String> actualEvents = Splitter.on("@@@@").omitEmptyStrings().split(result);
				// A fresh copy, because the second loop removes the types already present from it
				// and the shared constant must stay intact.
				final Set<String> supportedEventsForLudwig = new HashSet<>(ERCrawlerConstants.Crawler.EventMonitor.SUPPORTED_EVENT_TYPES);

				for (String eventType : actualEvents) {
					if (!supportedEventsForLudwig.contains(eventType)) {
						LOGGER.info("Removing unsupported event type '{}' on event monitor '{}' and clear all related events...", eventType, eventMonitorName);
						removeEventTypeSupportAndClearRelatedEvents(tenantDbContext, eventMonitorName, eventType);
						}
					}

				for (String eventType : actualEvents) {
					supportedEventsForLudwig.remove(eventType);
					}

				// Add missing event type support.
				for (String eventType : supportedEventsForLudwig) {
					LOGGER.info("Adding supported event type '{}' on event monitor '{}'...", eventType, eventMonitorName);
					addEventTypeSupport(tenantDbContext, eventMonitorName, eventType);
					}
				}
			// True is also returned when the output is null, and then no alignment takes place.
			return true;
			}
		catch (MatrixException e) {
			if (e.getMessage().contains("#1500178")) {
				// Error #1500178 means the event monitor does not exist.
				return false;
				}
			throw e;
			}
		}

	public static void removeEventTypeSupportAndClearRelatedEvents(final TenantDatabaseContext tenantDbContext, final String eventMonitorName, final String eventTypeName) throws MatrixException {
		Objects.requireNonNull(tenantDbContext, "tenantDbContext");
		Strings.requireNotNullOrEmpty(eventMonitorName, "eventMonitorName");

		// The event type is put into the command text, not bound like the monitor name; the remove
		// runs before the clear, so a failing remove leaves the events uncleared.
		tenantDbContext.runMQLCommand("modify eventmonitor '$1' remove event " + eventTypeName, new String[] { eventMonitorName });
		tenantDbContext.runMQLCommand("clear eventmonitor '$1' event " + eventTypeName, new String[] { eventMonitorName });
		LOGGER.info("Removed event type '{}' support on event monitor '{}' and cleared all related events", eventTypeName, eventMonitorName);
		}

	public static void addEventTypeSupport(final TenantDatabaseContext tenantDbContext, final String eventMonitorName, final String eventTypeName) throws MatrixException {
		Objects.requireNonNull(tenantDbContext, "tenantDbContext");
		Strings.requireNotNullOrEmpty(eventMonitorName, "eventMonitorName");

		// Same command shape as the removal, with add in place of remove and no clear.
		tenantDbContext.runMQLCommand("modify eventmonitor '$1' add event " + eventTypeName, new String[] { eventMonitorName });
		LOGGER.info("Added event type '{}' support on event monitor '{}'", eventTypeName, eventMonitorName);
		}

	}
