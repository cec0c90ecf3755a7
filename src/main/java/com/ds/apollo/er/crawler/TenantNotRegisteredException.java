/*
 * Unchecked exception reporting a tenant that is not registered; it keeps the tenant for callers
 * and, in the two-argument form, adds the activity to the message.
 */
package com.ds.apollo.er.crawler;

import java.util.Objects;

import javax.annotation.Nonnull;

public class TenantNotRegisteredException
extends
    RuntimeException
{

    private static final long serialVersionUID = 1L;

    @Nonnull
    private final String tenant;

    public TenantNotRegisteredException(final String tenant) {
        super("Tenant '" + tenant + "' not registered");
        // This runs after the superclass constructor, so a null tenant first produces a message
        // containing "null" and then fails here with a NullPointerException.
        this.tenant = Objects.requireNonNull(tenant, "tenant");
    }

    public TenantNotRegisteredException(final String tenant, final String activity) {
        super("Tenant '" + tenant + "' not registered [activity='" + activity + "']");
        this.tenant = Objects.requireNonNull(tenant, "tenant");
    }

    public String getTenant() {
        return tenant;
    }

}
