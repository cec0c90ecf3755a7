package com.ds.apollo.crawler.config;

import com.ds.apollo.er.crawler.config.CrawlConnectionsConfigurationProtos.CrawlConnectionsConfiguration;
import com.google.protobuf.util.JsonFormat;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Reads the connections configuration file: the protobuf JSON form of {@link CrawlConnectionsConfiguration}
 * (UTF-8, field names in lowerCamelCase or as in the .proto). Unknown fields are rejected.
 */
public final class CrawlConnectionsConfigurationFactory {

    /**
     * @throws IOException
     *             if the file cannot be read or is not a valid configuration (
     *             {@link com.google.protobuf.InvalidProtocolBufferException})
     */
    public static CrawlConnectionsConfiguration make(Path path) throws IOException {
        // A null path fails here with the parameter name, before any file access is tried.
        Objects.requireNonNull(path, "path");
        final CrawlConnectionsConfiguration.Builder builder = CrawlConnectionsConfiguration.newBuilder();
        try (final Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            // The default parser, without ignoringUnknownFields, fails on unknown fields with
            // InvalidProtocolBufferException. That is an IOException, so it leaves through the
            // method's throws clause unwrapped.
            JsonFormat.parser().merge(reader, builder);
        }
        // The reader is closed before the build, so a build failure holds no open file.
        return builder.build();
    }

    private CrawlConnectionsConfigurationFactory() {
        // Utility class
    }
}
