/*
 * Holds the crawler tuning settings as plain mutable fields whose initialisers give the defaults,
 * so a no-argument instance is usable as is. Setters store any value without checks, and
 * Validator.CrawlerConfigurationValidator reports the unusable ones afterwards. copy and toString
 * both walk every field, so a field added here must be added to each of them too.
 */
package com.ds.apollo.er.crawler.config.v2;

/**
 * Persisted crawler tuning settings. A new instance holds usable defaults.
 */
public class CrawlerConfiguration {

    /**
     * Zero until a setter stores a time; nothing in this class updates it on its own.
     */
    private long lastModificationTimeInEpochMilli = 0L;

    /** Period of the incremental crawl iterations. */
    private long incrementalCrawlIntervalInMilli = 30_000L;

    /**
     * Defaults to 100; the validator reports zero or a negative count.
     */
    private int maxCompletedCrawlJobStatuses = 100;

    /**
     * Defaults to 4 and is the one count the validator leaves unchecked, so zero or a negative
     * value passes validation.
     */
    private int nbParallelCrawlJobs = 4;

    /**
     * Defaults to 100; must stay above 0 to pass validation.
     */
    private int maxQueuedCrawlJobs = 100;

    /**
     * Defaults to 4 threads; must stay above 0 to pass validation.
     */
    private int nbDataLoaderThreads = 4;

    /**
     * Off unless set; the validator does not check this flag.
     */
    private boolean enableOwnershipVectorsUpdaterService = false;

    /**
     * Defaults to 10,000; must stay above 0 to pass validation.
     */
    private int maxEventsPerTransaction = 10_000;

    private boolean computeTenantStats = false;

    public CrawlerConfiguration() {
    }

    /**
     * Every field is a primitive, so copying them one by one gives an instance that shares no
     * state with this one, and changing the copy never affects the original.
     */
    public CrawlerConfiguration copy() {
        final CrawlerConfiguration result = new CrawlerConfiguration();
        result.lastModificationTimeInEpochMilli = this.lastModificationTimeInEpochMilli;
        result.incrementalCrawlIntervalInMilli = this.incrementalCrawlIntervalInMilli;
        result.maxCompletedCrawlJobStatuses = this.maxCompletedCrawlJobStatuses;
        result.nbParallelCrawlJobs = this.nbParallelCrawlJobs;
        result.maxQueuedCrawlJobs = this.maxQueuedCrawlJobs;
        result.nbDataLoaderThreads = this.nbDataLoaderThreads;
        result.enableOwnershipVectorsUpdaterService = this.enableOwnershipVectorsUpdaterService;
        result.maxEventsPerTransaction = this.maxEventsPerTransaction;
        result.computeTenantStats = this.computeTenantStats;
        return result;
    }

    public long getLastModificationTimeInEpochMilli() {
        return this.lastModificationTimeInEpochMilli;
    }

    public void setLastModificationTimeInEpochMilli(long lastModificationTimeInEpochMilli) {
        this.lastModificationTimeInEpochMilli = lastModificationTimeInEpochMilli;
    }

    public long getIncrementalCrawlIntervalInMilli() {
        return this.incrementalCrawlIntervalInMilli;
    }

    /**
     * Any long is stored here; the validator rejects only negative values, so zero passes.
     */
    public void setIncrementalCrawlIntervalInMilli(long incrementalCrawlIntervalInMilli) {
        this.incrementalCrawlIntervalInMilli = incrementalCrawlIntervalInMilli;
    }

    public int getMaxCompletedCrawlJobStatuses() {
        return this.maxCompletedCrawlJobStatuses;
    }

    public void setMaxCompletedCrawlJobStatuses(int maxCompletedCrawlJobStatuses) {
        this.maxCompletedCrawlJobStatuses = maxCompletedCrawlJobStatuses;
    }

    public int getNbParallelCrawlJobs() {
        return this.nbParallelCrawlJobs;
    }

    public void setNbParallelCrawlJobs(int nbParallelCrawlJobs) {
        this.nbParallelCrawlJobs = nbParallelCrawlJobs;
    }

    public int getMaxQueuedCrawlJobs() {
        return this.maxQueuedCrawlJobs;
    }

    public void setMaxQueuedCrawlJobs(int maxQueuedCrawlJobs) {
        this.maxQueuedCrawlJobs = maxQueuedCrawlJobs;
    }

    public int getNbDataLoaderThreads() {
        return this.nbDataLoaderThreads;
    }

    public void setNbDataLoaderThreads(int nbDataLoaderThreads) {
        this.nbDataLoaderThreads = nbDataLoaderThreads;
    }

    public boolean isEnableOwnershipVectorsUpdaterService() {
        return this.enableOwnershipVectorsUpdaterService;
    }

    public void setEnableOwnershipVectorsUpdaterService(boolean enableOwnershipVectorsUpdaterService) {
        this.enableOwnershipVectorsUpdaterService = enableOwnershipVectorsUpdaterService;
    }

    public int getMaxEventsPerTransaction() {
        return this.maxEventsPerTransaction;
    }

    public void setMaxEventsPerTransaction(int maxEventsPerTransaction) {
        this.maxEventsPerTransaction = maxEventsPerTransaction;
    }

    public boolean isComputeTenantStats() {
        return this.computeTenantStats;
    }

    public void setComputeTenantStats(boolean computeTenantStats) {
        this.computeTenantStats = computeTenantStats;
    }

    @Override
    public String toString() {
        // Wraps each value in quotes, e.g. nbParallelCrawlJobs='4' for a new instance.
        return "CrawlerConfiguration [lastModificationTimeInEpochMilli='" + this.lastModificationTimeInEpochMilli
                + "', incrementalCrawlIntervalInMilli='" + this.incrementalCrawlIntervalInMilli
                + "', maxCompletedCrawlJobStatuses='" + this.maxCompletedCrawlJobStatuses
                + "', nbParallelCrawlJobs='" + this.nbParallelCrawlJobs
                + "', maxQueuedCrawlJobs='" + this.maxQueuedCrawlJobs
                + "', nbDataLoaderThreads='" + this.nbDataLoaderThreads
                + "', enableOwnershipVectorsUpdaterService='" + this.enableOwnershipVectorsUpdaterService
                + "', maxEventsPerTransaction='" + this.maxEventsPerTransaction
                + "', computeTenantStats='" + this.computeTenantStats + "']";
    }
}
