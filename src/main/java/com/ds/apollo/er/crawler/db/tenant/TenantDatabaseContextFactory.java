package com.ds.apollo.er.crawler.db.tenant;

import com.ds.apollo.er.crawler.util.Strings;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Opens database contexts on the server of the connections configuration, one per tenant, with the
 * configured user and role. With user agent authentication no password is sent.
 */
@ThreadSafe
public class TenantDatabaseContextFactory {

    @Nonnull
    private final String serverUrl;
    @Nullable
    private final String user;
    @Nullable
    private final String password;
    @Nullable
    private final String role;
    private final boolean useUserAgentAuth;

    public TenantDatabaseContextFactory(final String serverUrl, final String user, final String password, final String role,
            final boolean useUserAgentAuth) {
        // User, password and role may be null; only the server URL is required.
        this.serverUrl = Strings.requireNotNullOrEmpty(serverUrl, "serverUrl");
        this.user = user;
        this.password = password;
        this.role = role;
        this.useUserAgentAuth = useUserAgentAuth;
    }

    /**
     * Opens a new context on the tenant; the caller closes it.
     */
    public TenantDatabaseContext makeContext(final String tenant) throws MatrixException {
        // Checked before any session is opened.
        Strings.requireNotNullOrEmpty(tenant, "tenant");
        return new TenantDatabaseContext(tenant,
                new Context(this.serverUrl, tenant, this.user, this.useUserAgentAuth ? null : this.password, this.role));
    }

    public String getEnoviaContextUser() {
        return this.user;
    }

    public String getEnoviaContextRole() {
        return this.role;
    }

    public boolean usesUserAgentAuth() {
        return this.useUserAgentAuth;
    }
}
