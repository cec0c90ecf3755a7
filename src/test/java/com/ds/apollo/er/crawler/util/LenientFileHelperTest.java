package com.ds.apollo.er.crawler.util;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only a source that disappears is forgiven; any other copy failure reaches the caller.
 */
class LenientFileHelperTest {

    private static final Logger LOGGER = LoggerFactory.getLogger(LenientFileHelperTest.class);

    @TempDir
    Path dir;

    @Test
    void copyFailureOfAnExistingSourceIsThrown() throws IOException {
        final Path srcDir = Files.createDirectories(dir.resolve("src"));
        // The source exists, so the failure below is not the forgiven case of a source that
        // disappears.
        final File srcFile = Files.writeString(srcDir.resolve("a.txt"), "a").toFile();
        // A destination under a plain file cannot be created.
        final File plainFile = Files.writeString(dir.resolve("plain"), "p").toFile();

        // The error surfaces as an IOException instead of being logged and swallowed.
        assertThrows(IOException.class, () -> LenientFileHelper.copyFile(LOGGER, srcFile, new File(plainFile, "a.txt"), false));
        // Directory copies follow the same rule.
        assertThrows(IOException.class, () -> LenientFileHelper.copyDirectory(LOGGER, srcDir.toFile(), new File(plainFile, "dest"), false));
    }
}
