package com.ds.apollo.er.crawler.util;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Orderly executor shutdown with logging.
 */
public final class ExecutorServiceHelper {

  /**
   * Stops accepting tasks and waits up to the timeout for the running and queued tasks; when they are not done by
   * then, running tasks are interrupted and queued tasks are dropped. A zero timeout therefore does not wait.
   */
  public static void shutdown(final Logger logger, final ExecutorService executorService, final long timeout,
      final TimeUnit unit) {
    Objects.requireNonNull(logger, "logger");
    Objects.requireNonNull(executorService, "executorService");
    Objects.requireNonNull(unit, "unit");

    executorService.shutdown();
    try {
      // With a zero or negative timeout, awaitTermination returns at once, so unfinished tasks are
      // interrupted right away.
      if (!executorService.awaitTermination(timeout, unit)) {
        // Tasks that ignore interruption may still be running when this returns; there is no
        // second wait.
        final List<Runnable> dropped = executorService.shutdownNow();
        logger.debug("Executor service not terminated after {} {}, interrupted running tasks [droppedTasks='{}']",
            timeout, unit, dropped.size());
      }
    } catch (InterruptedException e) {
      // Interrupted while waiting: stops the tasks at once and restores the flag for the caller.
      executorService.shutdownNow();
      Thread.currentThread().interrupt();
      logger.warn("Interrupted while waiting for executor service termination, interrupted running tasks");
    }
  }

  private ExecutorServiceHelper() {}

}
