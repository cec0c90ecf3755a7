// Stand-in for the database client API (matrix.db): one event logged by an event monitor.
package matrix.db;

import matrix.util.MatrixException;

/**
 * One event of a transaction as an event monitor logged it: an object event (create = 1, delete = 2,
 * modify = 3 of a business object, connection or admin object) or the commit event (10) that ends the
 * transaction. Events are numbered 1..N in their transaction, the commit being N.
 */
public class ObjectEvent {

    static final int CREATE = 1;
    static final int DELETE = 2;
    static final int MODIFY = 3;
    static final int COMMIT = 10;

    /** What the event is about. */
    enum Target {
        BUSINESS_OBJECT, RELATIONSHIP, ADMINISTRATION_OBJECT, TRANSACTION
    }

    private final int eventType;
    private final Target target;
    private final String ceStamp;
    private final int sequenceNumber;
    private final String timestamp;
    private final String details;
    private final String oid;
    private final String physicalId;
    private final String objectType;
    private final String busRelType;
    private final ObjectWithSelect selects;

    ObjectEvent(int eventType, Target target, String ceStamp, int sequenceNumber, String timestamp, String details, String oid,
            String physicalId, String objectType, String busRelType, ObjectWithSelect selects) {
        this.eventType = eventType;
        this.target = target;
        this.ceStamp = ceStamp;
        this.sequenceNumber = sequenceNumber;
        this.timestamp = timestamp;
        this.details = details;
        this.oid = oid;
        this.physicalId = physicalId;
        this.objectType = objectType;
        this.busRelType = busRelType;
        this.selects = selects;
    }

    /** Name of an event type code: "create", "delete", "modify", "commit" or "unknown". */
    public static String getEventType(int eventType) {
        switch (eventType) {
        case CREATE:
            return "create";
        case DELETE:
            return "delete";
        case MODIFY:
            return "modify";
        case COMMIT:
            return "commit";
        default:
            return "unknown";
        }
    }

    /** Code of an event type name, or 0 when it is not one. */
    static int getEventTypeCode(String name) {
        for (int code : new int[] { CREATE, DELETE, MODIFY, COMMIT }) {
            if (getEventType(code).equals(name)) {
                return code;
            }
        }
        return 0;
    }

    public int getEventType() {
        return this.eventType;
    }

    public int getBasicEventType() {
        return this.eventType;
    }

    public boolean isTransactionEvent() {
        return this.target == Target.TRANSACTION;
    }

    public boolean isBusinessObjectEvent() {
        return this.target == Target.BUSINESS_OBJECT;
    }

    public boolean isRelationshipEvent() {
        return this.target == Target.RELATIONSHIP;
    }

    public boolean isAdministrationObjectEvent() {
        return this.target == Target.ADMINISTRATION_OBJECT;
    }

    /** Id of the transaction (the same on all its events). */
    public String getCEStamp() {
        return this.ceStamp;
    }

    /** Position of the event in its transaction (1..N); for the commit, N. */
    public int getSequenceNumber() {
        return this.sequenceNumber;
    }

    /** Commit time of the transaction in the generic database date format. */
    public String getTimestamp() {
        return this.timestamp;
    }

    /**
     * Commit: commit time in microseconds since the epoch. Admin object: {@code <mql kind> "<name>"}.
     * Business object: {@code "<type>" "<name>" "<revision>"}. Connection: {@code "<type>"}.
     */
    public String getDetails() {
        return this.details;
    }

    /** Object id (none for the commit). */
    public String getOid() {
        return this.oid;
    }

    /** Physical id of the business object or connection (none otherwise). */
    public String getPhysicalId() throws MatrixException {
        return this.physicalId;
    }

    /** Type of the business object or connection, when the monitor logs it ("" otherwise). */
    public String getBusRelType() throws MatrixException {
        return this.busRelType;
    }

    /** Type of the object (the mql kind for admin objects), logged or not. */
    String getObjectType() {
        return this.objectType;
    }

    /** Select data of the business object or connection as it is now (empty when it no longer exists); null for other events. */
    public ObjectWithSelect getSelects() {
        return this.selects;
    }
}
