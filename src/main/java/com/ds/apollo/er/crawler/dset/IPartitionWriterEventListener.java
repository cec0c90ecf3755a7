package com.ds.apollo.er.crawler.dset;

import java.nio.file.Path;

/**
 * Listener of the partitions completed by a {@link PartitionWriter}.
 */
public interface IPartitionWriterEventListener {
    /**
     * Called once a partition file has been completely written.
     *
     * @param partitionedSetName id of the data set
     * @param partitionName id of the partition
     * @param description partition type id
     * @param file partition file
     * @param writtenValues number of values in the partition
     * @param fileSize size of the file in bytes
     */
    void onNewPartitionWritten(String partitionedSetName, String partitionName, String description, Path file, int writtenValues, long fileSize);
}
