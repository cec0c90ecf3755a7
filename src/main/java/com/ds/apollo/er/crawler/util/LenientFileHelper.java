/*
 * Wraps Commons IO copies so that a source vanishing or changing during the copy is logged instead
 * of thrown. A missing source only produces a warning. A FileNotFoundException, or an IOException
 * whose text contains "Failed to copy full contents", causes one retry, and a failure of that
 * retry is logged and swallowed. Other IO failures are logged and rethrown. copyFileToDirectory
 * checks its target and delegates to copyFile.
 */
package com.ds.apollo.er.crawler.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Objects;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

/**
 * Copy files and directories but no longer throwing exceptions if the copied file does not exist
 * anymore.
 *
 */
public class LenientFileHelper {

  private LenientFileHelper() {}

  /**
   * A destination that exists as a plain file is rejected with IllegalArgumentException before
   * anything is copied; a missing destination is handed to FileUtils as is.
   */
  public static final void copyDirectory(Logger logger, File srcDir, File destDir, boolean preserveFileDate)
      throws IOException {
    Objects.requireNonNull(logger, "logger");
    Objects.requireNonNull(srcDir, "srcDir");
    Objects.requireNonNull(destDir, "destDir");

    if (destDir.exists() && !destDir.isDirectory()) {
      throw new IllegalArgumentException(destDir.getAbsolutePath() + " is not a directory");
    }

    if (!srcDir.exists()) {
      logger.warn("Directory to copy does not exist: " + srcDir.getAbsolutePath());
    } else {
      // Only one retry is made. Failures after the retry are logged instead of thrown; other IO
      // failures are thrown.
      boolean retry = false;

      try {
        FileUtils.copyDirectory(srcDir, destDir, preserveFileDate);
      } catch (FileNotFoundException e) {
        logger.warn(e.getMessage() + " The file may have disapeared during copy, retrying: in "
            + srcDir.getAbsolutePath());
        retry = true;
      } catch (IOException e) {
        // The match is on the exception text, so it relies on the message Commons IO uses when the
        // copied size differs from the source size.
        if (e.toString().indexOf("Failed to copy full contents") != -1) {
          logger.warn("A file size changed while copying, retrying: in " + srcDir.getAbsolutePath());
          retry = true;
        } else {
          logger.error("Failed top copy directory: " + srcDir.getAbsolutePath(), e);
          throw e;
        }
      }
      
      // Retry the copy in case we had a specific IOException
      if (retry) {
        try {
          FileUtils.copyDirectory(srcDir, destDir, preserveFileDate);
        } catch (IOException e) {
          logger.error("Still failed to copy directory, bailing out: " + srcDir.getAbsolutePath(), e);
        }
      }
    }
  }

  /**
   * A missing source is only warned about. After a failure the source is checked again, and if it
   * is gone any IOException is reduced to a warning.
   */
  public static final void copyFile(Logger logger, File srcFile, File destFile, boolean preserveFileDate)
      throws IOException {
    Objects.requireNonNull(logger, "logger");
    Objects.requireNonNull(srcFile, "srcFile");
    Objects.requireNonNull(destFile, "destFile");
    if (!srcFile.exists()) {
      logger.warn("File to copy does not exist: '" + srcFile.getAbsolutePath() + "'");
    } else {
      try {
        FileUtils.copyFile(srcFile, destFile, preserveFileDate);
      } catch (IOException e) {// the source file may have been deleted while copying
        if (!srcFile.exists()) {
          logger.warn("File disappeared while copying: '" + srcFile.getAbsolutePath() + "'");
        } else if (e.toString().indexOf("Failed to copy full contents") != -1) {
          logger.warn("File size changed while copying, retrying: '" + srcFile.getAbsolutePath() + "'");
          try {
            FileUtils.copyFile(srcFile, destFile, preserveFileDate);
          } catch (IOException e1) {
            logger.error("Still failed to copy file, bailing out: '" + srcFile.getAbsolutePath() + "'", e1);
          }
        } else {
          logger.error("Failed to copy file: '" + srcFile.getAbsolutePath() + "'", e);
          throw e;
        }
      }
    }
  }

  /**
   * The target file keeps the source's name: srcFile /a/b.txt with destDir /out copies to
   * /out/b.txt.
   */
  public static final void copyFileToDirectory(Logger logger, File srcFile, File destDir, boolean preserveFileDate)
      throws IOException {
    Objects.requireNonNull(logger, "logger");
    Objects.requireNonNull(srcFile, "srcFile");
    Objects.requireNonNull(destDir, "destDir");

    if (destDir.exists() && !destDir.isDirectory()) {
      throw new IllegalArgumentException("'" + destDir.getAbsolutePath() + "' is not a directory");
    }

    if (!srcFile.exists()) {
      logger.warn("File to copy does not exist: '" + srcFile.getAbsolutePath() + "'");
    } else {
      copyFile(logger, srcFile, new File(destDir, srcFile.getName()), preserveFileDate);
    }
  }

}
