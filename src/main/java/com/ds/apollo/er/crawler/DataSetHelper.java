package com.ds.apollo.er.crawler;

import com.ds.apollo.er.crawler.data.AdminRecordHelper;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.dset.CrawlError;
import com.google.common.base.Throwables;

import java.util.Objects;

/**
 * Helper building DataSet partition entry keys and values.
 *
 */
public class DataSetHelper {

  // ============================================================================================
  // CONSTRUCTORS
  // ============================================================================================
  //
  private DataSetHelper() { super(); }

  // ============================================================================================
  // INTERFACE/METHODS
  // ============================================================================================

  /**
   * Creates DataSet partition entry String-value for BOOC.
   * <p>
   * String values are in the form:
   * <pre>{@code
   * <entryId> # <entryPhysicalId> # <transientFlag>
   * }</pre>
   * where:
   * <ul>
   * <li> entryId: string, uniquely identifying the entry for the entries String-key
   * <li> entryPhysicalId: string, physicalid of the entry
   * <li> entryTransient: boolean, 0/1 value indicating whether the entry is transient
   * </ul>
   *
   * @param entryId string
   * @param entryPhysicalId string
   * @param entryTransient boolean
   * @return the created DataSet entry String-value for BOOC
   */
  public static final String createDataSetPartitionEntryValueForBOOC(String entryId, String entryPhysicalId, boolean entryTransient) {
    // Both ids are required because a null would be joined as the text "null" into the value.
    Objects.requireNonNull(entryId);
    Objects.requireNonNull(entryPhysicalId);
    // Example: ("A1", "P9", true) gives "A1#P9#1".
    return String.join("#", entryId, entryPhysicalId,
                                            entryTransient ? "1" : "0");
  }

  /**
   * Returns a crawl error partition entry for the specified record and exception.
   * @param record Record
   * @param e Exception
   * @return CrawError, not null
   */
  public static final CrawlError createDataSetPartitionEntryCrawlErrorValue(Record record, Exception e) {
    // The stack trace is captured before the switch, so every kind of record gets the same error
    // text.
    String stackTrace = Throwables.getStackTraceAsString(e);

    switch(record.getKind()) {
      case BUSINESS_OBJECT:
      case CONNECTION:
        // Business objects and connections also record their physicalid, so the error can be tied
        // back to the entry value built by createDataSetPartitionEntryValueForBOOC.
        return new CrawlError(record.getId(), stackTrace, record.getAttributeValue("physicalid"));
      default:
        // Admin records are keyed by their queryable identifier, matching
        // createDataSetPartitionEntryStringValue, so errors and entries line up.
        if (record.getKind().isAdmin()) {
          String adminRecordQueryId = AdminRecordHelper.getQueryableIdentifier(record);
          return new CrawlError(adminRecordQueryId, stackTrace, null);
        } else {
          return new CrawlError(record.getId(), stackTrace, null);
        }
    }
  }

  /**
   * Creates DataSet partition entry String-key.
   * <p>
   * String keys are in the form:
   * <pre>{@code
   * <packageprefix>#<type>
   * }</pre>
   * where:
   * <ul>
   * <li> type: string, type of entries
   * </ul>
   *
   * @param recordDescription description giving the type of the entry
   * @param recordKind kind giving the data model package prefix of the entry
   * @return the created partition entry String key
   */
  public static final String createDataSetPartitionEntryStringKey(RecordDescription recordDescription, RecordKind recordKind) {
    // Example: a package prefix "pfx" and the type "Part" give the key "pfx#Part".
    return recordKind.getRecordDataModelPackagePrefix() + "#" + recordDescription.getType();
  }

  /**
   * Creates DataSet partition entry String-key.
   * <p>
   * String keys are in the form:
   * <pre>{@code
   * <datamodel prefixpackage>#<type>
   * }</pre>
   * where:
   * <ul>
   * <li> datamodel prefixpackage: prefix part of the DataModel package of the entry
   * <li> type: string, type of entries
   * </ul>
   *
   * @param record Record, not null
   * @return the created DataSet partition entry String key
   */
  public static final String createDataSetPartitionEntryStringKey(Record record) {
    String type;

    // Kinds with types take the key from the record's "type" attribute. The other kinds use the
    // data model class name, so every record of those kinds shares a single key.
    if (record.getKind().hasTypes()) {
      type = record.getAttributeValue("type");

      // A missing or empty type would produce a key ending in "#" and would mix unrelated records,
      // so both cases fail fast.
      if (type == null) {
        throw new IllegalStateException("Type can't be null or empty for record of kind '" + record.getKind() + "'");
      } else if (type.isEmpty()) {
        throw new IllegalStateException("Type can't be null or empty for record of kind '" + record.getKind() + "'");
      }
    } else {
      type = record.getKind().getERDataModelClassName();
    }

    return record.getKind().getRecordDataModelPackagePrefix() + "#" + type;
  }

  /**
   * Builds the entry value. It must use the same identifier as
   * createDataSetPartitionEntryCrawlErrorValue for each kind.
   */
  public static final String createDataSetPartitionEntryStringValue(Record record) {
    switch (record.getKind()) {
      case BUSINESS_OBJECT:
      case CONNECTION:
          boolean transientEntry = true;
          String hasInvalidIov = record.getAttributeValue("hasinvalidiov");
          String hasInvalidDov = record.getAttributeValue("hasinvaliddov");
          // A missing attribute does not equal "false", so it leaves the entry transient. The
          // comparison ignores case, so "FALSE" is accepted.
          if (Boolean.FALSE.toString().equalsIgnoreCase(hasInvalidIov)
              && Boolean.FALSE.toString().equalsIgnoreCase(hasInvalidDov)) {
            // the entry is transient unless both hasinvalidiov and hasinvaliddov are false
            transientEntry = false;
          }

          return createDataSetPartitionEntryValueForBOOC(record.getId(), record.getAttributeValue("physicalid"), transientEntry);
      default:
        if (record.getKind().isAdmin()) {
          return AdminRecordHelper.getQueryableIdentifier(record);
        }
        return record.getId();
    }
  }
}
