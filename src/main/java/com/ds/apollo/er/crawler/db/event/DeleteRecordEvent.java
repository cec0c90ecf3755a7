/*
 * Immutable event for deleting one record, holding its external id, kind, type and object id plus
 * a sequence number. Callers handle it through the visitor passed to accept. Two events are equal
 * when the four record fields match, whatever their sequence numbers.
 */
package com.ds.apollo.er.crawler.db.event;

import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.Objects;

import javax.annotation.Nonnull;

public class DeleteRecordEvent implements ITransactionEvent {

	@Nonnull
	protected final String recordExternalId;
	@Nonnull
	protected final RecordKind recordKind;
	@Nonnull
	protected final String recordType;
	@Nonnull
	protected final String recordObjectId;

	private final int seqNumber;

	/**
	 * Used when no sequence number is given; it defaults to 1.
	 */
	protected DeleteRecordEvent(@Nonnull final String recordExternalId, @Nonnull final RecordKind recordKind, @Nonnull final String recordType,
			@Nonnull final String recordObjectId) {
		this(recordExternalId, recordKind, recordType, recordObjectId, 1);
	}

	protected DeleteRecordEvent(@Nonnull final String recordExternalId, @Nonnull final RecordKind recordKind, @Nonnull final String recordType,
			@Nonnull final String recordObjectId, final int seqNumber) {
		// Each string field is checked with Strings.requireNotNullOrEmpty and the kind must not be
		// null, so a bad event is rejected when it is built.
		this.recordExternalId = Strings.requireNotNullOrEmpty(recordExternalId, "recordExternalId");
		this.recordKind = Objects.requireNonNull(recordKind, "recordKind");
		this.recordType = Strings.requireNotNullOrEmpty(recordType, "recordType");
		this.recordObjectId = Strings.requireNotNullOrEmpty(recordObjectId, "recordObjectId");
		this.seqNumber = seqNumber;
	}

	@Override
	public <P, R> R accept(final ITransactionEventVisitor<P, R> visitor, final P data) {
		// Double dispatch: the visitor's overload for this class is chosen, and the visitor's
		// result is returned unchanged.
		return visitor.visit(this, data);
	}

	@Override
	public int getSequenceNumber() {
		return seqNumber;
	}

	public String getRecordExternalId() {
		return recordExternalId;
	}

	public RecordKind getRecordKind() {
		return recordKind;
	}

	public String getRecordType() {
		return recordType;
	}

	public String getRecordObjectId() {
		return recordObjectId;
	}

	@Override
	public boolean hasDataModelImpact() {
		// The kind alone decides this, so every delete of a given kind answers the same.
		return recordKind.hasDataModelClassPackage();
	}

	@Override
	public int hashCode() {
		// seqNumber is left out, matching equals, so events that differ only in sequence fall into
		// one hash set entry.
		return Objects.hash(recordExternalId, recordKind, recordObjectId, recordType);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		} else if ((obj == null) || (getClass() != obj.getClass())) {
			return false;
		}
		DeleteRecordEvent other = (DeleteRecordEvent) obj;
		return Objects.equals(recordExternalId, other.recordExternalId) &&
				(recordKind == other.recordKind) &&
				Objects.equals(recordObjectId, other.recordObjectId) &&
				Objects.equals(recordType, other.recordType);
	}

	@Override
	public String toString() {
		return "DeleteRecordEvent [recordExternalId='" + recordExternalId + "', recordKind='" + recordKind + "', recordType='" + recordType
				+ "', recordObjectId='" + recordObjectId + "', seqNumber='" + seqNumber + "']";
	}

}
