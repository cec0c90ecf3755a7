/*
 * Holds the type and value count read from a partition's first line, without loading its values.
 */
package com.ds.apollo.er.crawler.dset;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Header of a partition: its type and number of values.
 */
public class PartitionHeader {
    @Nonnull
    private final CrawlDataSet.PartitionType type;
    /**
     * The count written when the partition was completed; it is not checked to be non-negative.
     */
    private final int nbDataValues;

    public PartitionHeader(CrawlDataSet.PartitionType type, int nbDataValues) {
        this.type = Objects.requireNonNull(type, "type");
        this.nbDataValues = nbDataValues;
    }

    public CrawlDataSet.PartitionType getType() {
        return type;
    }

    public int getNbDataValues() {
        return nbDataValues;
    }

    @Override
    public String toString() {
        return "PartitionHeader [type='" + type + "', nbDataValues='" + nbDataValues + "']";
    }
}
