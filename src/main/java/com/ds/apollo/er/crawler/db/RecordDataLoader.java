/*
 * Loads RecordDescription lists from one tenant's database into Record objects, picking the
 * loading path by RecordKind. Business objects and connections first get their stale ownership
 * vectors updated, then are loaded in bulk and turned into records with one reused Record.Builder.
 * Business objects whose type is in a configured set are loaded in a second call without their
 * history. Paths go to RecordFactory, and every other kind goes to AdminRecordLoaderService. Every
 * failure inside load ends up as a RecordDataLoaderException whose message lists the ids involved.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.ERCrawlerConstants;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseLoadContextsProvider;
import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseLoadContext;
import com.ds.apollo.er.crawler.util.StringUtils;
import com.google.common.base.Throwables;
import com.matrixone.jdl.bosSelectObjectsDataSt;

import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.concurrent.NotThreadSafe;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Loads given identifiers/types pairs into a list of records. The kind is either an
 * administration record kind or a tenant record kind (business objects, connections, paths).
 * </p>
 * <p>
 * In case of business objects, this class allows also to ignore object'history based on
 * object'type. The list of object'types which should be ignored is defined with the
 * ERCrawlerConstants.Crawler.BUSINESS_OBJECT_TYPES_IGNORED_HISTORY set. If the type of a given
 * object matches one of these types, it is loaded without its object'history.
 * </p>
 */
@NotThreadSafe
final class RecordDataLoader {

  private static final Logger LOGGER = LoggerFactory.getLogger(RecordDataLoader.class);
  @Nonnull
  private final ITenantDatabaseLoadContextsProvider dbLoadContextsProvider;
  @Nonnull
  private final AdminRecordLoaderService adminRecordLoaderSvc;

  /**
   * Supplies the selectables per kind; load rejects a kind that has none.
   */
  @Nonnull
  private final SelectableSets selectableSets;

  /**
   * Used to format date values in every produced record, while the input format comes from each
   * tenant's database date format.
   */
  @Nonnull
  private final DateTimeFormatter outputDateTimeFormatter;

  public RecordDataLoader(ITenantDatabaseLoadContextsProvider dbLoadContextsProvider,
                          AdminRecordLoaderService adminRecordLoaderSvc,
                          SelectableSets selectableSets,
                          DateTimeFormatter outputDateTimeFormatter)
      throws MatrixException {
    this.dbLoadContextsProvider = Objects.requireNonNull(dbLoadContextsProvider, "dbLoadContextsProvider");
    this.adminRecordLoaderSvc = Objects.requireNonNull(adminRecordLoaderSvc, "adminRecordLoaderSvc");
    this.selectableSets = Objects.requireNonNull(selectableSets, "selectableSets");
    this.outputDateTimeFormatter = Objects.requireNonNull(outputDateTimeFormatter, "outputDateTimeFormatter");
  }

  public DateTimeFormatter getOutputDateTimeFormatter() {
    return outputDateTimeFormatter;
  }

  public SelectableSets getSelectableSets() {
    return this.selectableSets;
  }

