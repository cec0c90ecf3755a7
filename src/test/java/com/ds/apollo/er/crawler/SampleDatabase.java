package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContextFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

/**
 * Copies the sample database of stubs/sample/db into a test directory, so a test may write
 * event monitors and transactions without touching the sample.
 */
public final class SampleDatabase {

    private SampleDatabase() {
    }

    /** Copies the sample tenant files into {@code dir} and returns it. */
    public static Path copyTo(final Path dir) throws IOException {
        Files.createDirectories(dir);
        // Files.list is lazy and keeps the directory open until the stream is closed. The relative
        // path resolves against the working directory, so tests must run from the project root.
        try (Stream<Path> files = Files.list(Paths.get("stubs", "sample", "db"))) {
            for (final Path file : (Iterable<Path>) files::iterator) {
                // Without REPLACE_EXISTING this throws if the target exists, so each call needs a
                // directory that holds no earlier copy.
                Files.copy(file, dir.resolve(file.getFileName()));
            }
        }
        return dir;
    }

    /** A context factory on a copy of the sample database made in {@code dir}. */
    public static TenantDatabaseContextFactory newContextFactory(final Path dir) throws IOException {
        return new TenantDatabaseContextFactory(copyTo(dir).toUri().toString(), "crawler", "crawler", "reader", false);
    }

    /**
     * Appends a transaction to a tenant file (format in the top comment of matrix.db.Database); {@code events} is
     * the comma-separated JSON of its events, where single quotes stand for double quotes.
     */
    public static void appendTransaction(final Path tenantFile, final String id, final String time, final String events)
            throws IOException {
        final ObjectMapper mapper = new ObjectMapper();
        // The cast requires the tenant file's root to be a JSON object.
        final ObjectNode root = (ObjectNode) mapper.readTree(tenantFile.toFile());
        root.withArrayProperty("transactions").addObject().put("id", id).put("time", time)
                .set("events", mapper.readTree(("[" + events + "]").replace('\'', '"')));
        mapper.writeValue(tenantFile.toFile(), root);
    }
}
