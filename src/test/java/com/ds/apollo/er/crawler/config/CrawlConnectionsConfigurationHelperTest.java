/*
 * Writes JSON into a temp file, parses it with CrawlConnectionsConfigurationFactory and checks
 * where each bad input is refused: broken syntax and unknown fields fail in parsing with
 * IOException, an empty configuration fails when looking up the nearest server connection, and a
 * connection with no fields fails when its URL is built.
 */
package com.ds.apollo.er.crawler.config;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ds.apollo.crawler.config.CrawlConnectionsConfigurationFactory;
import com.ds.apollo.er.crawler.config.CrawlConnectionsConfigurationProtos.CrawlConnectionsConfiguration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The connections configuration file (protobuf JSON) read into the server and Kafka settings the crawler uses. */
class CrawlConnectionsConfigurationHelperTest {

    @TempDir
    Path dir;

    /**
     * Every call overwrites the same file in the temp directory.
     */
    private CrawlConnectionsConfiguration make(final String json) throws IOException {
        final Path file = dir.resolve("connections.json");
        Files.writeString(file, json);
        return CrawlConnectionsConfigurationFactory.make(file);
    }

    @Test
    void malformedOrIncompleteFilesAreRefused() throws Exception {
        assertThrows(IOException.class, () -> make("{\"serverConnections\": ["));
        // An unknown field name is refused by the parser rather than ignored.
        assertThrows(IOException.class, () -> make("{\"servers\": []}"));
        assertThrows(IllegalStateException.class, () -> CrawlConnectionsConfigurationHelper.findNearestEnoviaServerConnection(make("{}")));
        assertThrows(IllegalArgumentException.class, () -> CrawlConnectionsConfigurationHelper.getEnoviaServerUrl(
                CrawlConnectionsConfigurationHelper.findNearestEnoviaServerConnection(make("{\"serverConnections\": [{}]}"))));
    }
}
