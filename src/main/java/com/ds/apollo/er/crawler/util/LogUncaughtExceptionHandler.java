package com.ds.apollo.er.crawler.util;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.slf4j.Logger;

/**
 * Logs uncaught exceptions as errors. Exceptions of an ignored class (or a subclass of one), e.g. a cancellation,
 * are logged at debug level only.
 */
public class LogUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

  @Nonnull
  private final Logger logger;

  @Nonnull
  private final List<Class<? extends Throwable>> ignored;

  @SafeVarargs
  public LogUncaughtExceptionHandler(final Logger logger, final Class<? extends Throwable>... ignored) {
    this.logger = Objects.requireNonNull(logger, "logger");
    // The varargs array is copied, so later changes to it have no effect; a null element fails
    // here.
    this.ignored = List.copyOf(Arrays.asList(Objects.requireNonNull(ignored, "ignored")));
  }

  @Override
  public void uncaughtException(final Thread thread, final Throwable throwable) {
    for (final Class<? extends Throwable> ignoredClass : this.ignored) {
      // isInstance matches subclasses too; the first matching class ends the search.
      if (ignoredClass.isInstance(throwable)) {
        this.logger.debug("Ignored exception in thread '{}': '{}'", thread.getName(), throwable.toString());
        return;
      }
    }
    // Passing the throwable as the last argument makes slf4j log its stack trace as well.
    this.logger.error("Uncaught exception in thread '{}': '{}'", thread.getName(), throwable.getMessage(), throwable);
  }

}
