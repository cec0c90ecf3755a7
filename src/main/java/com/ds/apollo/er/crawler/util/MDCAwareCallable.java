package com.ds.apollo.er.crawler.util;

import java.util.Map;
import java.util.concurrent.Callable;

import javax.annotation.Nullable;

import org.slf4j.MDC;

/**
 * Callable that runs {@link #_call()} with the slf4j MDC of the thread that created it, and gives the calling
 * thread its own MDC back afterwards.
 */
public abstract class MDCAwareCallable<T> implements Callable<T> {

  /**
   * Captured at construction, on the creating thread, not when call runs; null when that thread
   * had no MDC.
   */
  @Nullable
  private final Map<String, String> mdcContext = MDC.getCopyOfContextMap();

  @Override
  public final T call() throws Exception {
    final Map<String, String> previous = MDC.getCopyOfContextMap();
    setContextMap(this.mdcContext);
    try {
      return _call();
    } finally {
      // Restores the previous MDC even when _call throws, so a pooled thread does not keep the
      // task's context.
      setContextMap(previous);
    }
  }

  protected abstract T _call() throws Exception;

  private static void setContextMap(@Nullable final Map<String, String> contextMap) {
    if (contextMap == null)
      MDC.clear();
    else
      MDC.setContextMap(contextMap);
  }

}
