package com.ds.apollo.er.crawler.db.tenant;

import com.ds.apollo.er.crawler.util.Strings;

import java.io.Closeable;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A session on the database of one tenant, made by {@link TenantDatabaseContextFactory}. Closing it ends the
 * session.
 */
@NotThreadSafe
public class TenantDatabaseContext implements Closeable {

    private static final Logger LOGGER = LoggerFactory.getLogger(TenantDatabaseContext.class);

    @Nonnull
    private final String tenant;
    @Nonnull
    private final Context databaseContext;

    /**
     * Package-private, so contexts are made only inside this package.
     */
    TenantDatabaseContext(final String tenant, final Context databaseContext) {
        this.tenant = Strings.requireNotNullOrEmpty(tenant, "tenant");
        this.databaseContext = Objects.requireNonNull(databaseContext, "databaseContext");
    }

    public String getTenant() {
        return this.tenant;
    }

    public Context getDatabaseContext() {
        // The underlying session itself. Using it from another thread or closing it affects this
        // context.
        return this.databaseContext;
    }

    /**
     * Runs a database command; {@code $1}, {@code $2}... in the command are replaced with the arguments.
     */
    public String runMQLCommand(final String command, final String[] args) throws MatrixException {
        LOGGER.trace("Run command '{}' on tenant '{}'", command, this.tenant);
        // The arguments go to execute apart from the command, which replaces the $n placeholders
        // with them.
        return MQLCommand.execute(this.databaseContext, command, args);
    }

    /**
     * A new instance on each call, since SimpleDateFormat is not thread safe.
     */
    public SimpleDateFormat getDatabaseDateFormat() {
        return this.databaseContext.getDatabaseDateFormat();
    }

    /**
     * A new instance on each call, since SimpleDateFormat is not thread safe.
     */
    public SimpleDateFormat getGenericDatabaseDateFormat() {
        return this.databaseContext.getGenericDatabaseDateFormat();
    }

    @Override
    public void close() throws IOException {
        // After this the session is ended, also for the context from getDatabaseContext.
        this.databaseContext.close();
    }
}