  /**
   * Returns an empty list for null or empty input; otherwise every exception raised while loading
   * is caught and rethrown as RecordDataLoaderException.
   */
  public List<Record> load(String tenant,
                           RecordKind kind,
                           List<RecordDescription> description,
                           Optional<String> optTransactionId) throws RecordDataLoaderException {

    // The tenant context is resolved before the empty check and outside the try, so a failure here
    // escapes without the RecordDataLoaderException wrapping.
    final TenantDatabaseLoadContext tenantDBLoadCtx = this.dbLoadContextsProvider.getTenantDatabaseLoadContext(tenant);

    // just return an empty list in case of no description which should be loaded
    if (description == null || description.isEmpty()) {
      return Collections.emptyList();
    }

    try {

      final SelectableSet selectableSet = selectableSets.getSelectableSet(kind);

      // Checked for every kind, though only the PATH and admin branches pass the set on; this
      // RuntimeException is caught below and rewrapped.
      if (selectableSet == null) {
        throw new RuntimeException("No selectables available for '" + kind + "'");
      }

      List<Record> result = null;

      switch (kind) {
        case BUSINESS_OBJECT:
        case CONNECTION:
          // Update ownership vectors of all object records in one step.
          Instant now = Instant.now();
          // Only descriptions flagged with invalid ownership vectors are sent, in a single call
          // for the whole list; an empty filtered list is still passed through.
          this.adminRecordLoaderSvc.updateOwnershipVectors(tenant,
              kind,
              description.stream()
                  .filter(RecordDescription::hasInvalidOwnershipVectors)
                  .collect(Collectors.toList()));

          Duration timeSpan = Duration.between(now, Instant.now());

          // getSeconds truncates, so 30.9 s does not warn and 31 s does.
          if (timeSpan.getSeconds() > 30) {
            LOGGER.warn("Update of ownership vectors took '{}' for the following records of kind '{}': '{}'",
                StringUtils.nanosecondsToString(timeSpan.toNanos()),
                kind,
                getRecordDescIdsAsString(description));
          }

          // The tenant's database date pattern is converted into a DateTimeFormatter so record
          // values can be parsed from the database format.
          result = loadBusinessObjectsOrConnectionsRecords(kind,
              description,
              tenantDBLoadCtx,
              DateTimeFormatter.ofPattern(tenantDBLoadCtx.getDatabaseDateFormat().toPattern()),
              optTransactionId);
          break;
        case PATH:
          // Ids are collected into a set, so duplicate path ids are requested once and the result
          // need not match the input size or order.
          result = RecordFactory.makePaths(
              tenantDBLoadCtx.getTenantDatabaseContext(),
              selectableSet,
              description
                  .stream()
                  .map(rd -> rd.getId())
                  .collect(Collectors.toSet()),
              optTransactionId
          );
          break;
        default:
          // Any kind not matched above is treated as an admin kind.
          result = this.adminRecordLoaderSvc.loadAdminRecords(
              kind,
              description,
              tenantDBLoadCtx,
              selectableSet,
              this.outputDateTimeFormatter,
              optTransactionId
          );
      }

      return result;
    } catch (Exception e) {
      // The message uses the root cause, so nested wrappers such as the RuntimeExceptions thrown
      // in this class do not hide the database error text.
      final Throwable rootCause = Throwables.getRootCause(e);
      final String recordDescIds = getRecordDescIdsAsString(description);
      final StringBuilder errMsgBuilder = new StringBuilder()
          .append("Failed to load data of kind '")
          .append(kind.toString())
          .append("' for the following record(s): '")
          .append(recordDescIds)
          .append("': '");
      // Falls back to a fixed hint when the root cause has a null or empty message.
      if (rootCause.getMessage() != null && !rootCause.getMessage().isEmpty()) {
        errMsgBuilder.append(rootCause.getMessage());
      } else {
        errMsgBuilder.append("Check mxtraces, no error message available");
      }
      errMsgBuilder.append("'");

      throw new RecordDataLoaderException(kind, description, errMsgBuilder.toString(), rootCause);
    }
  }

  /**
   * Loads business objects or connections in bulk and checks each load result against the
   * requested count. The result is returned as an unmodifiable list.
   */
  private List<Record> loadBusinessObjectsOrConnectionsRecords(RecordKind kind,
                                                               List<RecordDescription> toLoadDescriptions,
                                                               TenantDatabaseLoadContext tenantDBLoadContext,
                                                               DateTimeFormatter inputDateTimeFormatter,
                                                               Optional<String> optTransactionId) throws Exception {

    final Instant beforeInstant = Instant.now();
    bosSelectObjectsDataSt bosSelDataSt = null;
    bosSelectObjectsDataSt bosSelDataStIgnoredHistoryObj = null;

    // Collects business object descriptions whose type is in
    // BUSINESS_OBJECT_TYPES_IGNORED_HISTORY; the list stays null when none match, which selects
    // the single-load path.
    if (kind == RecordKind.BUSINESS_OBJECT) {
      List<RecordDescription> ignoredBusinessObjectTypesHistory = null;

      //
      // Check if some of the given objects should be loaded without their objects'history.
      //
      for (final RecordDescription description : toLoadDescriptions) {
        if (ERCrawlerConstants.Crawler.BUSINESS_OBJECT_TYPES_IGNORED_HISTORY
            .contains(description.getType())) {
          if (ignoredBusinessObjectTypesHistory == null) {
            ignoredBusinessObjectTypesHistory = new ArrayList<>();
          }
          ignoredBusinessObjectTypesHistory.add(description);
        }
      }

      //
      // If there is at least one object which type is matching a type which object'history
      // should be ignored, then first load all other objects with their object'history and
      // second load the matching objects without it.
      //
      if (ignoredBusinessObjectTypesHistory != null) {
        //
        // Remove the list of ignored objects from the given objects to be loaded.
        //
        final List<RecordDescription> filteredToLoadDescriptions = new ArrayList<>(toLoadDescriptions);
        // removeAll drops every equal description, so duplicates of an ignored one go too. If all
        // descriptions are ignored, the first load gets an empty list and must return zero
        // objects.
        filteredToLoadDescriptions.removeAll(ignoredBusinessObjectTypesHistory);

        // First load object which should be loaded with their object'history.
        bosSelDataSt = assertValidLoadedData(tenantDBLoadContext.loadBusinessObjects(filteredToLoadDescriptions),
            filteredToLoadDescriptions);
        // Second load object which should be loaded without their object'history.
        bosSelDataStIgnoredHistoryObj = assertValidLoadedData(tenantDBLoadContext.loadBusinessObjects(ignoredBusinessObjectTypesHistory, false),
            ignoredBusinessObjectTypesHistory);
      } else {
        // No type matched, so every business object is loaded with its history in one call.
        bosSelDataSt = assertValidLoadedData(tenantDBLoadContext.loadBusinessObjects(toLoadDescriptions),
            toLoadDescriptions);
      }
      // Connections are loaded in one step.
    } else {
      // Connections are never split by type.
      bosSelDataSt = assertValidLoadedData(tenantDBLoadContext.loadConnections(toLoadDescriptions),
          toLoadDescriptions);
    }

    final Duration timeSpan = Duration.between(beforeInstant, Instant.now());
    // Covers only the bulk database load, not the ownership vector update timed in load.
    if (timeSpan.getSeconds() > 30) {
      LOGGER.warn("Loading data took '{}' for records of kind '{}' [ids='{}']",
          StringUtils.nanosecondsToString(timeSpan.toNanos()),
          kind,
          getRecordDescIdsAsString(toLoadDescriptions));
    }

    // Make the records.
    final List<Record> result = loadBusinessObjectsOrConnectionsRecords(
        kind,
        bosSelDataSt,
        inputDateTimeFormatter,
        optTransactionId
    );

    // Append the ignored object history object records.
    if (bosSelDataStIgnoredHistoryObj != null) {
      // Ignored-history records are appended after the others, so for input [A (ignored type), B,
      // C] the result order is [B, C, A].
      result.addAll(loadBusinessObjectsOrConnectionsRecords(kind,
          bosSelDataStIgnoredHistoryObj,
          inputDateTimeFormatter,
          optTransactionId));
    }

    // The inner method returns a mutable ArrayList so addAll above works; only the final list is
    // wrapped read-only.
    return Collections.unmodifiableList(result);
  }

