package com.ds.apollo.er.crawler.dset;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Objects;

import org.apache.commons.io.file.PathUtils;
import org.slf4j.Logger;

/**
 * Helpers on {@link CrawlDataSet}s.
 */
public final class CrawlDataSets {

    private CrawlDataSets() {
    }

    /**
     * Deletes the directory of the data set with all its partitions (nothing to do if it does not exist).
     */
    public static void delete(Logger logger, CrawlDataSet dataSet) throws IOException {
        Objects.requireNonNull(logger, "logger");
        Objects.requireNonNull(dataSet, "dataSet");
        // Removes every file under the root, including ".tmp" partitions that writers may still be
        // filling.
        if (Files.exists(dataSet.getRootPath())) {
            PathUtils.deleteDirectory(dataSet.getRootPath());
            logger.info("Deleted data set '{}' [dir='{}']", dataSet.getId(), dataSet.getRootPath().toAbsolutePath());
        } else {
            logger.debug("Data set '{}' does not exist, nothing to delete", dataSet.getId());
        }
    }
}
