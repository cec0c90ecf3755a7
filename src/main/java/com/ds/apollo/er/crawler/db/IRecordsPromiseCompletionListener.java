package com.ds.apollo.er.crawler.db;

/**
 * Told when a records promise is done (success or failure).
 */
@FunctionalInterface
public interface IRecordsPromiseCompletionListener {

    /**
     * The argument is the promise that is now done.
     */
    void onPromiseDone(IRecordsPromise promise);
}
