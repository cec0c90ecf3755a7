package com.ds.apollo.er.crawler.util;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Reference counted value. The creator holds the first reference (count 1), dropped with {@link #release()}; every
 * {@link #acquireReference()} adds one, dropped when that reference is closed. When the count reaches 0,
 * {@link #close()} is called once and no reference can be acquired any more.
 */
@ThreadSafe
public abstract class RefCounted<T> {

  @Nonnull
  private final T value;

  /**
   * Starts at 1 for the creator's reference, which release drops.
   */
  private int refCount = 1;

  public RefCounted(final T value) {
    this.value = Objects.requireNonNull(value, "value");
  }

  /**
   * Called once, when the last reference is released.
   */
  protected abstract void close();

  /**
   * @throws IllegalStateException if the count already reached 0
   */
  public synchronized Reference<T> acquireReference() {
    if (this.refCount <= 0)
      throw new IllegalStateException("Value already released");

    ++this.refCount;
    // One flag per reference, so closing the same reference twice releases only once.
    final AtomicBoolean closed = new AtomicBoolean(false);
    return new Reference<T>() {
      @Override
      public T get() {
        return value;
      }

      @Override
      public void close() {
        // A second close of the same reference does not count twice
        if (closed.compareAndSet(false, true))
          RefCounted.this.release();
      }
    };
  }

  /**
   * Drops one reference and calls {@link #close()} when it was the last one.
   *
   * @return this
   * @throws IllegalStateException if the count already reached 0
   */
  public RefCounted<T> release() {
    final boolean last;
    synchronized (this) {
      if (this.refCount <= 0)
        throw new IllegalStateException("Value already released");

      // The count reaches 0 only once; any later call throws above, so close runs at most once.
      last = --this.refCount == 0;
    }
    // close runs outside the lock, so other threads calling acquireReference or getRefCount are
    // not blocked while it runs.
    if (last)
      close();

    return this;
  }

  public synchronized int getRefCount() {
    return this.refCount;
  }

}
