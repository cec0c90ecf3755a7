package com.ds.apollo.er.crawler.util;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;

/**
 * Runs one task on its own (daemon) thread; {@link #terminate()} interrupts the task and waits until it has ended.
 * An exception thrown by the task is logged through the given logger.
 */
@ThreadSafe
public class AsyncTaskExecutor {

  @Nonnull
  private final Logger logger;

  @Nonnull
  private final Thread thread;

  /**
   * Guarded by this; it makes sure the thread is started at most once.
   */
  private boolean started = false;

  public AsyncTaskExecutor(final Logger logger, final Runnable task, final String threadName) {
    this.logger = Objects.requireNonNull(logger, "logger");
    this.thread = new Thread(Objects.requireNonNull(task, "task"), Strings.requireNotNullOrEmpty(threadName, "threadName"));
    // Daemon so that a task still running does not keep the JVM alive.
    this.thread.setDaemon(true);
    this.thread.setUncaughtExceptionHandler(new LogUncaughtExceptionHandler(logger));
  }

  /**
   * Starts the task.
   *
   * @throws IllegalStateException if already started
   */
  public synchronized void execute() {
    if (this.started)
      throw new IllegalStateException("Task already started [thread='" + this.thread.getName() + "']");

    this.started = true;
    this.thread.start();
  }

  /**
   * Interrupts the task if it is still running and waits for its end. Does nothing if the task was never started.
   */
  public synchronized void terminate() {
    // Joining its own thread would wait forever, so terminate called from within the task returns
    // at once.
    if (!this.started || this.thread == Thread.currentThread())
      return;

    if (this.thread.isAlive()) {
      this.logger.debug("Terminating task [thread='{}']", this.thread.getName());
      this.thread.interrupt();
    }
    try {
      this.thread.join();
    } catch (InterruptedException e) {
      // Restores the interrupt flag for the caller; the task may still be running at this point.
      Thread.currentThread().interrupt();
      this.logger.warn("Interrupted while waiting for the end of task [thread='{}']", this.thread.getName());
    }
  }

}
