// Stand-in for the database client API (matrix.db): a session on the in-process database of Database.
package matrix.db;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import matrix.util.MatrixException;

/**
 * A session of one user on one tenant of the database. Work done in an update transaction
 * ({@link #start(boolean) start(true)}) is applied by {@link #commitWithCheck()} and dropped by
 * {@link #close()}. The stand-in keeps no user base: the user must be given, password and role are not
 * checked.
 */
public class Context {

    /** Work applied when the transaction commits. */
    interface CommitAction {
        void apply() throws MatrixException;
    }

    private static final String VERSION = "R2022x";

    private final Path directory;
    private final String tenant;
    private final String name;
    private boolean started;
    private boolean update;
    private final List<CommitAction> commitActions = new ArrayList<>();

    /**
     * Connects to the database at the server URL (a {@code file:} URL or a directory path) on the tenant.
     *
     * @throws MatrixException if there is no database there, no user, or no such tenant
     */
    public Context(String serverUrl, String tenant, String user, String password, String role) throws MatrixException {
        this(Database.directory(serverUrl), tenant, "main");
        if (user == null || user.isEmpty()) {
            throw new MatrixException("Cannot connect to server '" + serverUrl + "': no user");
        }
        if (tenant == null || tenant.isEmpty() || (!isGlobal() && !Files.isRegularFile(getTenantFile()))) {
            throw new MatrixException("Cannot connect to server '" + serverUrl + "': unknown tenant '" + tenant + "'");
        }
    }

    private Context(Path directory, String tenant, String name) {
        this.directory = directory;
        this.tenant = tenant;
        this.name = name;
    }

    /** Version of this client API, e.g. {@code R2022x}. */
    public static String getVersion() {
        return VERSION;
    }

    /** A new session of the same user on the same tenant. */
    public Context getFrameContext(String name) throws MatrixException {
        if (name == null || name.isEmpty()) {
            throw new MatrixException("A frame context needs a name");
        }
        return new Context(this.directory, this.tenant, name);
    }

    /** Starts a transaction: {@code true} for an update transaction, {@code false} for a read-only one. */
    public void start(boolean update) throws MatrixException {
        if (this.started) {
            throw new MatrixException("Context '" + this.name + "' of tenant '" + this.tenant + "': a transaction is already started");
        }
        this.started = true;
        this.update = update;
    }

    /** Commits the transaction; its work is applied in order, and the first failure is reported. */
    public void commitWithCheck() throws MatrixException {
        if (!this.started) {
            throw new MatrixException("Context '" + this.name + "' of tenant '" + this.tenant + "': no transaction to commit");
        }
        try {
            for (CommitAction action : this.commitActions) {
                action.apply();
            }
        } finally {
            this.commitActions.clear();
            this.started = false;
        }
    }

    /** Ends the session; a transaction still open is aborted. */
    public void close() {
        this.commitActions.clear();
        this.started = false;
    }

    /** A new database date format ({@code MM/dd/yyyy hh:mm:ss a}, GMT). */
    public SimpleDateFormat getDatabaseDateFormat() {
        return newFormat(Database.DATE_PATTERN);
    }

    /** A new generic database date format ({@code yyyy/MM/dd'@'HH:mm:ss:z}, GMT). */
    public SimpleDateFormat getGenericDatabaseDateFormat() {
        return newFormat(Database.GENERIC_DATE_PATTERN);
    }

    private static SimpleDateFormat newFormat(String pattern) {
        final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    String getTenant() {
        return this.tenant;
    }

    Path getDirectory() {
        return this.directory;
    }

    Path getTenantFile() {
        return Database.tenantFile(this.directory, this.tenant);
    }

    boolean isGlobal() {
        return Database.GLOBAL_TENANT.equals(this.tenant);
    }

    boolean isUpdateTransaction() {
        return this.started && this.update;
    }

    /** Adds work to the update transaction. */
    void onCommit(CommitAction action) throws MatrixException {
        if (!isUpdateTransaction()) {
            throw new MatrixException("Context '" + this.name + "' of tenant '" + this.tenant + "': no update transaction started");
        }
        this.commitActions.add(action);
    }

    /** Current data of the tenant (none for the global tenant). */
    Database.TenantData data() throws MatrixException {
        return isGlobal() ? new Database.TenantData() : Database.read(getTenantFile());
    }
}
