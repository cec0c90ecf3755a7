// Stand-in for the database client API (matrix.db): in-process database read from JSON files.
package matrix.db;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.matrixone.jdl.bosSelectObjectsDataSt;

import java.io.IOException;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import matrix.util.MatrixException;

/**
 * The in-process database behind the stand-in API.
 *
 * <p><b>Location.</b> The server URL (a {@code file:} URL or a directory path) names a directory. Tenant
 * {@code T} is the file {@code T.json}; its event monitors are kept in {@code T.monitors.json} beside it
 * (see {@link EventMonitors}). The tenant {@code "global"} has no file: it sees the list of tenants
 * ({@code list tenant ...}, see {@link MQLCommand}).
 *
 * <p><b>Tenant file.</b>
 * <pre>
 * {"active": true,
 *  "businessObjects": [ {"id": "..", "physicalid": "..", "type": "Part", "name": "..", "attribute[Title]": "..", ...} ],
 *  "connections": [ {"id": "..", "type": "..", "from.id": "..", "to.id": "..", ...} ],
 *  "paths": [ {"id": "..", "type": "..", ...} ],
 *  "admin": {"type": [ {"id": "..", "name": "Part", ...} ], "attribute": [...], "policy": [...], ...},
 *  "programs": [ {"name": ".."} ],
 *  "transactions": [ ... ]}
 * </pre>
 * Each object is a flat map from select expression to a value or a list of values; numbers and booleans
 * are read as their text. A missing {@code active} means active. The file is read again whenever its
 * content changed, so a new context (and any later call) sees what a test appended.
 *
 * <p><b>Transactions</b> (what event monitors see), in commit order:
 * <pre>
 * {"id": "T0001",                              the CEStamp
 *  "time": "2024-03-01T10:15:30.123456Z",      commit instant, ISO-8601; distinct for each transaction
 *  "events": [
 *    {"event": "modify", "kind": "businessobject", "oid": "1001.1.1.1"},
 *    {"event": "delete", "kind": "connection", "oid": "2001.1.1.9", "physicalid": "..", "type": "EBOM"},
 *    {"event": "create", "kind": "admin", "type": "attribute", "oid": "A-9", "name": "Weight"} ]}
 * </pre>
 * {@code event} is create, modify or delete; {@code kind} is businessobject, connection or admin. For business
 * objects and connections {@code oid} is the object's {@code id}; {@code physicalid}, {@code type},
 * {@code name} and {@code revision} may be left out while the object is still in the file (they are then
 * read from it). For admin objects {@code type} is the mql kind word and {@code name} the object name.
 *
 * <p><b>Dates.</b> Database date format {@value #DATE_PATTERN}, generic format {@value #GENERIC_DATE_PATTERN},
 * both in GMT.
 */
final class Database {

    static final String GLOBAL_TENANT = "global";
    static final String DATE_PATTERN = "MM/dd/yyyy hh:mm:ss a";
    static final String GENERIC_DATE_PATTERN = "yyyy/MM/dd'@'HH:mm:ss:z";
    static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern(DATE_PATTERN, Locale.US).withZone(ZoneOffset.UTC);
    static final DateTimeFormatter GENERIC_DATE_FORMATTER = DateTimeFormatter.ofPattern(GENERIC_DATE_PATTERN, Locale.US).withZone(ZoneId.of("GMT"));
    static final ObjectMapper MAPPER = new ObjectMapper();
    /** Guards every write of a data or monitors file in this JVM. */
    static final Object WRITE_LOCK = new Object();

    private static final Map<Path, Snapshot> SNAPSHOTS = new ConcurrentHashMap<>();

    /** A database object: select expression to values. */
    static final class DbObject extends LinkedHashMap<String, List<String>> {
        private static final long serialVersionUID = 1L;

        String first(String key) {
            final List<String> values = get(key);
            return (values == null || values.isEmpty()) ? null : values.get(0);
        }
    }

    static final class Transaction {
        final String id;
        final Instant time;
        final List<Map<String, String>> events = new ArrayList<>();

        Transaction(String id, Instant time) {
            this.id = id;
            this.time = time;
        }
    }

    /** The parsed content of a tenant file. */
    static final class TenantData {
        boolean active = true;
        final List<DbObject> businessObjects = new ArrayList<>();
        final List<DbObject> connections = new ArrayList<>();
        final List<DbObject> paths = new ArrayList<>();
        final Map<String, List<DbObject>> admin = new HashMap<>();
        final List<DbObject> programs = new ArrayList<>();
        final List<Transaction> transactions = new ArrayList<>();

