package com.ds.apollo.er.crawler.db.event;

/**
 * Visitor of {@link ITransactionEvent transaction events}.
 *
 * @param <P> the type of the parameter passed to the visit
 * @param <R> the type of the result of the visit
 */
public interface ITransactionEventVisitor<P, R> {

    /**
     * One overload per event class; each event's accept calls the one for its own class.
     */
    R visit(DeleteRecordEvent event, P parameter);

    R visit(PutRecordEvent event, P parameter);
}
