package com.ds.apollo.er.crawler.db.event;

import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Represents (when loaded in a {@link Transaction}) a record (or connection record) which has been created or updated
 * in a records source.
 */
public class PutRecordEvent implements ITransactionEvent {

    @Nonnull
    private final String recordId;
    @Nonnull
    private final RecordKind recordKind;
    @Nonnull
    private final String recordType;
    @Nonnull
    private final String recordExternalId;
    private final int seqNumber;
    private final boolean hasInvalidOwnershipVectors;

    /**
     * Default constructor with a sequence number of 1 and hasInvalidOwnershipVectors set to true.
     * 
     * @param recordId NON null recordId
     * @param recordKind NON null {@link RecordKind}
     * @param recordType NON null record type
     * @param recordExternalId NON null recordExternalId
     */
    public PutRecordEvent(@Nonnull String recordId, @Nonnull RecordKind recordKind, @Nonnull String recordType, @Nonnull String recordExternalId) {
        this(recordId, recordKind, recordType, recordExternalId, 1, true);
    }

    /**
     * Constructor for a sequenced operation with hasInvalidOwnershipVectors set to true.
     * 
     * @param recordId NON null recordId
     * @param recordKind NON null {@link RecordKind}
     * @param recordType NON null record type
     * @param recordExternalId NON null recordExternalId
     * @param seqNumber the sequence number
     */
    public PutRecordEvent(@Nonnull String recordId, @Nonnull RecordKind recordKind, @Nonnull String recordType, @Nonnull String recordExternalId, int seqNumber) {
        this(recordId, recordKind, recordType, recordExternalId, seqNumber, true);
    }

    /**
     * Constructor for a sequenced operation.
     * 
     * @param recordId NON null recordId
     * @param recordKind NON null {@link RecordKind}
     * @param recordType NON null record type
     * @param recordExternalId NON null recordExternalId
     * @param seqNumber the sequence number
     * @param hasInvalidOwnershipVectors whether the ownership vectors are invalid
     */
    public PutRecordEvent(@Nonnull String recordId, @Nonnull RecordKind recordKind, @Nonnull String recordType, @Nonnull String recordExternalId, int seqNumber, boolean hasInvalidOwnershipVectors) {
        // Rejects null and empty strings for the three identifiers, while recordKind only has to
        // be non null; a half-built event never exists.
        this.recordId = Strings.requireNotNullOrEmpty(recordId, "recordId");
        this.recordKind = Objects.requireNonNull(recordKind, "recordKind");
        this.recordType = Strings.requireNotNullOrEmpty(recordType, "recordType");
        this.recordExternalId = Strings.requireNotNullOrEmpty(recordExternalId, "recordExternalId");
        // The sequence number is not validated, so zero or a negative value is kept as given.
        this.seqNumber = seqNumber;
        this.hasInvalidOwnershipVectors = hasInvalidOwnershipVectors;
    }

    @Override
    public int getSequenceNumber() {
        return seqNumber;
    }

    public String getRecordId() {
        return recordId;
    }

    public RecordKind getRecordKind() {
        return recordKind;
    }

    public String getRecordType() {
        return recordType;
    }

    /**
     * Whether this event touches the data model depends only on its kind, which is what
     * Transaction.split uses to put these events first.
     */
    @Override
    public boolean hasDataModelImpact() {
        return this.recordKind.hasDataModelClassPackage();
    }

    public String getRecordExternalId() {
        return recordExternalId;
    }

    public boolean hasInvalidOwnershipVectors() {
        return hasInvalidOwnershipVectors;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public <P, R> R accept(ITransactionEventVisitor<P, R> visitor, P parameter) {
        return visitor.visit(this, parameter);
    }

    /**
     * Hash and equality ignore seqNumber and hasInvalidOwnershipVectors, so two puts of the same
     * record with different sequence numbers compare equal.
     */
    @Override
    public int hashCode() {
        return Objects.hash(recordExternalId, recordId, recordKind, recordType);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        PutRecordEvent other = (PutRecordEvent) obj;
        // recordKind is compared by identity, which matches equals only because RecordKind is
        // compared here as an enum-like constant.
        return Objects.equals(recordExternalId, other.recordExternalId) && Objects.equals(recordId, other.recordId) && (recordKind == other.recordKind) && Objects.equals(recordType, other.recordType);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("PutRecordEvent [recordId='");
        builder.append(recordId);
        builder.append("', recordKind='");
        builder.append(recordKind);
        builder.append("', recordType='");
        builder.append(recordType);
        builder.append("', recordExternalId='");
        builder.append(recordExternalId);
        builder.append("', seqNumber='");
        builder.append(seqNumber);
        builder.append("', hasInvalidOwnershipVectors='");
        builder.append(hasInvalidOwnershipVectors);
        builder.append("']");
        return builder.toString();
    }
}
