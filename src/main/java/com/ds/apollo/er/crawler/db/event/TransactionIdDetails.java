package com.ds.apollo.er.crawler.db.event;

import com.ds.apollo.er.crawler.util.Strings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * A transaction id decoded in its various parts (transaction/physical id, partition number and total nr of partitions)
 */
public class TransactionIdDetails {

    /**
     * The greedy first group takes the last "_partition_N_M" suffix, so an id such as
     * "a_partition_1_2_partition_2_3" yields base "a_partition_1_2", partition 2 of 3.
     */
    private static final Pattern TRANSACTION_ID_PARTITION_PATTERN = Pattern.compile("^(.+)_partition_(\\d+)_(\\d+)$");

    @Nonnull
    private final String transactionId;
    @Nonnull
    private final String physicalTransactionId;
    private final int partitionId;
    private final int nbPartitions;

    /**
     * Default constructor, parsing the given transaction ID.
     * 
     * @param physicalTransactionId the NON null and NON empty transaction ID (possibly a partition ID)
     */
    public TransactionIdDetails(String physicalTransactionId) {
        this.transactionId = Strings.requireNotNullOrEmpty(physicalTransactionId, "transactionId");
        Matcher matcher = TRANSACTION_ID_PARTITION_PATTERN.matcher(physicalTransactionId);
        // With three groups in the pattern, groupCount is always 3 whenever the pattern matches.
        if (matcher.matches() && (matcher.groupCount() >= 3)) {
            this.physicalTransactionId = matcher.group(1);
            // The digits may exceed the int range, in which case parseInt throws
            // NumberFormatException.
            this.partitionId = Integer.parseInt(matcher.group(2));
            this.nbPartitions = Integer.parseInt(matcher.group(3));
        } else {
            // An id without a partition suffix counts as a single partition, numbered 1 of 1.
            this.physicalTransactionId = physicalTransactionId;
            this.nbPartitions = 1;
            this.partitionId = 1;
        }
    }

    public int getNbPartitions() {
        return nbPartitions;
    }

    public int getPartitionId() {
        return partitionId;
    }

    public String getPhysicalTransactionId() {
        return physicalTransactionId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    @Override
    public String toString() {
        return "TransactionIdDetails [transactionId=" + transactionId + ", physicalTransactionId=" + physicalTransactionId + ", partitionId=" + partitionId + ", nbPartitions=" + nbPartitions + "]";
    }
}
