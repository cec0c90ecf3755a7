package com.ds.apollo.er.crawler.bus;

import com.ds.apollo.er.crawler.util.Strings;

import javax.annotation.Nonnull;

/**
 * Order to remove a data model class.
 */
public class DeleteDataModelClassOrder extends IndexingOrder {
	/**
	 * The external id of the data model class to remove.
	 */
	@Nonnull
	private final String classExternalId;

	/**
	 * @param classExternalId the external id of the data model class to remove.
	 * @param tenant the name of the tenant
	 * @param transactionId Optional transaction Identifier
	 */
	public DeleteDataModelClassOrder(String classExternalId, String tenant, String transactionId) {
		// The tenant must be non-null while the transaction id may be null; both feed equality and
		// hashing in the base class.
		super(tenant, transactionId);
		this.classExternalId = Strings.requireNotNullOrEmpty(classExternalId, "classExternalId");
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
		// The base check compares tenant and transaction id first, so two deletes of the same
		// class in different transactions are not equal.
		if (!super.equals(obj)) {
			return false;
		}
		if (!(obj instanceof DeleteDataModelClassOrder)) {
			return false;
		}
		final DeleteDataModelClassOrder other = (DeleteDataModelClassOrder) obj;
		if (!classExternalId.equals(other.classExternalId)) {
			return false;
		}
		return true;
	}

	@Override
	public String getIdentifier() {
		// The class external id is the identifier, so it is never null or empty after
		// construction.
		return classExternalId;
	}

	/**
	 * @return the external id of the data model class to remove. Should never be {@code null} or empty.
	 */
	public String getClassExternalId() {
		return classExternalId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Mixes the base hash of tenant and transaction id with the class id, keeping hashCode
		// consistent with equals.
		result = prime * result + classExternalId.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return "DeleteDataModelClassOrder [classExternalIId=" + classExternalId + ", tenant=" + tenant + ", transactionId="
			+ transactionId + "]";
	}


}