        /** The object of the list with this id or physical id, or null. */
        static DbObject find(List<DbObject> objects, String id) {
            for (DbObject o : objects) {
                if (id.equals(o.first("id")) || id.equals(o.first("physicalid"))) {
                    return o;
                }
            }
            return null;
        }
    }

    private static final class Snapshot {
        final byte[] bytes;
        final TenantData data;

        Snapshot(byte[] bytes, TenantData data) {
            this.bytes = bytes;
            this.data = data;
        }
    }

    private Database() {
    }

    static Path directory(String serverUrl) throws MatrixException {
        if (serverUrl == null || serverUrl.isEmpty()) {
            throw new MatrixException("No server URL");
        }
        final Path dir = serverUrl.startsWith("file:/") ? Paths.get(URI.create(serverUrl))
                : Paths.get(serverUrl.startsWith("file:") ? serverUrl.substring(5) : serverUrl);
        if (!Files.isDirectory(dir)) {
            throw new MatrixException("Cannot connect to server '" + serverUrl + "': no database directory '" + dir.toAbsolutePath() + "'");
        }
        return dir;
    }

    static Path tenantFile(Path dir, String tenant) {
        return dir.resolve(tenant + ".json");
    }

    /** The tenants of the directory (its data files), sorted by name. */
    static List<String> tenants(Path dir) throws MatrixException {
        final List<String> tenants = new ArrayList<>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.json")) {
            for (Path file : files) {
                final String name = file.getFileName().toString();
                if (!name.endsWith(EventMonitors.FILE_SUFFIX)) {
                    tenants.add(name.substring(0, name.length() - ".json".length()));
                }
            }
        } catch (IOException e) {
            throw new MatrixException("Cannot list tenants of '" + dir + "': " + e.getMessage(), e);
        }
        Collections.sort(tenants);
        return tenants;
    }

    /** The current content of the tenant file, parsed again only when the file changed. */
    static TenantData read(Path file) throws MatrixException {
        final byte[] bytes;
        try {
            bytes = Files.readAllBytes(file);
        } catch (IOException e) {
            throw new MatrixException("Cannot read '" + file + "': " + e.getMessage(), e);
        }
        final Snapshot snapshot = SNAPSHOTS.get(file);
        if (snapshot != null && Arrays.equals(snapshot.bytes, bytes)) {
            return snapshot.data;
        }
        final TenantData data = parse(file, bytes);
        SNAPSHOTS.put(file, new Snapshot(bytes, data));
        return data;
    }

    private static TenantData parse(Path file, byte[] bytes) throws MatrixException {
        final TenantData data = new TenantData();
        try {
            final JsonNode root = MAPPER.readTree(bytes);
            data.active = root.path("active").asBoolean(true);
            readObjects(root.path("businessObjects"), data.businessObjects);
            readObjects(root.path("connections"), data.connections);
            readObjects(root.path("paths"), data.paths);
            readObjects(root.path("programs"), data.programs);
            root.path("admin").properties().forEach(e -> readObjects(e.getValue(), data.admin.computeIfAbsent(e.getKey(), k -> new ArrayList<>())));
            for (JsonNode t : root.path("transactions")) {
                final Transaction transaction = new Transaction(t.path("id").asText(), Instant.parse(t.path("time").asText()));
                for (JsonNode e : t.path("events")) {
                    final Map<String, String> event = new HashMap<>();
                    e.properties().forEach(f -> event.put(f.getKey(), f.getValue().asText()));
                    transaction.events.add(event);
                }
                data.transactions.add(transaction);
            }
        } catch (IOException | DateTimeParseException e) {
            throw new MatrixException("Invalid database file '" + file + "': " + e.getMessage(), e);
        }
        return data;
    }

    private static void readObjects(JsonNode array, List<DbObject> into) {
        for (JsonNode node : array) {
            final DbObject object = new DbObject();
            node.properties().forEach(f -> {
                final List<String> values = new ArrayList<>();
                if (f.getValue().isArray()) {
                    f.getValue().forEach(v -> values.add(v.asText()));
                } else if (!f.getValue().isNull()) {
                    values.add(f.getValue().asText());
                }
                object.put(f.getKey(), values);
            });
            into.add(object);
        }
    }

    /**
     * Values of one select: the stored key equal to it; for {@code <x>.generic} with no stored key, the
     * stored date {@code x} in the generic format. Empty when there is no stored value.
     */
    static List<String> values(DbObject object, String select) {
        final List<String> values = object.get(select);
        if (values != null) {
            return values;
        }
        if (select.endsWith(".generic") && object.containsKey(select.substring(0, select.length() - 8))) {
            final List<String> generic = new ArrayList<>();
            for (String value : object.get(select.substring(0, select.length() - 8))) {
                final Instant instant = parseDate(value);
                generic.add(instant == null ? value : GENERIC_DATE_FORMATTER.format(instant));
            }
            return generic;
        }
        return Collections.emptyList();
    }

    /**
     * Select data of an object: for each select, its own values and every stored key that starts with it
     * followed by '[' or '.'. Selects with no value give nothing.
     */
    static DbObject select(DbObject object, Collection<String> selects) {
        final DbObject result = new DbObject();
        for (String select : selects) {
            final List<String> values = values(object, select);
            if (!values.isEmpty()) {
                result.put(select, values);
            }
            for (Map.Entry<String, List<String>> e : object.entrySet()) {
                if (e.getKey().startsWith(select + "[") || e.getKey().startsWith(select + ".")) {
                    result.put(e.getKey(), e.getValue());
                }
            }
        }
        return result;
    }

    /**
     * Loads objects of the list by id (or physical id) with the selects; an unknown id gives the error
     * message of the result.
     */
    static bosSelectObjectsDataSt load(List<DbObject> objects, String[] ids, Collection<String> selects, String what) {
        final bosSelectObjectsDataSt result = new bosSelectObjectsDataSt();
        result.objects = new bosSelectObjectsDataSt.bosSelectObjectsList();
        final Map<String, Integer> strings = new LinkedHashMap<>();
        final List<bosSelectObjectsDataSt.bosSelectObjectData> list = new ArrayList<>();
        for (String id : ids) {
            final DbObject object = TenantData.find(objects, id);
            if (object == null) {
                result.errmsg = what + " '" + id + "' does not exist";
                list.clear();
                strings.clear();
                break;
            }
            final DbObject selected = select(object, selects);
            final bosSelectObjectsDataSt.bosSelectObjectData entry = new bosSelectObjectsDataSt.bosSelectObjectData();
            entry.keys = new int[selected.size()];
            entry.values = new int[selected.size()][];
            int i = 0;
            for (Map.Entry<String, List<String>> e : selected.entrySet()) {
                entry.keys[i] = strings.computeIfAbsent(e.getKey(), k -> strings.size());
                entry.values[i++] = e.getValue().stream().mapToInt(v -> strings.computeIfAbsent(v, k -> strings.size())).toArray();
            }
            list.add(entry);
        }
        result.objects.list = list.toArray(new bosSelectObjectsDataSt.bosSelectObjectData[0]);
        result.objects.strings = strings.keySet().toArray(new String[0]);
        return result;
    }

    /** The instant of a date in the database or the generic format, or null when it is not such a date. */
    static Instant parseDate(String text) {
        for (DateTimeFormatter formatter : new DateTimeFormatter[] { DATE_FORMATTER, GENERIC_DATE_FORMATTER }) {
            try {
                return Instant.from(formatter.parse(text));
            } catch (DateTimeParseException e) {
                // try the next format
            }
        }
        return null;
    }

    /** Name/type pattern match: comma-separated patterns, '*' matches any text. */
    static boolean matches(String patterns, String value) {
        for (String pattern : patterns.split(",")) {
            if (matchesPattern(pattern.trim(), value)) {
                return true;
            }
        }
        return false;
    }

    /** One pattern, '*' matches any text. */
    static boolean matchesPattern(String pattern, String value) {
        final String regex = Arrays.stream(pattern.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
        return value != null && Pattern.compile(regex, Pattern.DOTALL).matcher(value).matches();
    }

    /**
     * Commit of an update query: the ownership vectors of the business objects and connections with these
     * physical ids are recomputed (valid), written back to the tenant file.
     */
    static void validateOwnershipVectors(Path file, Set<String> physicalIds) throws MatrixException {
        synchronized (WRITE_LOCK) {
            try {
                final JsonNode root = MAPPER.readTree(file.toFile());
                boolean changed = false;
                for (String list : new String[] { "businessObjects", "connections" }) {
                    for (JsonNode node : root.path(list)) {
                        if (physicalIds.contains(node.path("physicalid").asText()) && node instanceof ObjectNode) {
                            for (String flag : new String[] { "hasinvalidiov", "hasinvaliddov" }) {
                                if (!"false".equalsIgnoreCase(node.path(flag).asText())) {
                                    ((ObjectNode) node).put(flag, "false");
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                if (changed) {
                    writeJson(file, root);
                }
            } catch (IOException e) {
                throw new MatrixException("Cannot update '" + file + "': " + e.getMessage(), e);
            }
        }
    }

    /** Writes the file whole (temporary file then move), so a reader never sees half a file. */
    static void writeJson(Path file, Object value) throws IOException {
        final Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        MAPPER.writerWithDefaultPrettyPrinter().writeValue(tmp.toFile(), value);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

}
