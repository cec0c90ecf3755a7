package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.endpoint.ICrawlEndPoint;
import com.ds.apollo.er.crawler.util.Reference;

import javax.annotation.concurrent.ThreadSafe;

/**
 * Tenant {@link Reference} to a {@link ICrawlEndPoint} provider.
 * <p>
 * To acquire a {@link ICrawlEndPoint}, you should use the
 * {@link #acquireCrawlEndPoint(String)} method which returns a ready to use
 * {@link ICrawlEndPoint} object.
 * <p>
 * Once you have finished to use it, you must release it by calling the
 * {@link Reference#close()} method.
 * <p>
 * Instances of the acquired {@link ICrawlEndPoint} implementations must
 * implement the {@link ICrawlEndPoint#equals(Object)} method because a
 * {@link ICrawlEndPoint} can be acquired many times in a lock-free fashion. And so
 * any operation is allowed, except storing a {@link ICrawlEndPoint} in an unordered
 * collection; a {@link Map} or a {@link Set} for example.
 *
 */
@ThreadSafe
public interface ICrawlEndPointReferenceProvider {

  /**
   * Acquires a new connection to the tenant end-point.
   * <p>
   * The acquired {@link ICrawlEndPoint} can be used directly as is. But once you
   * are done with it, you must call the {@link Reference#close()} method to
   * release it.
   * <p>
   * Note: Instances of the acquired {@link ICrawlEndPoint} implementations must
   * implement the {@link ICrawlEndPoint#equals(Object)} method because a
   * {@link ICrawlEndPoint} can be acquired many times in a lock-free fashion. And
   * so any operation is allowed, except storing a {@link ICrawlEndPoint} in an
   * unordered collection; a {@link Map} or a {@link Set} for example.
   * 
   * @param tenant String, not null
   * @return the acquired Crawl End Point reference, not null
   */
  public Reference<ICrawlEndPoint> acquireCrawlEndPoint(String tenant);
}
