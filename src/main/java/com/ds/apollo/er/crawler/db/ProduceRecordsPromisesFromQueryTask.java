/*
 * Turns one query run into a stream of record-loading promises on a shared queue. The constructor
 * wires an IdQueryResultHandler into a QueryTask, and _run executes that task on the calling
 * thread. For each result page the handler converts the rows into RecordDescription values and
 * asks RecordDataLoaderService for a promise. It then puts that promise on the queue. When the
 * query reports its end, the handler poisons the queue, so consumers see the promises of a run
 * before the poison only if QueryTask calls onEnd after its last page.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.data.AdminRecordHelper;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordDescription;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.query.IQueryTaskResultHandler;
import com.ds.apollo.er.crawler.db.query.QueryContext;
import com.ds.apollo.er.crawler.db.query.QueryTask;
import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseContextsProvider;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModel;
import com.ds.apollo.er.crawler.util.MDCAwareRunnable;
import com.ds.apollo.er.crawler.util.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.PathWithSelect;
import matrix.db.RelationshipWithSelect;

import org.slf4j.Logger;

/**
 * <p>
 * Invokes query tasks in order to provide promises of new records loaded into given promises queue.
 * </p>
 *
 */
public class ProduceRecordsPromisesFromQueryTask extends MDCAwareRunnable {

  /**
   * Receives query result pages and forwards each page as one promise on the queue, so one promise
   * covers a whole page rather than a single record.
   */
  private static final class IdQueryResultHandler implements IQueryTaskResultHandler {

    @Nonnull
    private final Logger logger;

    @Nonnull
    private final String originatorId;

    @Nonnull
    private final QueryContext queryContext;

    @Nonnull
    private final RecordDataLoaderService recordDataLoaderSvc;

    @Nonnull
    private final RecordsPromiseQueue promisesQueue;

    /**
     * All five arguments are required; originatorId must also be non-empty, and is passed
     * unchanged to every loadRecordsData call.
     */
    public IdQueryResultHandler(Logger logger,
                                String originatorId,
                                QueryContext queryContext,
                                RecordDataLoaderService recordDataLoaderSvc,
                                RecordsPromiseQueue promisesQueue) {
      this.logger = Objects.requireNonNull(logger, "logger");
      this.originatorId = Strings.requireNotNullOrEmpty(originatorId, "originatorId");
      this.queryContext = Objects.requireNonNull(queryContext, "queryContext");
      this.recordDataLoaderSvc = Objects.requireNonNull(recordDataLoaderSvc, "recordDataLoaderSvc");
      this.promisesQueue = Objects.requireNonNull(promisesQueue, "promisesQueue");
    }

    /**
     * Marks the end of this query's output on the queue; queryResultSize is not used here.
     */
    @Override
    public void onEnd(long queryResultSize) {
      try {
        promisesQueue.poison();
      } catch (InterruptedException interrupted) {
        // The interrupt flag is restored before wrapping, so code further up the thread can still
        // see the interruption even though this method declares no checked exception.
        Thread.currentThread().interrupt();
        throw new RuntimeException("interrupted", interrupted);
      }
    }

    /**
     * Admin records carry no id/type selects, so each description is built from the record's
     * queryable identifier and a composed type name.
     */
    @Override
    public void onNewAdminResultPage(RecordKind kind, List<Record> adminResult) {
      final List<RecordDescription> descriptions = new ArrayList<>();

      for (final Record record : adminResult) {
        // The type string has the form "<ER package prefix>#<data model class name of the record's
        // kind>".
        final StringBuilder builder = new StringBuilder()
            .append(ERCrawlerDataModel.Package.ER.getPrefix())
            .append("#")
            .append(record.getKind().getERDataModelClassName())
            ;
        descriptions.add(new RecordDescription(AdminRecordHelper.getQueryableIdentifier(record), builder.toString()));
      }

      try {
        // The page's own kind is forwarded, unlike the other handlers, which pass a fixed
        // RecordKind; put may block while the queue is full and is then interruptible.
        final IRecordsPromise promise = recordDataLoaderSvc.loadRecordsData(originatorId, kind, queryContext.getTenant(), descriptions, true);
        promisesQueue.put(promise);
      } catch (InterruptedException interrupted) {
        Thread.currentThread().interrupt();
        throw new RuntimeException("interrupted", interrupted);
      }
    }

