/*
 * Runs one id-discovery query and writes each result row into a partition writer. The key is a
 * package prefix, "#" and the row's type (or the admin class name), and the value is id-based;
 * afterwards it logs how many entries were found and how long it took. The constructor wraps the
 * query context in a QueryTask that feeds each result page to the nested IdQueryResultHandler;
 * _call runs that task on the current thread and returns its count. Business objects and
 * connections store id, physical id and an ownership-vector flag, paths store only the id, and
 * admin records store their queryable identifier.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.DataSetHelper;
import com.ds.apollo.er.crawler.data.AdminRecordHelper;
import com.ds.apollo.er.crawler.data.Record;
import com.ds.apollo.er.crawler.data.RecordKind;
import com.ds.apollo.er.crawler.db.query.IQueryTaskResultHandler;
import com.ds.apollo.er.crawler.db.query.QueryContext;
import com.ds.apollo.er.crawler.db.query.QueryTask;
import com.ds.apollo.er.crawler.db.tenant.ITenantDatabaseContextsProvider;
import com.ds.apollo.er.crawler.dm.ERCrawlerDataModel;
import com.ds.apollo.er.crawler.dset.PartitionWriter;
import com.ds.apollo.er.crawler.dset.PartitionWriterTLCache;
import com.ds.apollo.er.crawler.util.MDCAwareCallable;
import com.ds.apollo.er.crawler.util.StringUtils;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.PathWithSelect;
import matrix.db.RelationshipWithSelect;

import org.slf4j.Logger;

public class BuildDataSetFromQueryTask extends MDCAwareCallable<Long> {
	@Nonnull
	private final Logger logger;
	@Nonnull
	private final QueryContext queryContext;
	@Nonnull
	private final QueryTask queryTask;

	public BuildDataSetFromQueryTask(Logger logger, ITenantDatabaseContextsProvider tenantDbContextsProvider,
			QueryContext queryContext, PartitionWriterTLCache<String> partitionWritersCache) {

		this.logger = Objects.requireNonNull(logger, "logger");
		this.queryContext = Objects.requireNonNull(queryContext, "queryContext");

		Objects.requireNonNull(tenantDbContextsProvider, "tenantDbContextsProvider");
		// Each task gets its own handler, but the partitionWritersCache passed in is used as given
		// and may be shared across tasks.
		this.queryTask = new QueryTask(logger, tenantDbContextsProvider, queryContext,
				new IdQueryResultHandler(logger, queryContext, partitionWritersCache));
	}

	/**
	 * The count from QueryTask.call may be null; null and zero both take the no-entries branch and
	 * are returned unchanged.
	 */
	public Long _call() throws Exception {
		long startTime = System.nanoTime();

		Long discoveredEntriesCount = this.queryTask.call();

		// Builds the label used in the logs: the record kind's text, followed by the type pattern
		// in angle brackets when one is set.
		StringBuilder kindBuilder = new StringBuilder();
		kindBuilder.append(this.queryContext.getRecordKind().toString());
		if (this.queryContext.getTypePattern() != null) {
			kindBuilder.append("<");
			kindBuilder.append(this.queryContext.getTypePattern());
			kindBuilder.append(">");
		}
		if ((discoveredEntriesCount != null) && (discoveredEntriesCount > 0L)) {
			this.logger.info("Discovered '{}' entries of kind '{}' in '{}'", discoveredEntriesCount, kindBuilder.toString(),
					StringUtils.nanosecondsToString(System.nanoTime() - startTime));
		} else {
			// Empty admin kinds log at info, other empty kinds only at debug.
			if (this.queryContext.getRecordKind().isAdmin())
				this.logger.info("No entries of kind '{}'", kindBuilder.toString());
			else if (this.logger.isDebugEnabled()) {
				this.logger.debug("No entries of kind '{}'", kindBuilder.toString());
			}
		}
		return discoveredEntriesCount;
	}

	private static final class IdQueryResultHandler implements IQueryTaskResultHandler {
		@Nonnull
		private final Logger logger;
		@Nonnull
		private final QueryContext queryContext;
		@Nonnull
		private final PartitionWriterTLCache<String> partitionWritersCache;


		public IdQueryResultHandler(Logger logger, QueryContext queryContext,
				PartitionWriterTLCache<String> partitionWritersCache) {
			this.logger = Objects.requireNonNull(logger, "logger");
			this.queryContext = Objects.requireNonNull(queryContext, "queryContext");
			this.partitionWritersCache = Objects.requireNonNull(partitionWritersCache, "partitionWritersCache");
		}

		public void onNewBusinessObjectResultPage(List<BusinessObjectWithSelect> busObjs) {
			// Fetched once per page and reused for every row of that page.
			PartitionWriter<String> partitionWriter = this.partitionWritersCache.get();
			for (BusinessObjectWithSelect obj : busObjs) {
				String boId = obj.getSelectData("id");
				String boPhysId = obj.getSelectData("physicalid");
				String boType = obj.getSelectData("type");
				String boHasInvalidIovStr = obj.getSelectData("hasinvalidiov");
				String boHasInvalidDovStr = obj.getSelectData("hasinvaliddov");
				// True unless both selects equal "false" ignoring case, so a null or any other
				// value counts as out of date. For example, "FALSE" and "TRUE" give true, while
				// "false" and "False" give false.
				boolean boOwnershipVectorsAreOutOfDate = ((!Boolean.FALSE.toString().equalsIgnoreCase(boHasInvalidIovStr))
						|| (!Boolean.FALSE.toString().equalsIgnoreCase(boHasInvalidDovStr)));

				try {
					// The key has the package#type shape that
					// CloseableDataSetPartitionRecordIterator splits at the first '#'.
					partitionWriter.write(
							new StringBuilder().append(ERCrawlerDataModel.Package.ER_BUSINESS_OBJECTS.getPrefix())
									.append("#").append(boType).toString(),
							DataSetHelper.createDataSetPartitionEntryValueForBOOC(boId, boPhysId,
									boOwnershipVectorsAreOutOfDate));
				} catch (IOException e) {
					// The handler methods declare no checked exceptions, so a write failure is
					// rethrown unchecked and stops the rest of the page.
					throw new RuntimeException(e);
				}
			}
		}

		/**
		 * Same entry layout as business objects, under the connections prefix.
		 */
		public void onNewConnectionResultPage(List<RelationshipWithSelect> relations) {
			PartitionWriter<String> partitionWriter = this.partitionWritersCache.get();
			for (RelationshipWithSelect rel : relations) {
				String relId = rel.getSelectData("id");
				String relType = rel.getSelectData("type");
				String relPhysId = rel.getSelectData("physicalid");

				String relHasInvalidIovStr = rel.getSelectData("hasinvalidiov");
				String relHasInvalidDovStr = rel.getSelectData("hasinvaliddov");
				boolean relOwnershipVectorsAreOutOfDate = ((!Boolean.FALSE.toString().equalsIgnoreCase(relHasInvalidIovStr))
						|| (!Boolean.FALSE.toString().equalsIgnoreCase(relHasInvalidDovStr)));

				try {
					partitionWriter.write(new StringBuilder().append(ERCrawlerDataModel.Package
							.ER_CONNECTIONS.getPrefix()).append("#").append(relType).toString(),
							DataSetHelper.createDataSetPartitionEntryValueForBOOC(relId, relPhysId,
									relOwnershipVectorsAreOutOfDate));
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}

		/**
		 * Paths carry no physical id or ownership-vector flag, so the bare id is the entry value.
		 */
		public void onNewPathResultPage(List<PathWithSelect> paths) {
			PartitionWriter<String> partitionWriter = this.partitionWritersCache.get();
			for (PathWithSelect path : paths) {
				String pathId = path.getSelectData("id");
				String pathType = path.getSelectData("type");

				try {
					partitionWriter.write(
							new StringBuilder().append(ERCrawlerDataModel.Package.ER_PATHS.getPrefix())
									.append("#").append(pathType).toString(),
							pathId);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}

		/**
		 * Keys use the data-model class name of each record's own kind under the shared package
		 * prefix.
		 */
		public void onNewAdminResultPage(RecordKind recordKind, List<Record> records) {
			PartitionWriter<String> partitionWriter = this.partitionWritersCache.get();
			for (Record record : records) {
				try {
					partitionWriter.write(
							new StringBuilder().append(ERCrawlerDataModel.Package.ER.getPrefix()).append("#")
									.append(record.getKind().getERDataModelClassName()).toString(),
							AdminRecordHelper.getQueryableIdentifier(record));
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}

		/**
		 * Nothing to do at the end; pages are written as they arrive.
		 */
		public void onEnd(long totalCount) {
		}
	}
}
