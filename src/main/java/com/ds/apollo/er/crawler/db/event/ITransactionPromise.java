/*
 * Package-private contract exposing a transaction's tenant, identifier, originator, instant,
 * events keyed by string, and its list of records promises.
 */
package com.ds.apollo.er.crawler.db.event;

import com.ds.apollo.er.crawler.db.IRecordsPromise;

import java.time.Instant;
import java.util.List;
import java.util.Map;

interface ITransactionPromise
	{

	Map<String, ITransactionEvent> getEvents();

	List<IRecordsPromise> getRecordsPromises();

	String getTenant();
	
	String getTransactionId();
	
	String getOriginatorId();
	
	Instant getTransactionInstant();

	}
