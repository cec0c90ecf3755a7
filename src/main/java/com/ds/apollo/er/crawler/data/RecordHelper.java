package com.ds.apollo.er.crawler.data;

import com.ds.apollo.er.crawler.util.Strings;

import javax.annotation.Nullable;

/**
 * External (index) identifiers of records:
 * <ul>
 * <li>business objects and connections: their physical id;</li>
 * <li>paths: {@code <owner id>/Path/<path id>} (see {@link #createPathExternalId(String, String)}), or the path id
 * when the owner is not known;</li>
 * <li>generated records: {@code <owner external id>/<data model class name>/<id>};</li>
 * <li>administration objects: their id.</li>
 * </ul>
 */
public final class RecordHelper {

    private static final char SEPARATOR = '/';

    private RecordHelper() {
    }

    /**
     * The external id of a record, null when the record lacks the attribute it is made from.
     */
    @Nullable
    public static String createExternalId(Record record) {
        final String ownerExternalId = record.getAttributeValue("_owner_externalid");
        // The owner attribute is checked before the kind. A record carrying it gets the composite
        // id whatever its kind, e.g. owner "X", class "C", id "S1" gives "X/C/S1".
        if (ownerExternalId != null) {
            return ownerExternalId + SEPARATOR + record.getKind().getERDataModelClassName() + SEPARATOR
                    + record.getId();
        }
        switch (record.getKind()) {
        case BUSINESS_OBJECT:
        case CONNECTION:
            return record.getAttributeValue("physicalid");
        case PATH:
            final String ownerId = record.getAttributeValue("owner.id");
            // When the owner is known, a null or empty path id makes createPathExternalId throw.
            return ownerId == null ? record.getId() : createPathExternalId(ownerId, record.getId());
        default:
            // Unlike getId, this has no fallback to the name, so it is null when there is no "id"
            // value.
            return record.getAttributeValue("id");
        }
    }

    /**
     * The external id of the path {@code pathId} owned by the record {@code ownerRecordId} (the owner's id).
     */
    public static String createPathExternalId(String ownerRecordId, String pathId) {
        // Both parts must be non-empty, so the id never holds an empty segment such as "/C/S1".
        return Strings.requireNotNullOrEmpty(ownerRecordId, "ownerRecordId") + SEPARATOR
                + RecordKind.PATH.getERDataModelClassName() + SEPARATOR + Strings.requireNotNullOrEmpty(pathId, "pathId");
    }
}
