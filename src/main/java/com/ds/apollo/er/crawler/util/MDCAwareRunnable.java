package com.ds.apollo.er.crawler.util;

import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.MDC;

/**
 * Runnable that runs {@link #_run()} with the slf4j MDC of the thread that created it, and gives the running thread
 * its own MDC back afterwards.
 */
public abstract class MDCAwareRunnable implements Runnable {

  /**
   * Captured at construction, on the creating thread, not when run starts; null when that thread
   * had no MDC.
   */
  @Nullable
  private final Map<String, String> mdcContext = MDC.getCopyOfContextMap();

  @Override
  public final void run() {
    final Map<String, String> previous = MDC.getCopyOfContextMap();
    setContextMap(this.mdcContext);
    try {
      _run();
    } finally {
      // Restores the previous MDC even when _run throws, so a pooled thread does not keep the
      // task's context.
      setContextMap(previous);
    }
  }

  protected abstract void _run();

  private static void setContextMap(@Nullable final Map<String, String> contextMap) {
    if (contextMap == null)
      MDC.clear();
    else
      MDC.setContextMap(contextMap);
  }

}
