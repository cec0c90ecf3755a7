/*
 * Checked exception holding the tenant and EventMonitor name for which no EventMonitor was found,
 * both exposed through getters.
 */
package com.ds.apollo.er.crawler.db.event;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Exception thrown when an EventMonitor cannot be found.
 */
public class UnknownEventMonitorException extends Exception {

    /** Serial version UID */
    private static final long serialVersionUID = 1L;
    
    @Nonnull
    private final String tenant;
    @Nonnull
    private final String eventMonitorName;
    
    /**
     * Passes no message to the superclass, so getMessage returns null; both arguments are
     * null-checked and throw NullPointerException naming the argument.
     */
    public UnknownEventMonitorException(String tenant, String eventMonitorName) {
        super();
        this.tenant = Objects.requireNonNull(tenant, "tenant");
        this.eventMonitorName = Objects.requireNonNull(eventMonitorName, "eventMonitorName");
    }

    public String getEventMonitorName() {
        return eventMonitorName;
    }

    public String getTenant() {
        return tenant;
    }
}
