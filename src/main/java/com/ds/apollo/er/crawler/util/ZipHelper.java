/*
 * Writes a directory tree into a ZIP stream. listDirectory gathers files and subdirectories, each
 * directory listed before its contents. createZip then adds one entry per accepted item, named
 * relative to the source directory, or to its parent when the root folder is included. It returns
 * the number of entries written, and an otherwise empty archive gets a one-byte placeholder entry.
 * Closing the ZipOutputStream also closes the caller's stream.
 */
package com.ds.apollo.er.crawler.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipHelper {

  private ZipHelper() {}

  public static int createZip(File sourceDir, OutputStream out, boolean includeRoot) throws IOException {
    return createZip(sourceDir, out, includeRoot, null);
  }

  public static int createZip(File sourceDir, OutputStream out, boolean includeRoot, FilenameFilter filter)
      throws IOException {

    final Collection<File> sources = listDirectory(sourceDir, true, true);
    int entryCount = 0;

    // Archive all files (skip files rejected by the filter)
    try (final ZipOutputStream zipOut = new ZipOutputStream(out)) {
      final byte[] buffer = new byte[1024];

      // Example: sourceDir /data/logs gives prefix 11, so /data/logs/a.txt becomes "a.txt". With
      // includeRoot the prefix drops by 5 to 6, giving "logs/a.txt".
      int prefix = sourceDir.getAbsolutePath().length() + 1;
      if (includeRoot) {
        prefix -= sourceDir.getName().length() + 1;

        // Add archive root folder to the zip
        zipOut.putNextEntry(new ZipEntry(sourceDir.getName() + '/'));
        entryCount++;
      }

      for (File file : sources) {

        // The filter gets the parent directory and the name. A rejected directory is skipped, but
        // its contents are already listed and are each tested on their own.
        if (filter != null && !filter.accept(file.getParentFile(), file.getName())) {
          // skip this file
        } else {

          entryCount++;

          // Create a relative path from new ZIP
          final String filePath = file.getAbsolutePath().substring(prefix).replace('\\', '/');

          if (file.isDirectory()) {
            // Create empty folder entry
            // Add last separator to make sure the entry is a directory
            zipOut.putNextEntry(new ZipEntry(filePath.endsWith("/") ? filePath : filePath + '/'));
            zipOut.closeEntry();
          } else {
            zipOut.putNextEntry(new ZipEntry(filePath));
            // Copy the file into the ZIP
            try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file.getAbsolutePath()))) {
              int len;
              while ((len = in.read(buffer)) > 0) {
                zipOut.write(buffer, 0, len);
              }
              zipOut.closeEntry();
            }
          }
        }
      }

      // Create at least one entry so the ZIP is not empty
      if (entryCount == 0) {
        zipOut.putNextEntry(new ZipEntry("empty"));
        zipOut.write(0);
        zipOut.closeEntry();
      }
    }

    return entryCount;
  }

  /**
   * Returns an empty list for a non-directory or when listFiles yields null. Entries that are
   * neither file nor directory are skipped.
   */
  private static final Collection<File> listDirectory(File dir, boolean includeDirectories, boolean recurse) {
    final List<File> result = new ArrayList<>();

    if (!dir.isDirectory())
      return result;

    final File[] filesAndDirs = dir.listFiles();
    if (filesAndDirs != null) {
      for (final File file : filesAndDirs) {
        if (file.isFile()) {
          result.add(file);
        } else if (file.isDirectory()) {
          if (includeDirectories)
            result.add(file);
          if (recurse)
            result.addAll(listDirectory(file, includeDirectories, recurse));
        }
      }
    }

    return result;
  }
}
