// Stand-in for the database client API (matrix.db): the text commands the crawler sends to the database.
package matrix.db;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

/**
 * Runs database commands. Words are separated by blanks; '..' or ".." quote a word; {@code $1}, {@code $2}...
 * in a word are replaced with the arguments. The commands:
 * <pre>
 * add eventmonitor NAME [logbusreltypeon|logbusreltypeoff] [event TYPE]...
 * print eventmonitor NAME select SELECT... dump [SEPARATOR]       (selects: name, originated, event,
 *                                                                 property[P].name, property[P].value)
 * clear eventmonitor NAME [event TYPE]
 * mod|modify eventmonitor NAME [name NEW] [add property P value V] [remove property P]
 *                              [add event TYPE] [remove event TYPE]...
 * delete eventmonitor NAME
 * list KIND NAMEPATTERN [where EXPRESSION] [select SELECT...] [dump SEPARATOR]
 * </pre>
 * {@code list} lists the admin objects of a kind (type, attribute, policy...), {@code program} the programs,
 * and on the global tenant {@code tenant} the tenants, as objects with {@code name}, {@code active}
 * ("true"/"false"), {@code eventmonitor} (monitor names), {@code eventmonitor[M].nbevents} (events the monitor
 * would hand out now), {@code eventmonitor[M].property[P].name} and {@code eventmonitor[M].property[P].value}.
 * With {@code dump}, one line per object with its selected values joined by the separator; without, per
 * object a line {@code KIND NAME} then one line {@code \tKEY\tVALUE} per selected value. Lines are joined
 * with '\n'. Any other command is an error.
 */
public final class MQLCommand {

    private static final Pattern ARGUMENT = Pattern.compile("\\$(\\d+)");

    private MQLCommand() {
    }

    /** Runs the command on the context's tenant and returns its output. */
    public static String execute(Context context, String command, String... arguments) throws MatrixException {
        final Words words = new Words(command, arguments);
        final String verb = words.next("command").toLowerCase();
        if (verb.equals("list")) {
            return list(context, words);
        }
        if (!words.next("object kind").equalsIgnoreCase("eventmonitor")) {
            throw words.error("unknown command");
        }
        final String name = words.next("event monitor name");
        // Keywords must be spelled in full here, with "mod" the only short form and only for
        // modify, whereas the real command language also accepts abbreviated keywords.
        switch (verb) {
        case "add":
            return add(context, name, words);
        case "print":
            return print(context, name, words);
        case "clear":
            clear(context, name, words);
            return "";
        case "mod":
        case "modify":
            modify(context, name, words);
            return "";
        case "delete":
            words.end();
            EventMonitors.update(context.getDirectory(), context.getTenant(), monitors -> {
                EventMonitors.get(monitors, name);
                monitors.remove(name);
            });
            return "";
        default:
            throw words.error("unknown command");
        }
    }

    private static String add(Context context, String name, Words words) throws MatrixException {
        final EventMonitors.Monitor monitor = new EventMonitors.Monitor();
        monitor.originated = Database.DATE_FORMATTER.format(Instant.now());
        while (!words.atEnd()) {
            if (words.accept("logbusreltypeon") || words.accept("logbusreltypeoff")) {
                monitor.logBusRelType = words.previous().equalsIgnoreCase("logbusreltypeon");
            } else if (words.accept("event")) {
                addEventType(monitor, words);
            } else {
                throw words.error("unexpected '" + words.next("") + "'");
            }
        }
        monitor.hidden.addAll(transactionIds(context));
        EventMonitors.update(context.getDirectory(), context.getTenant(), monitors -> {
            if (monitors.containsKey(name)) {
                throw new MatrixException("Error: #1900068: eventmonitor '" + name + "' not unique");
            }
            monitors.put(name, monitor);
        });
        return "";
    }

    private static void addEventType(EventMonitors.Monitor monitor, Words words) throws MatrixException {
        final String type = words.next("event type").toLowerCase();
        if (!type.matches("[a-z]+")) {
            throw words.error("invalid event type '" + type + "'");
        }
        if (!monitor.events.contains(type)) {
            monitor.events.add(type);
        }
    }

