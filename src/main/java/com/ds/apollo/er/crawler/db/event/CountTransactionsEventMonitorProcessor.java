package com.ds.apollo.er.crawler.db.event;

import javax.annotation.concurrent.NotThreadSafe;

import matrix.db.Context;
import matrix.db.ObjectEvent;

/**
 * Counts transaction events of one type across all processed chunks. Every event returns true, so
 * processing is never stopped early.
 */
@NotThreadSafe
class CountTransactionsEventMonitorProcessor extends AbstractEventMonitorProcessor {

	/**
	 * Plain int with no synchronisation; read it only after processing is finished.
	 */
	private int nbTransactions;

	public CountTransactionsEventMonitorProcessor(final String tenant, final String eventMonitorName) {
		super(tenant, eventMonitorName, false);
	}

	public int getNbTransactions() {
		return nbTransactions;
	}

	@Override
	protected void onDone(final Context ctx) {
		// Nothing to do
	}

	@Override
	protected boolean onObjectEvent(final ObjectEvent objectEvent) {
		if (!objectEvent.isTransactionEvent()) {
			// Nothing more to do here, this processor counts transactions only
			return true;
		}

		switch (objectEvent.getEventType()) {
		case 10:
			nbTransactions++;
			break;
		default:
			// Other transaction event types are not counted
			break;
		}
		return true;
	}
}
