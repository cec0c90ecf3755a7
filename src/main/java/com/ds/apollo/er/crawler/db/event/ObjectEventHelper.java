/*
 * Builds a multi-line debug text of a database event monitor event for logging, one tab-indented
 * member='value' line per member, in a fixed order.
 */
package com.ds.apollo.er.crawler.db.event;

import matrix.db.ObjectEvent;
import matrix.util.MatrixException;

/**
 * Debug texts of event monitor events.
 */
final class ObjectEventHelper {

    private ObjectEventHelper() {
    }

    /**
     * One line {@code \t<member>='<value>'} per member of the event; a member that cannot be read shows the error.
     */
    static String createObjectEventDebugString(ObjectEvent event) {
        final StringBuilder sb = new StringBuilder();
        // The event type is shown as its name, looked up from the numeric code, followed by that
        // code in parentheses.
        append(sb, "eventType", ObjectEvent.getEventType(event.getEventType()) + " (" + event.getEventType() + ")");
        append(sb, "basicEventType", event.getBasicEventType());
        append(sb, "transactionEvent", event.isTransactionEvent());
        append(sb, "CEStamp", event.getCEStamp());
        append(sb, "sequenceNumber", event.getSequenceNumber());
        append(sb, "oid", event.getOid());
        append(sb, "details", event.getDetails());
        // These reads can throw MatrixException; the first failure skips the remaining members and
        // adds one error line, so members read before it still appear.
        try {
            append(sb, "businessObjectEvent", event.isBusinessObjectEvent());
            append(sb, "relationshipEvent", event.isRelationshipEvent());
            append(sb, "administrationObjectEvent", event.isAdministrationObjectEvent());
            append(sb, "timestamp", event.getTimestamp());
            append(sb, "physicalId", event.getPhysicalId());
            append(sb, "busRelType", event.getBusRelType());
        } catch (MatrixException e) {
            append(sb, "error", e.getMessage());
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, String member, Object value) {
        // The separator goes before every line but the first, so the text neither starts nor ends
        // with a line break.
        if (sb.length() > 0) {
            sb.append(System.lineSeparator());
        }
        sb.append('\t').append(member).append("='").append(value).append('\'');
    }
}
