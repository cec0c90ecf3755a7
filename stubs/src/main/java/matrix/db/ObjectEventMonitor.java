// Stand-in for the database client API (matrix.db): reading and purging what an event monitor logged.
package matrix.db;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.util.MatrixException;

/**
 * Reads the events an event monitor logged: the events of the tenant's transactions (see {@link Database})
 * whose type the monitor logs, for the transactions it sees (see {@link EventMonitors}).
 */
public final class ObjectEventMonitor {

    /** Receives the events of {@link ObjectEventMonitor#processObjectEvents}. */
    public interface objectEventProcessor {

        /** Handles a chunk of events; {@code false} stops the scan. */
        boolean processChunk(Context context, ObjectEventList events);

        /** Called once when the scan ends. */
        void done(Context context);
    }

    private ObjectEventMonitor() {
    }

    /**
     * Hands the events the monitor logged to the processor, in order, in chunks of {@code pageSize}, until
     * it returns false, then calls its {@code done}. Events on business objects and connections whose type
     * does not match {@code typePattern} are left out; the others carry the {@code boSelects} (or
     * {@code coSelects}) of the object as it is now. The limits, depths and flags of the scan are accepted
     * and not used by the stand-in.
     */
    public static void processObjectEvents(Context context, String monitorName, String typePattern, int[] limits, int[] depths, String[] boSelects,
            String[] coSelects, boolean flag1, boolean flag2, boolean flag3, int pageSize, objectEventProcessor processor) throws MatrixException {
        final EventMonitors.Monitor monitor = EventMonitors.get(EventMonitors.read(context.getDirectory(), context.getTenant()), monitorName);
        ObjectEventList chunk = new ObjectEventList();
        boolean goOn = true;
        for (ObjectEvent event : loggedEvents(context.data(), monitor, typePattern, boSelects, coSelects)) {
            chunk.add(event);
            if (chunk.size() >= Math.max(1, pageSize)) {
                goOn = processor.processChunk(context, chunk);
                chunk = new ObjectEventList();
                if (!goOn) {
                    break;
                }
            }
        }
        if (goOn && !chunk.isEmpty()) {
            processor.processChunk(context, chunk);
        }
        processor.done(context);
    }

    /** Removes the transactions from what the monitor sees, when the update transaction of the context commits. */
    public static void purge(Context context, String monitorName, Set<String> transactionIds) throws MatrixException {
        EventMonitors.get(EventMonitors.read(context.getDirectory(), context.getTenant()), monitorName);
        final List<String> purged = new ArrayList<>(transactionIds);
        context.onCommit(() -> EventMonitors.update(context.getDirectory(), context.getTenant(),
                monitors -> EventMonitors.get(monitors, monitorName).hidden.addAll(purged)));
    }

    /**
     * The events the monitor logged, in order: for each transaction it sees, its events of the logged types
     * numbered 1..N-1, then the commit event N. Transactions without such events are left out, and so are
     * (keeping their number) events on business objects and connections whose type does not match.
     */
    static List<ObjectEvent> loggedEvents(Database.TenantData data, EventMonitors.Monitor monitor, String typePattern, String[] boSelects, String[] coSelects)
            throws MatrixException {
        final List<ObjectEvent> result = new ArrayList<>();
        for (Database.Transaction transaction : data.transactions) {
            if (monitor.hidden.contains(transaction.id)) {
                continue;
            }
            final String timestamp = Database.GENERIC_DATE_FORMATTER.format(transaction.time);
            int logged = 0;
            for (Map<String, String> event : transaction.events) {
                final String type = event.get("event");
                if (monitor.events.contains(type) && !monitor.hiddenEvents.getOrDefault(type, Set.of()).contains(transaction.id)) {
                    final ObjectEvent objectEvent = objectEvent(data, monitor, transaction, event, ++logged, timestamp, boSelects, coSelects);
                    if (objectEvent.isAdministrationObjectEvent() || typePattern == null || Database.matches(typePattern, objectEvent.getObjectType())) {
                        result.add(objectEvent);
                    }
                }
            }
            if (logged > 0) {
                final long micros = ChronoUnit.MICROS.between(Instant.EPOCH, transaction.time);
                result.add(new ObjectEvent(ObjectEvent.COMMIT, ObjectEvent.Target.TRANSACTION, transaction.id, logged + 1, timestamp,
                        Long.toString(micros), null, null, null, null, null));
            }
        }
        return result;
    }

    private static ObjectEvent objectEvent(Database.TenantData data, EventMonitors.Monitor monitor, Database.Transaction transaction, Map<String, String> event,
            int sequenceNumber, String timestamp, String[] boSelects, String[] coSelects) throws MatrixException {
        final int code = ObjectEvent.getEventTypeCode(event.get("event"));
        final String kind = String.valueOf(event.get("kind"));
        final String oid = event.get("oid");
        if (code == 0 || oid == null) {
            throw new MatrixException("Invalid event " + event + " in transaction '" + transaction.id + "'");
        }
        if (kind.equals("admin")) {
            return new ObjectEvent(code, ObjectEvent.Target.ADMINISTRATION_OBJECT, transaction.id, sequenceNumber, timestamp,
                    event.get("type") + " \"" + event.get("name") + "\"", oid, null, event.get("type"), null, null);
        }
        final boolean businessObject = kind.equals("businessobject");
        if (!businessObject && !kind.equals("connection")) {
            throw new MatrixException("Invalid event kind '" + kind + "' in transaction '" + transaction.id + "'");
        }
        final Database.DbObject object = Database.TenantData.find(businessObject ? data.businessObjects : data.connections, oid);
        final Database.DbObject current = object == null ? new Database.DbObject() : object;
        final String type = event.getOrDefault("type", current.first("type"));
        final String details = businessObject
                ? "\"" + type + "\" \"" + event.getOrDefault("name", current.first("name")) + "\" \"" + event.getOrDefault("revision", current.first("revision")) + "\""
                : "\"" + type + "\"";
        return new ObjectEvent(code, businessObject ? ObjectEvent.Target.BUSINESS_OBJECT : ObjectEvent.Target.RELATIONSHIP, transaction.id, sequenceNumber,
                timestamp, details, oid, event.getOrDefault("physicalid", current.first("physicalid")), type, monitor.logBusRelType ? type : "",
                new ObjectWithSelect(Database.select(current, Arrays.asList(businessObject ? boSelects : coSelects))));
    }
}
