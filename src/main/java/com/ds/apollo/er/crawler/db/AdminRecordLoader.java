package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;

import matrix.util.MatrixException;

/**
 * <p>
 * Reads the administration objects of one kind as {@link Record records}, with the command
 * {@code list <mql word> '<name pattern>' [where '<expression>'] select <selectables>}. Its output holds, for each
 * object, a line {@code <mql word> <name>} followed by one line {@code \t<key>\t<value>} per selected value.
 * </p>
 * <p>
 * Records are handed to the callback in pages of at most the page size. Dates ({@code modified},
 * {@code originated}) are written with the output formatter.
 * </p>
 */
@NotThreadSafe
public class AdminRecordLoader {

    public static class Builder {

        /**
         * Records per callback page unless withPageSize sets another size.
         */
        private int pageSize = 1024;
        @Nonnull
        private final Set<String> selectStmts = new LinkedHashSet<>();
        @Nonnull
        private DateTimeFormatter outputDateTimeFormatter = ERCrawlerConstants.INDEX_DEFAULT_DATE_TIME_FORMATTER;

        /**
         * Values below one are taken as one.
         */
        public Builder withPageSize(int pageSize) {
            this.pageSize = Math.max(1, pageSize);
            return this;
        }

        public Builder withSelectStmts(Collection<String> selectStmts) {
            // Calls add to what earlier calls gave; the set drops duplicates and keeps the order
            // of first insertion, which is the order of the select clause.
            this.selectStmts.addAll(selectStmts);
            return this;
        }

        public Builder withOutputDateTimeFormatter(DateTimeFormatter outputDateTimeFormatter) {
            this.outputDateTimeFormatter = Objects.requireNonNull(outputDateTimeFormatter, "outputDateTimeFormatter");
            return this;
        }

        /**
         * @throws IllegalArgumentException if the kind is not an administration kind read with {@code list}
         */
        public AdminRecordLoader build(RecordKind kind) {
            if (kind.getMQLWord() == null) {
                throw new IllegalArgumentException("Not a listable admin record kind '" + kind + "'");
            }
            // The loader gets a copy, so later builder calls do not change it.
            return new AdminRecordLoader(kind, pageSize, new ArrayList<>(selectStmts), outputDateTimeFormatter);
        }
    }

    @Nonnull
    private final RecordKind kind;
    private final int pageSize;
    @Nonnull
    private final String selectClause;
    @Nonnull
    private final DateTimeFormatter outputDateTimeFormatter;

    private AdminRecordLoader(RecordKind kind, int pageSize, List<String> selectStmts,
            DateTimeFormatter outputDateTimeFormatter) {
        this.kind = kind;
        this.pageSize = pageSize;
        final StringBuilder sb = new StringBuilder();
        for (String selectStmt : selectStmts) {
            // E.g. ["name", "modified"] gives " select 'name' 'modified'". No selectables give an
            // empty clause, and the command then has no select.
            sb.append(sb.length() == 0 ? " select '" : " '").append(selectStmt).append('\'');
        }
        this.selectClause = sb.toString();
        this.outputDateTimeFormatter = outputDateTimeFormatter;
    }

    /**
     * Loads the objects whose name matches {@code namePattern} ({@code *} wildcards) and, when given, the where
     * clause.
     *
     * @return the number of records loaded
     */
    public long load(TenantDatabaseContext context, String namePattern, @Nullable String whereClause,
            Consumer<List<Record>> pageCallback) throws MatrixException, IOException {
        final List<Record> records;
        // An empty where clause counts as none. The pattern and clause go in as $1/$2 arguments,
        // not into the command text.
        if (whereClause == null || whereClause.isEmpty()) {
            records = list(context, "list " + kind.getMQLWord() + " '$1'" + selectClause, new String[] { namePattern },
                    Optional.empty());
        } else {
            records = list(context, "list " + kind.getMQLWord() + " '$1' where '$2'" + selectClause,
                    new String[] { namePattern, whereClause }, Optional.empty());
        }
        return handOver(records, pageCallback);
    }

    /**
     * Loads the objects with the given names (their queryable identifiers); a name with no object gives no record.
     *
     * @return the number of records loaded
     */
    public long load(TenantDatabaseContext context, Set<String> names, Optional<String> transactionId,
            Consumer<List<Record>> pageCallback) throws MatrixException, IOException {
        final List<Record> records = new ArrayList<>(names.size());
        // One command per name. Duplicate names cannot occur, since they come in a Set.
        for (String name : names) {
            for (Record record : list(context, "list " + kind.getMQLWord() + " '$1'" + selectClause,
                    new String[] { name }, transactionId)) {
                // the name is a pattern to the command: keep the object of that exact name
                if (name.equals(record.getAttributeValue("name"))) {
                    records.add(record);
                }
            }
        }
        return handOver(records, pageCallback);
    }

    private long handOver(List<Record> records, Consumer<List<Record>> pageCallback) {
        // Lists.partition gives views of the list, so each page is copied before it is handed
        // over. E.g. 2500 records with page size 1024 give pages of 1024, 1024 and 452. No records
        // means no callback call and a result of 0.
        for (List<Record> page : Lists.partition(records, pageSize)) {
            pageCallback.accept(new ArrayList<>(page));
        }
        return records.size();
    }

    private List<Record> list(TenantDatabaseContext context, String command, String[] args,
            Optional<String> transactionId) throws MatrixException, IOException {
        final String output = context.runMQLCommand(command, args);
        // One builder for all objects of this output. It reads dates with the database's own
        // pattern and writes them with the output formatter.
        final Record.Builder builder = new Record.Builder(
                DateTimeFormatter.ofPattern(context.getDatabaseDateFormat().toPattern()), outputDateTimeFormatter);
        final String header = kind.getMQLWord() + ' ';
        final List<Record> records = new ArrayList<>();
        final List<String> keys = new ArrayList<>();
        final List<String> values = new ArrayList<>();
        String name = null;
        // A null output is read as empty and gives no records.
        try (BufferedReader reader = new BufferedReader(new StringReader(output == null ? "" : output))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                if (line.startsWith("\t")) {
                    // Each value line must hold a second tab; otherwise indexOf gives -1 and
                    // substring throws.
                    final int separator = line.indexOf('\t', 1);
                    keys.add(line.substring(1, separator));
                    values.add(line.substring(separator + 1));
                } else if (line.startsWith(header)) {
                    // A header line ends the object before it. The last object has no header after
                    // it, so it is built after the loop.
                    if (name != null) {
                        records.add(build(builder, name, keys, values, transactionId));
                    }
                    name = line.substring(header.length());
                } else if (!values.isEmpty()) {
                    // a value that holds line breaks
                    values.set(values.size() - 1, values.get(values.size() - 1) + '\n' + line);
                }
            }
        }
        if (name != null) {
            records.add(build(builder, name, keys, values, transactionId));
        }
        return records;
    }

    private Record build(Record.Builder builder, String name, List<String> keys, List<String> values,
            Optional<String> transactionId) {
        // When name is not selected it is taken from the header, so load(names) can still match on
        // it.
        if (!keys.contains("name")) {
            keys.add("name");
            values.add(name);
        }
        builder.withKeyValues(keys, values);
        final Record record = builder.build(kind, transactionId);
        // Reset only after build, so the builder and the key/value lists are clean for the next
        // object.
        builder.recycle();
        keys.clear();
        values.clear();
        return record;
    }
}
