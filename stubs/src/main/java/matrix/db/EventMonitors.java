// Stand-in for the database client API (matrix.db): the event monitors of a tenant, kept in a file.
package matrix.db;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import matrix.util.MatrixException;

/**
 * The event monitors of tenant {@code T}, kept in {@code T.monitors.json} beside the tenant file so that a
 * later run sees them: a map from monitor name to
 * <pre>
 * {"originated": "03/01/2024 10:15:30 AM", "logBusRelType": true, "events": ["create", "delete", "modify"],
 *  "properties": {"initialized_crawl": "true"},
 *  "hidden": ["T0001", ...],               transactions the monitor does not see: there when it was added
 *                                          or last cleared, or purged
 *  "hiddenEvents": {"modify": ["T0002"]}}  transactions whose events of a type were cleared
 * </pre>
 */
final class EventMonitors {

    static final String FILE_SUFFIX = ".monitors.json";

    private static final TypeReference<TreeMap<String, Monitor>> MONITORS_TYPE = new TypeReference<TreeMap<String, Monitor>>() {
    };

    /** State of one event monitor. */
    static final class Monitor {
        public String originated;
        public boolean logBusRelType;
        public List<String> events = new ArrayList<>();
        public Map<String, String> properties = new LinkedHashMap<>();
        public Set<String> hidden = new TreeSet<>();
        public Map<String, Set<String>> hiddenEvents = new TreeMap<>();

        /** The monitor as a database object, for print selects. */
        Database.DbObject asObject(String name) {
            final Database.DbObject object = new Database.DbObject();
            object.put("name", List.of(name));
            object.put("originated", List.of(this.originated));
            object.put("event", new ArrayList<>(this.events));
            this.properties.forEach((property, value) -> {
                object.put("property[" + property + "].name", List.of(property));
                object.put("property[" + property + "].value", List.of(value));
            });
            return object;
        }
    }

    /** A change of the monitors of a tenant. */
    interface Change {
        void apply(Map<String, Monitor> monitors) throws MatrixException;
    }

    private EventMonitors() {
    }

    static Map<String, Monitor> read(Path directory, String tenant) throws MatrixException {
        final Path file = directory.resolve(tenant + FILE_SUFFIX);
        synchronized (Database.WRITE_LOCK) {
            if (!Files.exists(file)) {
                return new TreeMap<>();
            }
            try {
                return Database.MAPPER.readValue(file.toFile(), MONITORS_TYPE);
            } catch (IOException e) {
                throw new MatrixException("Cannot read event monitors file '" + file + "': " + e.getMessage(), e);
            }
        }
    }

    /** Reads the monitors of the tenant, applies the change and writes them back. */
    static void update(Path directory, String tenant, Change change) throws MatrixException {
        synchronized (Database.WRITE_LOCK) {
            final Map<String, Monitor> monitors = read(directory, tenant);
            change.apply(monitors);
            try {
                Database.writeJson(directory.resolve(tenant + FILE_SUFFIX), monitors);
            } catch (IOException e) {
                throw new MatrixException("Cannot write event monitors of tenant '" + tenant + "': " + e.getMessage(), e);
            }
        }
    }

    /** The named monitor; error #1500178 when there is none. */
    static Monitor get(Map<String, Monitor> monitors, String name) throws MatrixException {
        final Monitor monitor = monitors.get(name);
        if (monitor == null) {
            throw new MatrixException("Error: #1500178: eventmonitor '" + name + "' does not exist");
        }
        return monitor;
    }
}
