package com.ds.apollo.er.crawler.bus;

import com.ds.apollo.er.crawler.data.RecordKind;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.concurrent.NotThreadSafe;

/**
 * Visits each indexing order and stores it like it should be orders
 */
@NotThreadSafe
public class IndexingOrderClassifier implements IndexingOrderVisitor<Void, Void> {
	/**
	 * Map of delete data model class orders per transaction id
	 */
	private final Map<String, List<DeleteDataModelClassOrder>> deleteDMClassOrdersPerTransaction = new HashMap<>();
	/**
	 * Map of delete record orders per transaction id
	 */
	private final Map<String, List<DeleteRecordOrder>> deleteRecordOrdersPerTransaction = new HashMap<>();
	/**
	 * Map of put data model class orders per transaction id
	 */
	private final Map<String, List<PutDataModelClassOrder>> putDMClassOrdersPerTransaction = new HashMap<>();
	/**
	 * Map of put record orders per transaction id
	 */
	private final Map<String, List<PutRecordOrder>> putRecordOrdersPerTransaction = new HashMap<>();
	/**
	 * List of notification orders
	 */
	private final List<NotificationOrder> notificationOrders = new ArrayList<>();
	/**
	 * Number of transactions classified
	 */
	private int transactionCount = 0;

	/**
	 * Classify the indexing order
	 *
	 * @param order the order to classify
	 */
	public void classify(final IIndexingOrder order) {
		// The no-payload accept is used, so the visitor methods always receive a null payload.
		order.accept(this);
	}

	/**
	 * Classify the indexing orders
	 *
	 * @param orders the order list to classify
	 */
	public void classify(final Collection<IIndexingOrder> orders) {
		// Orders are classified in iteration order, which fixes the order inside each
		// per-transaction list.
		orders.forEach(order -> order.accept(this));
	}

	/**
	 * Returns the number of DataModel related orders for a given transaction
	 *
	 * @param transactionId the transaction id
	 * @return the number of delete or put DataModel orders for the given transaction or zero
	 */
	public int getDataModelClassOrdersCount(final String transactionId) {
		int result = 0;
		// An unknown transaction id, including null for orders without one, simply contributes
		// nothing.
		final List<PutDataModelClassOrder> putOrders = putDMClassOrdersPerTransaction.get(transactionId);
		if (putOrders != null) {
			result += putOrders.size();
		}
		final List<DeleteDataModelClassOrder> deleteOrders = deleteDMClassOrdersPerTransaction.get(transactionId);
		if (deleteOrders != null) {
			result += deleteOrders.size();
		}
		return result;
	}

	/**
	 * Returns a list of the notification orders
	 *
	 * @return the notification order
	 */
	public List<NotificationOrder> getNotificationOrders() {
		return Collections.unmodifiableList(notificationOrders);
	}

	/**
	 * Returns a list of delete datamodel class orders over all the transactions
	 *
	 * @return a list of delete datamodel class orders
	 */
	public List<DeleteDataModelClassOrder> getDeleteDataModelClassOrders() {
		// Returns a fresh list; order across transactions follows HashMap iteration and is not
		// stable.
		return deleteDMClassOrdersPerTransaction.values().stream().flatMap(List::stream).collect(Collectors.toList());
	}

