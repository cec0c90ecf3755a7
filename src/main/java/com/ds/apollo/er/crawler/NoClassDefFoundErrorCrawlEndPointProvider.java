package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;

/**
 * Test {@link ICrawlEndPointProvider} implementation that throws a NoClassDefFoundError when calling
 * {@link #provideCrawlEndPoint(String)} method.
 *
 */
public class NoClassDefFoundErrorCrawlEndPointProvider implements ICrawlEndPointProvider {

  /**
   * Used to check how callers react to an Error, rather than an Exception, during end-point
   * creation.
   */
  public NoClassDefFoundErrorCrawlEndPointProvider() {
    super();
  }

  @Override
  public ICrawlEndPoint provideCrawlEndPoint(String producerId) {
    // An Error is thrown, so catch blocks for Exception do not intercept it.
    throw new NoClassDefFoundError("test");
  }
}
