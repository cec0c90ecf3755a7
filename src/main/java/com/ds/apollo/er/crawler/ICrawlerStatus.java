/*
 * Status of a crawler: crawl job statuses plus its start time in epoch milliseconds.
 */
package com.ds.apollo.er.crawler;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public interface ICrawlerStatus extends ICrawlJobsStatusesProvider {

  public long getStartTimeInEpochMilli();
}
