package com.ds.apollo.er.crawler.util;

/**
 * Handle to a shared or owned value; closing (or releasing) it gives the value back. Close it exactly once.
 */
public interface Reference<T> extends AutoCloseable {

  T get();

  @Override
  void close();

  /**
   * Same as {@link #close()}.
   */
  default void release() {
    // Lets callers use either name; implementations override only close.
    close();
  }

}