    private static String print(Context context, String name, Words words) throws MatrixException {
        words.expect("select");
        final List<String> selects = selects(words);
        words.expect("dump");
        final String separator = words.atEnd() ? "," : words.next("separator");
        words.end();
        final Database.DbObject monitor = EventMonitors.get(EventMonitors.read(context.getDirectory(), context.getTenant()), name).asObject(name);
        return String.join(separator, selectedValues(monitor, selects));
    }

    /** The monitor no longer sees the current transactions (or, with a type, their events of that type). */
    private static void clear(Context context, String name, Words words) throws MatrixException {
        final String type = words.accept("event") ? words.next("event type").toLowerCase() : null;
        words.end();
        final Set<String> transactionIds = transactionIds(context);
        EventMonitors.update(context.getDirectory(), context.getTenant(), monitors -> {
            final EventMonitors.Monitor monitor = EventMonitors.get(monitors, name);
            if (type == null) {
                monitor.hidden.addAll(transactionIds);
            } else {
                monitor.hiddenEvents.computeIfAbsent(type, t -> new TreeSet<>()).addAll(transactionIds);
            }
        });
    }

    private static void modify(Context context, String name, Words words) throws MatrixException {
        EventMonitors.update(context.getDirectory(), context.getTenant(), monitors -> {
            String current = name;
            final EventMonitors.Monitor monitor = EventMonitors.get(monitors, current);
            do {
                if (words.accept("name")) {
                    final String newName = words.next("new name");
                    if (monitors.containsKey(newName)) {
                        throw new MatrixException("Error: #1900068: eventmonitor '" + newName + "' not unique");
                    }
                    monitors.put(newName, monitors.remove(current));
                    current = newName;
                } else if (words.accept("add")) {
                    if (words.accept("property")) {
                        final String property = words.next("property name");
                        words.expect("value");
                        monitor.properties.put(property, words.next("property value"));
                    } else {
                        words.expect("event");
                        addEventType(monitor, words);
                    }
                } else if (words.accept("remove")) {
                    if (words.accept("property")) {
                        monitor.properties.remove(words.next("property name"));
                    } else {
                        words.expect("event");
                        monitor.events.remove(words.next("event type").toLowerCase());
                    }
                } else {
                    throw words.error(words.atEnd() ? "nothing to modify" : "unexpected '" + words.next("") + "'");
                }
            } while (!words.atEnd());
        });
    }

    private static String list(Context context, Words words) throws MatrixException {
        final String kind = words.next("object kind").toLowerCase();
        final String namePattern = words.next("name pattern");
        final Predicate<Database.DbObject> where = WhereExpression.parse(words.accept("where") ? words.next("where expression") : null);
        final List<String> selects = words.accept("select") ? selects(words) : List.of();
        final String separator = words.accept("dump") ? words.next("separator") : null;
        words.end();
        final List<Database.DbObject> objects;
        if (kind.equals("tenant")) {
            if (!context.isGlobal()) {
                throw words.error("tenants are listed on the global tenant only");
            }
            objects = tenants(context);
        } else {
            final Database.TenantData data = context.data();
            objects = kind.equals("program") ? data.programs : data.admin.getOrDefault(kind, List.of());
        }
        final List<String> lines = new ArrayList<>();
        for (Database.DbObject object : objects) {
            if (!Database.matches(namePattern, object.first("name")) || !where.test(object)) {
                continue;
            }
            if (separator != null) {
                lines.add(String.join(separator, selectedValues(object, selects)));
            } else {
                lines.add(kind + " " + object.first("name"));
                Database.select(object, selects).forEach((key, values) -> values.forEach(value -> lines.add("\t" + key + "\t" + value)));
            }
        }
        return String.join("\n", lines);
    }

