package com.ds.apollo.er.crawler.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ds.apollo.crawler.config.CrawlConnectionsConfigurationFactory;
import com.ds.apollo.er.crawler.config.CrawlConnectionsConfigurationProtos.CrawlConnectionsConfiguration;
import com.ds.apollo.er.crawler.config.CrawlConnectionsConfigurationProtos.EnoviaServerConnectionConfiguration;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The connections configuration file (protobuf JSON) read into the server and Kafka settings the crawler uses. */
class CrawlConnectionsConfigurationHelperTest {

    @TempDir
    Path dir;

    private CrawlConnectionsConfiguration make(final String json) throws IOException {
        final Path file = dir.resolve("connections.json");
        Files.writeString(file, json);
        return CrawlConnectionsConfigurationFactory.make(file);
    }

    @Test
    void readsServerAndKafkaSettings() throws Exception {
        final CrawlConnectionsConfiguration configuration = make("{\"serverConnections\": ["
                + "{\"url\": \"file:/db1\", \"contextUsername\": \"u1\", \"contextRole\": \"r1\", \"useUserAgentAuth\": true},"
                + "{\"url\": \"file:/db2\"}],"
                + "\"kafka_servers_configuration\": {\"addresses\": [\"k1:9092\", \"k2:9093\"], \"properties\": {\"acks\": \"all\"}}}");
        final EnoviaServerConnectionConfiguration server = CrawlConnectionsConfigurationHelper.findNearestEnoviaServerConnection(configuration);
        assertEquals("file:/db1", CrawlConnectionsConfigurationHelper.getEnoviaServerUrl(server));
        assertEquals("u1", server.getContextUsername());
        assertEquals("r1", server.getContextRole());
        assertTrue(server.getUseUserAgentAuth());
        assertEquals(List.of("k1:9092", "k2:9093"), CrawlConnectionsConfigurationHelper.getKafkaServersAddresses(configuration));
        assertEquals(Map.of("acks", "all"), CrawlConnectionsConfigurationHelper.getKafkaServersProperties(configuration));

        final CrawlConnectionsConfiguration sample = CrawlConnectionsConfigurationFactory.make(Paths.get("stubs/sample/crawl-connections.json"));
        assertEquals("reader", CrawlConnectionsConfigurationHelper.findNearestEnoviaServerConnection(sample).getContextRole());
        assertTrue(CrawlConnectionsConfigurationHelper.getKafkaServersAddresses(sample).isEmpty());
        assertTrue(CrawlConnectionsConfigurationHelper.getKafkaServersProperties(sample).isEmpty());
        assertFalse(sample.hasKafkaServersConfiguration());
    }

    @Test
    void malformedOrIncompleteFilesAreRefused() throws Exception {
        assertThrows(IOException.class, () -> make("{\"serverConnections\": ["));
        assertThrows(IOException.class, () -> make("{\"servers\": []}"));
        assertThrows(IllegalStateException.class, () -> CrawlConnectionsConfigurationHelper.findNearestEnoviaServerConnection(make("{}")));
        assertThrows(IllegalArgumentException.class, () -> CrawlConnectionsConfigurationHelper.getEnoviaServerUrl(
                CrawlConnectionsConfigurationHelper.findNearestEnoviaServerConnection(make("{\"serverConnections\": [{}]}"))));
    }
}
