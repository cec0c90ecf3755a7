package com.ds.apollo.er.crawler.bus;

import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Order to delete a record.
 */
public class DeleteRecordOrder extends IndexingOrder {
	/**
	 * Record kind
	 */
	@Nonnull
	protected final RecordKind recordKind;

	/**
	 * The external id of the record to delete.
	 */
	@Nonnull
	private final String recordExternalId;

	/**
	 * The remote id of the record to delete.
	 */
	@Nonnull
	private final String recordObjectId;

	/**
	 * @param recordExternalId the external id of the record to delete
	 * @param recordKind       record kind
	 * @param tenant           the name of the tenant
	 * @param recordObjectId   the remote record id of the record to delete
	 * @param transactionId    Optional transaction Identifier
	 */
	public DeleteRecordOrder(String recordExternalId, RecordKind recordKind, String tenant, String recordObjectId,
		String transactionId) {
		// Tenant is checked before the record fields, so a null tenant fails first even when other
		// arguments are also invalid.
		super(tenant, transactionId);
		this.recordExternalId = Strings.requireNotNullOrEmpty(recordExternalId, "recordExternalId");
		// The message names "recordType" although the parameter is the record kind.
		this.recordKind = Objects.requireNonNull(recordKind, "recordType");
		this.recordObjectId = Strings.requireNotNullOrEmpty(recordObjectId, "recordObjectId");
	}

	@Override
	public <P, R> R accept(IndexingOrderVisitor<P, R> visitor, P payload) {
		return visitor.visit(this, payload);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Tenant and transaction id are compared by the base class; this then adds external id,
		// kind and object id.
		if (!super.equals(obj)) {
			return false;
		}
		if (!(obj instanceof DeleteRecordOrder)) {
			return false;
		}
		final DeleteRecordOrder other = (DeleteRecordOrder) obj;
		if (!recordExternalId.equals(other.recordExternalId)) {
			return false;
		}
		// Kinds are compared by reference, which holds for enum constants.
		if (recordKind != other.recordKind) {
			return false;
		}
		if (!recordObjectId.equals(other.recordObjectId)) {
			return false;
		}
		return true;
	}

	@Override
	public String getIdentifier() {
		// Only the external id identifies the order; the object id and kind are not part of the
		// identifier.
		return recordExternalId;
	}

	/**
	 * @return the external id of the record to delete. Should never be {@code null} or empty.
	 */
	public String getRecordExternalId() {
		return recordExternalId;
	}

	/**
	 * @return the kind of the record to delete. Should never be {@code null}.
	 */
	public RecordKind getRecordKind() {
		return recordKind;
	}

	/**
	 * @return the remote record id of the record to delete. Should never be {@code null} or empty.
	 */
	public String getRecordObjectId() {
		return recordObjectId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Each field that equals compares is folded in with the same prime, so equal orders hash
		// equally.
		result = prime * result + recordExternalId.hashCode();
		result = prime * result + recordKind.hashCode();
		result = prime * result + recordObjectId.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "DeleteRecordOrder [recordKind=" + recordKind + ", recordExternalId=" + recordExternalId + ", tenant="
			+ tenant + "', recordObjectId='" + recordObjectId + ", transactionId=" + transactionId + "]";
	}

}