	/**
	 * Returns a list of delete data model class orders for a given transaction
	 *
	 * @param transactionId the transaction Id
	 * @return the list of delete data model class orders for the transaction or immutable empty list
	 */
	public List<DeleteDataModelClassOrder> getDeleteDataModelClassOrders(final String transactionId) {
		final List<DeleteDataModelClassOrder> result = deleteDMClassOrdersPerTransaction.get(transactionId);
		if (result != null) {
			// A read-only view of the live list, so orders classified later still appear in it.
			return Collections.unmodifiableList(result);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Returns a map of delete data model class orders mapped to their respective transaction ids
	 *
	 * @return a map of data model class delete orders
	 */
	public Map<String, List<DeleteDataModelClassOrder>> getDeleteDataModelClassOrdersPerTransaction() {
		// Read-only at the map level only; the contained lists are the mutable internal ones.
		return Collections.unmodifiableMap(deleteDMClassOrdersPerTransaction);
	}

	/**
	 * Returns a list of deleted RecordOrders over all transactions
	 *
	 * @return a list of delete record order
	 */
	public List<DeleteRecordOrder> getDeleteRecordOrders() {
		return deleteRecordOrdersPerTransaction.values().stream().flatMap(List::stream).collect(Collectors.toList());
	}

	/**
	 * Returns a list of delete records orders for a given transaction
	 *
	 * @param transactionId the transaction id
	 * @return the list of delete record order
	 */
	public List<DeleteRecordOrder> getDeleteRecordOrders(final String transactionId) {
		final List<DeleteRecordOrder> result = deleteRecordOrdersPerTransaction.get(transactionId);
		if (result != null) {
			return Collections.unmodifiableList(result);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Returns a list of delete records orders for a given transaction and for a given kind of records
	 *
	 * @param transactionId the transaction id
	 * @param kind          of records
	 * @return the list of delete record order
	 */
	public List<DeleteRecordOrder> getDeleteRecordOrders(final String transactionId, final RecordKind kind) {
		// Grouping rebuilds the map on every call, so repeated lookups by kind cost a full pass
		// each time.
		final Map<RecordKind, List<DeleteRecordOrder>> perRecordKind =
			this.getDeleteRecordOrders(transactionId).stream().collect(Collectors.groupingBy(DeleteRecordOrder::getRecordKind));
		final List<DeleteRecordOrder> result = perRecordKind.get(kind);
		if (result != null) {
			// Unlike the per-transaction getter, this list is a fresh copy and is not wrapped as
			// read-only.
			return result;
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Returns a map of delete records orders mapped to their respective transaction ids
	 *
	 * @return a map of delete records orders per transaction id
	 */
	public Map<String, List<DeleteRecordOrder>> getDeleteRecordOrdersPerTransaction() {
		return Collections.unmodifiableMap(deleteRecordOrdersPerTransaction);
	}

	/**
	 * Returns a list of the put data model class orders over all transactions
	 *
	 * @return a list of the put data model class orders
	 */
	public List<PutDataModelClassOrder> getPutDataModelClassOrders() {
		return putDMClassOrdersPerTransaction.values().stream().flatMap(List::stream).collect(Collectors.toList());
	}

	/**
	 * Returns a list of the put data model class orders for a given transaction
	 *
	 * @param transactionId the transaction identifier
	 * @return a list of the put data model class orders
	 */
	public List<PutDataModelClassOrder> getPutDataModelClassOrders(final String transactionId) {
		final List<PutDataModelClassOrder> result = putDMClassOrdersPerTransaction.get(transactionId);
		if (result != null) {
			return Collections.unmodifiableList(result);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Returns a map of data model orders mapped to their respective transaction
	 *
	 * @return a map of data model orders per transaction
	 */
	public Map<String, List<PutDataModelClassOrder>> getPutDataModelClassOrdersPerTransaction() {
		return Collections.unmodifiableMap(putDMClassOrdersPerTransaction);
	}

	/**
	 * Returns a list of the put RecordOrders over all transactions
	 *
	 * @return a list of the put RecordOrders over all transactions
	 */
	public List<PutRecordOrder> getPutRecordOrders() {
		return putRecordOrdersPerTransaction.values().stream().flatMap(List::stream).collect(Collectors.toList());
	}

	/**
	 * Returns a list of the put RecordOrders over all transactions for a given kind of record
	 *
	 * @param kind the kind of record
	 * @return a list of the put RecordOrders for a given kind of record
	 */
	public List<PutRecordOrder> getPutRecordOrders(final RecordKind kind) {
		// Groups across all transactions; a null kind on a record would make groupingBy throw.
		final Map<RecordKind, List<PutRecordOrder>> perRecordKind =
			this.getPutRecordOrders().stream().collect(Collectors.groupingBy(order -> order.getRecord().getKind()));
		final List<PutRecordOrder> result = perRecordKind.get(kind);
		if (result != null) {
			return result;
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Returns a list of the put RecordOrders for a given transaction
	 *
	 * @param transactionId the transaction id
	 * @return a list of the put RecordOrders for a given transaction
	 */
	public List<PutRecordOrder> getPutRecordOrders(final String transactionId) {
		final List<PutRecordOrder> result = putRecordOrdersPerTransaction.get(transactionId);
		if (result != null) {
			return Collections.unmodifiableList(result);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Returns a list of the put RecordOrders for a given transaction and a given kind of record
	 *
	 * @param transactionId the transaction id
	 * @param kind          the kind of record
	 * @return a list of the put RecordOrders for a given transaction and a kind of record
	 */
	public List<PutRecordOrder> getPutRecordOrders(final String transactionId, final RecordKind kind) {
		final Map<RecordKind, List<PutRecordOrder>> perRecordKind =
			getPutRecordOrders(transactionId).stream().collect(Collectors.groupingBy(order -> order.getRecord().getKind()));
		final List<PutRecordOrder> result = perRecordKind.get(kind);
		if (result != null) {
			return result;
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Returns the map of the put RecordOrders mapped to their transaction
	 *
	 * @return the map of the put RecordOrders mapped to their transaction
	 */
	public Map<String, List<PutRecordOrder>> getPutRecordOrdersPerTransaction() {
		return Collections.unmodifiableMap(putRecordOrdersPerTransaction);
	}

	/**
	 * Returns the number of record related orders (delete/put) for a given transaction
	 *
	 * @param transactionId the transaction id
	 * @return the number of delete/put record order of a given transaction
	 */
	public int getRecordOrdersCount(final String transactionId) {
		int result = 0;
		final List<PutRecordOrder> putRecords = putRecordOrdersPerTransaction.get(transactionId);
		if (putRecords != null) {
			result += putRecords.size();
		}
		final List<DeleteRecordOrder> deleteRecords = deleteRecordOrdersPerTransaction.get(transactionId);
		if (deleteRecords != null) {
			result += deleteRecords.size();
		}
		return result;
	}

	/**
	 * Returns the number of transactions classified
	 *
	 * @return the number of transactions classified
	 */
	public int getTransactionsCount() {
		return transactionCount;
	}

	/**
	 * Orders are bucketed by transaction id; HashMap allows null, so orders without a transaction
	 * share one bucket.
	 */
	@Override
	public Void visit(DeleteDataModelClassOrder deleteOrder, Void payload) {
		List<DeleteDataModelClassOrder> deleteDMOrders = deleteDMClassOrdersPerTransaction.get(deleteOrder.getTransactionId());
		if (deleteDMOrders == null) {
			deleteDMOrders = new ArrayList<>();
			deleteDMClassOrdersPerTransaction.put(deleteOrder.getTransactionId(), deleteDMOrders);
		}
		// Duplicates are kept; an equal order classified twice appears twice and is counted twice.
		deleteDMOrders.add(deleteOrder);
		return null;
	}

	@Override
	public Void visit(DeleteRecordOrder deleteRecord, Void payload) {
		List<DeleteRecordOrder> deleteRecords = deleteRecordOrdersPerTransaction.get(deleteRecord.getTransactionId());
		if (deleteRecords == null) {
			deleteRecords = new ArrayList<>();
			deleteRecordOrdersPerTransaction.put(deleteRecord.getTransactionId(), deleteRecords);
		}
		deleteRecords.add(deleteRecord);
		return null;
	}

	@Override
	public Void visit(PutDataModelClassOrder order, Void payload) {
		List<PutDataModelClassOrder> putOrders = putDMClassOrdersPerTransaction.get(order.getTransactionId());
		if (putOrders == null) {
			putOrders = new ArrayList<>();
			putDMClassOrdersPerTransaction.put(order.getTransactionId(), putOrders);
		}
		putOrders.add(order);
		return null;
	}

	@Override
	public Void visit(PutRecordOrder order, Void payload) {
		List<PutRecordOrder> putRecords = putRecordOrdersPerTransaction.get(order.getTransactionId());
		if (putRecords == null) {
			putRecords = new ArrayList<>();
			putRecordOrdersPerTransaction.put(order.getTransactionId(), putRecords);
		}
		putRecords.add(order);
		return null;
	}

	@Override
	public Void visit(TransactionOrder transactionOrder, Void payload) {
		// Counted once per transaction order, even if it is empty, and nested transactions each
		// add one.
		this.transactionCount++;
		for (final IIndexingOrder order : transactionOrder.getOrders()) {
			// Children are dispatched back into this visitor, so nested orders land in the same
			// maps under their own transaction ids, not the enclosing one's.
			order.accept(this);
		}
		return null;
	}

	@Override
	public Void visit(NotificationOrder notificationOrder, Void payload) {
		// Notifications are not grouped by transaction and keep arrival order.
		this.notificationOrders.add(notificationOrder);
		return null;
	}

}
