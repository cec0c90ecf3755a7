package com.ds.apollo.er.crawler.db.tenant;

import com.ds.apollo.er.crawler.util.Strings;

import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.Immutable;

/**
 * State of a tenant as the global tenant reports it; the event monitor state is present when it was asked
 * for and the tenant has that event monitor.
 */
@Immutable
public final class TenantState {

    @Nonnull
    private final String name;
    private final boolean active;
    @Nonnull
    private final Optional<TenantEventMonitorState> optEventMonitorState;

    public TenantState(final String name, final boolean active, final Optional<TenantEventMonitorState> optEventMonitorState) {
        // The name must be non-empty; it comes from the "tenant <name>" line of the listing.
        this.name = Strings.requireNotNullOrEmpty(name, "name");
        this.active = active;
        // A missing event monitor is Optional.empty, never null.
        this.optEventMonitorState = Objects.requireNonNull(optEventMonitorState, "optEventMonitorState");
    }

    public String getName() {
        return this.name;
    }

    public boolean isActive() {
        return this.active;
    }

    public Optional<TenantEventMonitorState> getOptionalEventMonitorState() {
        return this.optEventMonitorState;
    }
}