    /** The tenants of the database with their state and the state of their event monitors. */
    private static List<Database.DbObject> tenants(Context context) throws MatrixException {
        final List<Database.DbObject> tenants = new ArrayList<>();
        for (String tenant : Database.tenants(context.getDirectory())) {
            final Database.TenantData data = Database.read(Database.tenantFile(context.getDirectory(), tenant));
            final Map<String, EventMonitors.Monitor> monitors = EventMonitors.read(context.getDirectory(), tenant);
            final Database.DbObject object = new Database.DbObject();
            object.put("name", List.of(tenant));
            object.put("active", List.of(Boolean.toString(data.active)));
            object.put("eventmonitor", new ArrayList<>(monitors.keySet()));
            for (Map.Entry<String, EventMonitors.Monitor> e : monitors.entrySet()) {
                final String prefix = "eventmonitor[" + e.getKey() + "].";
                final int nbEvents = ObjectEventMonitor.loggedEvents(data, e.getValue(), "*", new String[0], new String[0]).size();
                object.put(prefix + "nbevents", List.of(Integer.toString(nbEvents)));
                e.getValue().properties.forEach((property, value) -> {
                    object.put(prefix + "property[" + property + "].name", List.of(property));
                    object.put(prefix + "property[" + property + "].value", List.of(value));
                });
            }
            tenants.add(object);
        }
        return tenants;
    }

    private static Set<String> transactionIds(Context context) throws MatrixException {
        final Set<String> ids = new LinkedHashSet<>();
        context.data().transactions.forEach(transaction -> ids.add(transaction.id));
        return ids;
    }

    private static List<String> selects(Words words) throws MatrixException {
        final List<String> selects = new ArrayList<>();
        while (!words.atEnd() && !words.peekIs("dump")) {
            selects.add(words.next("select"));
        }
        return selects;
    }

    private static List<String> selectedValues(Database.DbObject object, List<String> selects) {
        final List<String> values = new ArrayList<>();
        for (String select : selects) {
            Database.select(object, List.of(select)).values().forEach(values::addAll);
        }
        return values;
    }

    /** The words of a command, with its arguments put in. */
    private static final class Words {
        private final String command;
        private final List<String> words = new ArrayList<>();
        private int position;

        Words(String command, String[] arguments) throws MatrixException {
            this.command = command;
            final Matcher matcher = Pattern.compile("'([^']*)'|\"([^\"]*)\"|(\\S+)").matcher(command == null ? "" : command);
            while (matcher.find()) {
                final String word = matcher.group(1) != null ? matcher.group(1) : matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
                final Matcher argument = ARGUMENT.matcher(word);
                final StringBuilder substituted = new StringBuilder();
                while (argument.find()) {
                    final int index = Integer.parseInt(argument.group(1));
                    if (arguments == null || index < 1 || index > arguments.length || arguments[index - 1] == null) {
                        throw error("no value for $" + index);
                    }
                    argument.appendReplacement(substituted, Matcher.quoteReplacement(arguments[index - 1]));
                }
                argument.appendTail(substituted);
                this.words.add(substituted.toString());
            }
        }

        boolean atEnd() {
            return this.position >= this.words.size();
        }

        boolean peekIs(String keyword) {
            return !atEnd() && this.words.get(this.position).equalsIgnoreCase(keyword);
        }

        boolean accept(String keyword) {
            if (peekIs(keyword)) {
                this.position++;
                return true;
            }
            return false;
        }

        String previous() {
            return this.words.get(this.position - 1);
        }

        String next(String what) throws MatrixException {
            if (atEnd()) {
                throw error("missing " + what);
            }
            return this.words.get(this.position++);
        }

        void expect(String keyword) throws MatrixException {
            if (!accept(keyword)) {
                throw error("'" + keyword + "' expected");
            }
        }

        void end() throws MatrixException {
            if (!atEnd()) {
                throw error("unexpected '" + this.words.get(this.position) + "'");
            }
        }

        MatrixException error(String message) {
            return new MatrixException("Error in command '" + this.command + "': " + message);
        }
    }
}
