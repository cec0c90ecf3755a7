package com.ds.apollo.er.crawler.job;

import com.ds.apollo.er.crawler.db.IRecordIteratorEventListener;
import com.ds.apollo.er.crawler.endpoint.ICrawlEndPointEventListener;

/**
 * Entry point for all events raised during a crawl.
 */
public interface ICrawlEventListener extends ICrawlEndPointEventListener, IRecordIteratorEventListener {
}
