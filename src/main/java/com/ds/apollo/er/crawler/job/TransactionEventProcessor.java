/*
 * Turns transaction events into indexing orders. A delete event becomes a delete-record order,
 * plus a delete-class order when the record's kind has a data model class package. A put event
 * looks up its record in a map keyed by external id and becomes a put-record order, plus a
 * put-class order for kinds with a package. Counters for events, orders and failures grow across
 * every visit to one instance and are read through the getters. They are plain ints, so one
 * instance is not meant for concurrent visits.
 */
package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.config.ClassDefinitionFactory;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.db.event.DeleteRecordEvent;
import com.ds.apollo.er.crawler.db.event.ITransactionEventVisitor;
import com.ds.apollo.er.crawler.db.event.PutRecordEvent;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModelHelper;
import com.ds.apollo.er.crawler.util.Strings;
import com.exalead.apollo.datamodel.api.ClassDefinition;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A visitor to convert a transaction event into one or several indexing
 * orders added to an {@link IndexingOrderList}.
 *
 * @see #visit(PutRecordEvent, IndexingOrderList)
 * @see #visit(DeleteRecordEvent, IndexingOrderList)
 */
@NotThreadSafe
class TransactionEventProcessor implements ITransactionEventVisitor<IndexingOrderList, Void> {
    private static final Logger LOGGER = LoggerFactory.getLogger(TransactionEventProcessor.class);

    /**
     * Records keyed by external id; a put event whose external id is absent here counts as a
     * loading failure.
     */
    @Nonnull
    private final Map<String, Record> recordPerId;
    @Nonnull
    private final String tenant;

    /**
     * Counts every visited event, put or delete, including events that produced no order.
     */
    private int nbEvents = 0;
    private int nbPutRecordLoadingFailure = 0;
    private int nbPutRecord = 0;
    private int nbDeleteRecord = 0;
    private int nbPutDataModelClass = 0;
    private int nbPutDataModelClassLoadingFailure = 0;
    private int nbDeleteDataModelClass = 0;

    public TransactionEventProcessor(@Nonnull final Map<String, Record> recordPerId,
            @Nonnull final String tenant) {
        this.recordPerId = Objects.requireNonNull(recordPerId, "recordPerId");
        this.tenant = Strings.requireNotNullOrEmpty(tenant, "tenant");
    }

    public int getNbDeleteRecord() {
        return this.nbDeleteRecord;
    }

    public int getNbEvents() {
        return this.nbEvents;
    }

    public int getNbPutRecord() {
        return this.nbPutRecord;
    }

    public int getNbPutRecordLoadingFailure() {
        return this.nbPutRecordLoadingFailure;
    }

    public int getNbPutDataModelClassLoadingFailure() {
        return this.nbPutDataModelClassLoadingFailure;
    }

    public int getNbPutDataModelClass() {
        return this.nbPutDataModelClass;
    }

    public int getNbDeleteDataModelClass() {
        return this.nbDeleteDataModelClass;
    }

    @Override
    public Void visit(@Nonnull final DeleteRecordEvent event,
            @Nonnull final IndexingOrderList indexingOrderList) {
        this.nbEvents++;
        this.nbDeleteRecord++;
        // The delete order uses only the ids and kind carried by the event, so no record lookup is
        // needed and a delete cannot fail here.
        indexingOrderList.addDeleteRecordOrder(event.getRecordExternalId(), event.getRecordKind(),
                event.getRecordObjectId());
        final Optional<String> dataModelClassPackage = event.getRecordKind().getDataModelClassPackage();
        if (dataModelClassPackage.isPresent()) {
            this.nbDeleteDataModelClass++;
            // For deletes, the class name is built from the package and the event's record type.
            indexingOrderList.addDeleteDataModelClassOrder(
                    ERCrawlerDataModelHelper.getFullyQualifiedClassName(dataModelClassPackage.get(), event.getRecordType()));
        }
        return null;
    }

    @Override
    public Void visit(@Nonnull final PutRecordEvent event,
            @Nonnull final IndexingOrderList indexingOrderList) {
        this.nbEvents++;
        // The lookup uses the external id, while the log lines and the class name below use the
        // record id.
        final Record eventRecord = this.recordPerId.get(event.getRecordExternalId());
        // A missing record produces no order at all; the event is only counted and logged.
        if (eventRecord == null) {
            this.nbPutRecordLoadingFailure++;
            LOGGER.error("An error happened while loading '{}' record, event will be ignored: '{}'", event.getRecordId(),
                    event.toString());
        } else {
            this.nbPutRecord++;
            // The record order is added before the class definition is built, so a failure below
            // still leaves the record order in the list.
            indexingOrderList.addPutRecordOrder(eventRecord);
            final Optional<String> dataModelClassPkg = eventRecord.getKind().getDataModelClassPackage();
            if (dataModelClassPkg.isPresent()) {
                try {
                    final ClassDefinition classDefinition = ClassDefinitionFactory.make(eventRecord);
                    this.nbPutDataModelClass++;

                    // For puts, the class name is built from the package and the event's record
                    // id.
                    indexingOrderList.addPutDataModelClassOrder(
                            ERCrawlerDataModelHelper.getFullyQualifiedClassName(
                                    dataModelClassPkg.get(), event.getRecordId()),
                            classDefinition);
                } catch (Exception e) {
                    // Any exception from building the class definition is counted and logged, not
                    // rethrown, so the remaining events can still be processed.
                    this.nbPutDataModelClassLoadingFailure++;
                    LOGGER.error("An error happened while creating class definition from '{}' record",
                            event.getRecordId(), e);
                }
            }
        }
        return null;
    }

}
