package com.ds.apollo.er.crawler.db.tenant;

import javax.annotation.concurrent.Immutable;

/**
 * State of the event monitor of a tenant: the number of events it holds and whether an initial crawl
 * has completed with it (its 'initialized_crawl' property is "true").
 */
@Immutable
public final class TenantEventMonitorState {

    /**
     * Parsed with Integer.parseInt from the global tenant's output; no range check is made.
     */
    private final int nbEvents;
    private final boolean initializedCrawl;

    /**
     * Values are stored as given.
     */
    public TenantEventMonitorState(final int nbEvents, final boolean initializedCrawl) {
        this.nbEvents = nbEvents;
        this.initializedCrawl = initializedCrawl;
    }

    public int getNbEvents() {
        return this.nbEvents;
    }

    public boolean hasInitializedCrawl() {
        return this.initializedCrawl;
    }
}
