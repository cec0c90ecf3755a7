package com.ds.apollo.er.crawler.data;

/**
 * Identifiers of administration records.
 */
public final class AdminRecordHelper {

    private AdminRecordHelper() {
    }

    /**
     * The identifier an administration record is read back with ({@code list <mql word> '<identifier>'}) and that
     * its events name it by: its name.
     *
     * @throws IllegalArgumentException if the record is not an administration record
     */
    public static String getQueryableIdentifier(Record adminRecord) {
        // Policy states, their user accesses, properties and units count as admin. Files and the
        // tenant kinds do not.
        if (!adminRecord.getKind().isAdmin()) {
            throw new IllegalArgumentException("Not an admin record [kind='" + adminRecord.getKind() + "']");
        }
        // This is null when the record has no "name" value.
        return adminRecord.getAttributeValue("name");
    }
}
