/*
 * Marks transactions as sent once an indexing order has fully reached the end point. The Kafka
 * chunk callback builds one of these only when a TransactionStatusManager was given, and applies
 * it through the order's accept only after the last chunk of that order is acknowledged. Only
 * transaction orders register anything; every other order kind is visited as a no-op.
 */
package com.ds.apollo.er.crawler.endpoint;

import com.ds.apollo.er.crawler.bus.DeleteDataModelClassOrder;
import com.ds.apollo.er.crawler.bus.DeleteRecordOrder;
import com.ds.apollo.er.crawler.bus.IndexingOrderVisitor;
import com.ds.apollo.er.crawler.bus.NotificationOrder;
import com.ds.apollo.er.crawler.bus.PutDataModelClassOrder;
import com.ds.apollo.er.crawler.bus.PutRecordOrder;
import com.ds.apollo.er.crawler.bus.TransactionOrder;
import com.ds.apollo.er.crawler.db.event.TransactionStatusManager;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;

/**
 * Implementation of a {@link IndexingOrderVisitor} that register a transaction,
 * if applicable, as sent to the end point.
 *
 */
@ThreadSafe
class SentTransactionRegistrant implements IndexingOrderVisitor<Void, Void> {

	@Nonnull
	private final Logger logger;
	@Nonnull
	private final TransactionStatusManager transactionStatusManager;

	/**
	 * @param logger
	 *            the Crawl end point logger
	 * @param transactionStatusManager
	 *            the status manager used to track sent transactions for orders
	 *            managed by this registrant
	 */
	public SentTransactionRegistrant(final Logger logger,
			final TransactionStatusManager transactionStatusManager) {
		// Both collaborators are required; a null throws NullPointerException naming the argument,
		// so callers must skip construction when no manager exists.
		this.logger = Objects.requireNonNull(logger, "logger");
		this.transactionStatusManager = Objects.requireNonNull(transactionStatusManager, "transactionStatusManager");
	}

	@Override
	public Void visit(final TransactionOrder order, final Void param) {
		if (logger.isTraceEnabled()) {
			logger.trace("Register sent transaction order: '{}'", order.getIdentifier());
		}
		// Each physical transaction id is registered under the order's tenant, so an order with
		// three ids makes three registerSentTransaction calls; an empty collection registers
		// nothing.
		order.getPhysicalTransactionsIds()
				.forEach(physicalTransactionId -> transactionStatusManager.registerSentTransaction(order.getTenant(),
						physicalTransactionId));
		return null;
	}

	/**
	 * Record, data model class and notification orders carry no transaction, so these visits
	 * return null without side effects.
	 */
	@Override
	public Void visit(final DeleteRecordOrder order, final Void param) {
		return null;
	}

	@Override
	public Void visit(final PutRecordOrder order, final Void param) {
		return null;
	}

	@Override
	public Void visit(final PutDataModelClassOrder order, final Void param) {
		return null;
	}

	@Override
	public Void visit(final DeleteDataModelClassOrder order, final Void param) {
		return null;
	}

	@Override
	public Void visit(final NotificationOrder order, final Void param) {
		return null;
	}
}
