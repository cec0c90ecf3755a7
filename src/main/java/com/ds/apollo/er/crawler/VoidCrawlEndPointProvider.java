package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.endpoint.CrawlEndPoints;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;

/**
 * Gives every tenant a new void endpoint. The producer id is ignored.
 */
public class VoidCrawlEndPointProvider implements ICrawlEndPointProvider {
    @Override
    public ICrawlEndPoint provideCrawlEndPoint(String producerId) {
        return CrawlEndPoints.newVoidCrawlEndPoint();
    }
}