  /**
   * Builds one Record per loaded object row, in row order.
   */
  private final List<Record> loadBusinessObjectsOrConnectionsRecords(RecordKind kind,
                                                                     bosSelectObjectsDataSt loadedData,
                                                                     DateTimeFormatter inputDateTimeFormatter,
                                                                     Optional<String> optTransactionId) {
    Objects.requireNonNull(loadedData, "loadedData");
    final Record.Builder objRecordBuilder = new Record.Builder(inputDateTimeFormatter,
        this.outputDateTimeFormatter);

    // Presized to the row count, which assertValidLoadedData has already matched against the
    // request.
    final List<Record> result = new ArrayList<>(loadedData.objects.list.length);

    for (int i = 0; i < loadedData.objects.list.length; i++) {
      final String[] selectValues = loadedData.objects.strings;
      // Each row list[i] is paired with the shared strings array; the single builder is recycled
      // after each build, so the builder must not be reused before recycle runs.
      objRecordBuilder.withKeyValues(loadedData.objects.list[i], selectValues);

      final Record record = objRecordBuilder.build(
          kind,
          optTransactionId
      );

      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Loaded '{}'", record.toString());
      }

      result.add(record);

      // Recycle/reset the record builder after using it for next iteration step
      objRecordBuilder.recycle();

    }
    return result;
  }

  /**
   * Joins ids with commas and no spaces, for example "a,b,c", for log and error messages.
   */
  private final static String getRecordDescIdsAsString(Collection<RecordDescription> recordDescriptions) {
    return recordDescriptions
        .stream()
        .map(rd -> rd.getId())
        .collect(Collectors.joining(","));
  }

  /**
   * Rejects a load result that carries a non-empty error message or whose row count differs from
   * the number of requested descriptions.
   */
  private final static bosSelectObjectsDataSt assertValidLoadedData(bosSelectObjectsDataSt loadedData,
                                                                    List<RecordDescription> recordsDescriptions) {
    Objects.requireNonNull(loadedData, "loadedData");
    if (loadedData.errmsg != null && loadedData.errmsg.length() > 0) {
      throw new RuntimeException(loadedData.errmsg);
    }
    // For example, 3 requested descriptions but 2 returned rows fails with expected='3',
    // loaded='2'.
    if (loadedData.objects.list.length != recordsDescriptions.size()) {
      throw new RuntimeException("Invalid number of loaded data returned, please ensure "
          + "you are trying to load the correct identifier/type pairs [expected='"
          + recordsDescriptions.size()
          + "', loaded='"
          + loadedData.objects.list.length
          + "']");
    }
    return loadedData;
  }
}
