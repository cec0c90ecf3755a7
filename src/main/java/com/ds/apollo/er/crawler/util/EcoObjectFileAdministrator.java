/*
 * Stores one object of the configured class as a JSON-suffixed file in a storage directory and
 * reads it back, using the library's ObjectMapper. fileExists, readFile and writeFile all derive
 * the same path from the class's simple name. They are synchronized on the instance, so calls
 * through one administrator never interleave. writeFile serializes to a sibling temporary file and
 * then moves it over the destination, so the final file is replaced in one step rather than
 * written in place.
 */
package com.ds.apollo.er.crawler.util;

import com.exalead.eco.ObjectMapper;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.slf4j.Logger;

/**
 * Eco object file administration helper.
 */
public class EcoObjectFileAdministrator<T> {

  private static final String TMP_FILE_EXT = ".tmp";

  private static final String FILE_EXT = ".json";

  @Nonnull
  private final Logger logger;

  @Nonnull
  private final Path storagePath;

  @Nonnull
  private final ObjectMapper ecoObjectMapper;

  @Nonnull
  private final Class<T> ecoObjClass;
  
  public EcoObjectFileAdministrator(final Logger logger, Path storagePath, Class<T> ecoObjClass) {
    this.logger = Objects.requireNonNull(logger, "logger");
    this.storagePath = Objects.requireNonNull(storagePath, "storagePath");
    this.ecoObjClass = Objects.requireNonNull(ecoObjClass, "ecoObjClass");
    this.ecoObjectMapper = new ObjectMapper(true);
  }

  public synchronized boolean fileExists() {
    final Path ecoObjectFilePath = getEcoObjectFilePath(this.ecoObjClass);
    if (this.logger.isDebugEnabled())
      this.logger.debug("Check if Eco object file '{}' exists", ecoObjectFilePath.toAbsolutePath().toString());

    return Files.exists(ecoObjectFilePath);
  }
  
  /**
   * When the file is absent, Files.newInputStream throws NoSuchFileException. Callers expecting a
   * missing file should check fileExists first.
   */
  public synchronized T readFile() throws IOException {
    final Path ecoObjectFilePath = getEcoObjectFilePath(this.ecoObjClass);
    if (this.logger.isDebugEnabled())
      this.logger.debug("Read Eco object from file '{}'", ecoObjectFilePath.toAbsolutePath().toString());
    
    try (InputStream stream = Files.newInputStream(ecoObjectFilePath, StandardOpenOption.READ)) {
      return this.ecoObjectMapper.deserialize(stream, this.ecoObjClass);
    }
  }

  public synchronized Path writeFile(T ecoObj) throws IOException {
    Objects.requireNonNull(ecoObj, "ecoObj");

    // The path comes from the configured class, as in readFile, even for a subclass instance.
    final Path ecoObjectFilePath = getEcoObjectFilePath(this.ecoObjClass);

    if (this.logger.isDebugEnabled())
      this.logger.debug("Write Eco object to file '{}': '{}'", ecoObjectFilePath.toAbsolutePath().toString(), ecoObj.toString());

    // Write to a temp file and move it to the destination when finished since moving a
    // file is an atomic operation and more resilient than writing the file directly
    final Path tmpPath = ecoObjectFilePath.resolveSibling(ecoObjectFilePath.getFileName() + TMP_FILE_EXT);
    // For a class named Foo, the object goes to Foo.json.tmp beside Foo.json. If serialization
    // throws, the move is skipped and the destination stays untouched. A leftover temp file is
    // truncated by the next write.
    try (final OutputStream stream = new BufferedOutputStream(Files.newOutputStream(tmpPath))) {
      this.ecoObjectMapper.serialize(stream, ecoObj);
    }

    // Move temp file to destination
    Files.move(tmpPath,
        ecoObjectFilePath,
        StandardCopyOption.ATOMIC_MOVE,
        StandardCopyOption.REPLACE_EXISTING);

    // The returned path is the final file, not the temp file.
    return ecoObjectFilePath;
  }

  /**
   * Only the simple name is used, so classes with equal simple names from different packages
   * resolve to the same file within one storage directory.
   */
  private Path getEcoObjectFilePath(Class<T> clazz) {
    return this.storagePath.resolve(clazz.getSimpleName() + FILE_EXT);
  }

}
