/*
 * Holds seven counters for one transaction, fixed once by the constructor: the number of events,
 * and the put, delete and loading-failure counts of the record and data-model class orders made
 * from them. Nothing checks the values, so negative or mutually inconsistent counts are kept as
 * given.
 */
package com.ds.apollo.er.crawler.bus;

import javax.annotation.concurrent.Immutable;

/**
 * Counters of the events of one transaction and of the orders made from them.
 */
@Immutable
public class TransactionOrderStats {

    private final int nbEvents;
    private final int nbPutRecord;
    /**
     * Kept apart from nbPutRecord; the shown code does not relate the two counts.
     */
    private final int nbPutRecordLoadingFailure;
    private final int nbDeleteRecord;
    private final int nbPutDataModelClass;
    private final int nbPutDataModelClassLoadingFailure;
    private final int nbDeleteDataModelClass;

    /**
     * All seven parameters are int, so arguments passed in the wrong order still compile; callers
     * must follow the field order from events to deleted data-model classes.
     */
    public TransactionOrderStats(final int nbEvents, final int nbPutRecord, final int nbPutRecordLoadingFailure,
            final int nbDeleteRecord, final int nbPutDataModelClass, final int nbPutDataModelClassLoadingFailure,
            final int nbDeleteDataModelClass) {
        this.nbEvents = nbEvents;
        this.nbPutRecord = nbPutRecord;
        this.nbPutRecordLoadingFailure = nbPutRecordLoadingFailure;
        this.nbDeleteRecord = nbDeleteRecord;
        this.nbPutDataModelClass = nbPutDataModelClass;
        this.nbPutDataModelClassLoadingFailure = nbPutDataModelClassLoadingFailure;
        this.nbDeleteDataModelClass = nbDeleteDataModelClass;
    }

    public int getNbEvents() {
        return nbEvents;
    }

    public int getNbPutRecord() {
        return nbPutRecord;
    }

    public int getNbPutRecordLoadingFailure() {
        return nbPutRecordLoadingFailure;
    }

    public int getNbDeleteRecord() {
        return nbDeleteRecord;
    }

    public int getNbPutDataModelClass() {
        return nbPutDataModelClass;
    }

    public int getNbPutDataModelClassLoadingFailure() {
        return nbPutDataModelClassLoadingFailure;
    }

    public int getNbDeleteDataModelClass() {
        return nbDeleteDataModelClass;
    }
}
