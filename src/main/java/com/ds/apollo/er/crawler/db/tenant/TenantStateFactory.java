package com.ds.apollo.er.crawler.db.tenant;

import com.ds.apollo.er.crawler.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;

import matrix.util.MatrixException;

/**
 * Reads the states of all tenants from the global tenant's database context, with the command
 * {@code list tenant '*' select ...}: per tenant a line {@code tenant <name>}, then a line
 * {@code \t<select>\t<value>} per selected value.
 */
public final class TenantStateFactory {

    /**
     * The event monitor property whose value tells whether an initial crawl has completed.
     */
    private static final String INITIALIZED_CRAWL_PROPERTY = "initialized_crawl";

    private TenantStateFactory() {
    }

    /**
     * The tenants and whether they are active, without event monitor state.
     */
    @Nonnull
    public static List<TenantState> make(final TenantDatabaseContext globalContext) throws MatrixException {
        Objects.requireNonNull(globalContext, "globalContext");
        final List<TenantState> states = new ArrayList<>();
        // There are no select arguments, so an empty array is passed.
        listTenants(globalContext.runMQLCommand("list tenant '*' select active", new String[0]))
                .forEach((name, values) -> states.add(new TenantState(name, Boolean.parseBoolean(values.get("active")), Optional.empty())));
        return states;
    }

    /**
     * The tenants, whether they are active, and the state of their event monitor of that name when they have
     * one.
     */
    @Nonnull
    public static List<TenantState> make(final TenantDatabaseContext globalContext, final String eventMonitorName) throws MatrixException {
        Objects.requireNonNull(globalContext, "globalContext");
        Strings.requireNotNullOrEmpty(eventMonitorName, "eventMonitorName");
        // The monitor name is put inside the selects. The selects are then passed as $1 and $2
        // arguments, and their text is also the key of the values read back.
        final String nbEventsSelect = "eventmonitor[" + eventMonitorName + "].nbevents";
        final String initializedSelect = "eventmonitor[" + eventMonitorName + "].property[" + INITIALIZED_CRAWL_PROPERTY + "].value";
        final List<TenantState> states = new ArrayList<>();
        listTenants(globalContext.runMQLCommand("list tenant '*' select active '$1' '$2'", new String[] { nbEventsSelect, initializedSelect }))
                .forEach((name, values) -> states.add(new TenantState(name, Boolean.parseBoolean(values.get("active")),
                        values.containsKey(nbEventsSelect)
                                ? Optional.of(new TenantEventMonitorState(Integer.parseInt(values.get(nbEventsSelect)),
                                        Boolean.parseBoolean(values.get(initializedSelect))))
                                : Optional.empty())));
        return states;
    }

    /**
     * Selected values per tenant name, in listed order.
     */
    private static Map<String, Map<String, String>> listTenants(final String output) {
        final Map<String, Map<String, String>> tenants = new LinkedHashMap<>();
        Map<String, String> current = null;
        for (final String line : output.split("\n")) {
            // Value lines seen before the first tenant line are dropped. Lines that neither start
            // with a tab nor with "tenant " are ignored.
            if (line.startsWith("\t") && current != null) {
                // Limit 2 keeps any further tabs inside the value. A line with no tab after its
                // select gets an empty value.
                final String[] keyValue = line.substring(1).split("\t", 2);
                current.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            } else if (line.startsWith("tenant ")) {
                // A repeated tenant line adds to the same map, and a later value overwrites an
                // earlier one for the same select. The LinkedHashMap keeps the listed order.
                current = tenants.computeIfAbsent(line.substring("tenant ".length()), name -> new HashMap<>());
            }
        }
        return tenants;
    }
}
