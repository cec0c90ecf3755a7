/*
 * Holds the tenant and optional transaction id shared by every indexing order, giving each order
 * value equality over both. Subclass equals and hashCode methods call these first, then fold in
 * their own fields.
 */
package com.ds.apollo.er.crawler.bus;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class for indexing orders
 */
abstract class IndexingOrder implements IIndexingOrder {

	/**
	 * The name of the tenant.
	 */
	@Nonnull
	protected final String tenant;

	/**
	 * Optional transaction Identifier
	 */
	@Nullable
	protected final String transactionId;

	/**
	 * @param tenant the name of the tenant
	 */
	public IndexingOrder(String tenant) {
		// A null transaction id leaves the order outside any transaction; the classifier then
		// files it under the null key.
		this(tenant, null);
	}

	/**
	 * @param tenant        Name of the tenant
	 * @param transactionId Transaction Identifier
	 */
	public IndexingOrder(String tenant, String transactionId) {
		// Only a null tenant is rejected, with a NullPointerException named "tenant"; an empty
		// tenant is accepted.
		this.tenant = Objects.requireNonNull(tenant, "tenant");
		this.transactionId = transactionId;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTenant() {
		return tenant;
	}

	@Override
	public String getTransactionId() {
		return transactionId;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Uses instanceof, so a subclass passes here on tenant and transaction id alone and must
		// check its own type afterwards.
		if (!(obj instanceof IndexingOrder)) {
			return false;
		}
		final IndexingOrder other = (IndexingOrder) obj;
		if (!tenant.equals(other.tenant)) {
			return false;
		}
		if (transactionId == null) {
			if (other.transactionId != null) {
				return false;
			}
		} else if (!transactionId.equals(other.transactionId)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + tenant.hashCode();
		// A null id adds 0, which keeps hashCode consistent with equals treating two null ids as
		// equal.
		result = prime * result + ((transactionId == null) ? 0 : transactionId.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "IndexingOrder [tenant=" + tenant + ", transactionId=" + transactionId + "]";
	}




}