    /**
     * Reads the id, type, physicalid and the two invalid-ownership-vector selects for each
     * business object row.
     */
    @Override
    public void onNewBusinessObjectResultPage(List<BusinessObjectWithSelect> businessObjectResult) {
      final List<RecordDescription> descriptions = new ArrayList<>();

      for (final BusinessObjectWithSelect businessObjSelectData : businessObjectResult) {
        final String id = businessObjSelectData.getSelectData("id");
        final String type = businessObjSelectData.getSelectData("type");
        final String physicalId = businessObjSelectData.getSelectData("physicalid");
        final String hasInvalidIov = businessObjSelectData.getSelectData("hasinvalidiov");
        final String hasInvalidDov = businessObjSelectData.getSelectData("hasinvaliddov");

        // The update is skipped only when both flags read "false", ignoring case; a missing (null)
        // flag or one "FALSE" with the other "true" keeps it true.
        boolean requireOwnershipVectorsUpdate = true;

        if (Boolean.FALSE.toString().equalsIgnoreCase(hasInvalidIov) && Boolean.FALSE.toString().equalsIgnoreCase(hasInvalidDov)) {
          requireOwnershipVectorsUpdate = false;
        }

        descriptions.add(
            new RecordDescription(
                id,
                type,
                physicalId,
                requireOwnershipVectorsUpdate
            )
        );
      }

      try {
        final IRecordsPromise promise = recordDataLoaderSvc.loadRecordsData(originatorId, RecordKind.BUSINESS_OBJECT, queryContext.getTenant(), descriptions, true);
        promisesQueue.put(promise);
      } catch (InterruptedException interrupted) {
        Thread.currentThread().interrupt();
        throw new RuntimeException("interrupted", interrupted);
      }
    }

    /**
     * Same conversion as business object pages, including the ownership-vector rule, but the
     * promise is requested for RecordKind.CONNECTION.
     */
    @Override
    public void onNewConnectionResultPage(List<RelationshipWithSelect> connectionResult) {
      final List<RecordDescription> descriptions = new ArrayList<>();

      for (final RelationshipWithSelect connectionSelectData : connectionResult) {
        final String id = connectionSelectData.getSelectData("id");
        final String type = connectionSelectData.getSelectData("type");
        final String physicalId = connectionSelectData.getSelectData("physicalid");
        final String hasInvalidIov = connectionSelectData.getSelectData("hasinvalidiov");
        final String hasInvalidDov = connectionSelectData.getSelectData("hasinvaliddov");

        boolean requireOwnershipVectorsUpdate = true;

        if (Boolean.FALSE.toString().equalsIgnoreCase(hasInvalidIov) && Boolean.FALSE.toString().equalsIgnoreCase(hasInvalidDov)) {
          requireOwnershipVectorsUpdate = false;
        }

        descriptions.add(
            new RecordDescription(
                id,
                type,
                physicalId,
                requireOwnershipVectorsUpdate
            )
        );
      }

      try {
        final IRecordsPromise promise = recordDataLoaderSvc.loadRecordsData(originatorId, RecordKind.CONNECTION, queryContext.getTenant(), descriptions, true);
        promisesQueue.put(promise);
      } catch (InterruptedException interrupted) {
        Thread.currentThread().interrupt();
        throw new RuntimeException("interrupted", interrupted);
      }
    }

    /**
     * Path rows carry only id and type, so these descriptions have no physical id or
     * ownership-vector flag.
     */
    @Override
    public void onNewPathResultPage(List<PathWithSelect> pathResult) {
      final List<RecordDescription> descriptions = new ArrayList<>();

      for (final PathWithSelect pathSelectData : pathResult) {
        final String id = pathSelectData.getSelectData("id");
        final String type = pathSelectData.getSelectData("type");
        descriptions.add(
            new RecordDescription(
                id,
                type
            )
        );
      }

      try {
        final IRecordsPromise promise = recordDataLoaderSvc.loadRecordsData(originatorId, RecordKind.PATH, queryContext.getTenant(), descriptions, true);
        promisesQueue.put(promise);
      } catch (InterruptedException interrupted) {
        Thread.currentThread().interrupt();
        throw new RuntimeException("interrupted", interrupted);
      }
    }

  }

  /**
   * Validated to be non-empty here; the handler receives the same value.
   */
  @Nonnull
  private final String originatorId;

  @Nonnull
  private final QueryTask queryTask;

  /**
   * Only queryContext, originatorId and the handler's arguments are checked here; logger and
   * dbContextsProvider are passed on to QueryTask as given.
   */
  public ProduceRecordsPromisesFromQueryTask(Logger logger,
                                             String originatorId,
                                             QueryContext queryContext,
                                             ITenantDatabaseContextsProvider dbContextsProvider,
                                             RecordDataLoaderService recordDataLoaderSvc,
                                             RecordsPromiseQueue promisesQueue) {
    // Checked before the handler is built, so a null context fails with the "queryContext" message
    // from this constructor.
    Objects.requireNonNull(queryContext, "queryContext");

    this.originatorId = Strings.requireNotNullOrEmpty(originatorId, "originatorId");
    final IQueryTaskResultHandler resultHandler = new IdQueryResultHandler(
        logger,
        originatorId,
        queryContext,
        recordDataLoaderSvc,
        promisesQueue
    );
    this.queryTask = new QueryTask(logger,
        dbContextsProvider,
        queryContext,
        resultHandler);
  }

  /**
   * Runs the whole query synchronously; any exception from call(), checked or not, is rethrown as
   * a RuntimeException that keeps the original message and cause.
   */
  @Override
  public void _run() {
    try {
      queryTask.call();
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }
}
