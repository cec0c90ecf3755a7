/*
 * Logs a failed promise as a warning with the ids it covers, cutting the joined id list to 5000
 * characters plus "..." to keep the message bounded.
 */
package com.ds.apollo.er.crawler.db;

import org.slf4j.Logger;

public class RecordsPromiseHelper {

	private RecordsPromiseHelper() {
	}
	
	public static final void logPromiseProcessingExceptionAsWarning(Logger logger, IRecordsPromise promise, Throwable t) {
		if(logger.isWarnEnabled()) {
			String ids = promise.getPromisedRecordsIdsAsString();
			if(ids.length() > 5000) {
				ids = ids.substring(0, 5000);
				ids = ids + "...";
			}
			logger.warn("An issue was encountered while processing a chunk of objects: '{}' [ids='{}']", t.getMessage(), ids, t);
		}		
	}
	
}
