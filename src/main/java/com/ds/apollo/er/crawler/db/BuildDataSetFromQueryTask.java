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
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.PathWithSelect;
import matrix.db.RelationshipWithSelect;

import org.slf4j.Logger;

/**
 * Runs one crawl query and writes the id of each result into a per-thread partition writer, keyed
 * by package prefix and type. It returns the count of entries discovered.
 */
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
		IdQueryResultHandler _idQueryResultHandler = new IdQueryResultHandler(logger, queryContext,
				partitionWritersCache);
		this.queryTask = new QueryTask(logger, tenantDbContextsProvider, queryContext, _idQueryResultHandler);
	}

	public Long _call() throws Exception {
		long _startTime = System.nanoTime();

		// The count may be null. That case is logged as no entries and returned as is.
		Long _discoveredEntriesCount = (Long) this.queryTask.call();

		StringBuilder _builder = new StringBuilder();
		_builder.append(this.queryContext.getRecordKind().toString());
		if (this.queryContext.getTypePattern() != null) {
			_builder.append("<");
			_builder.append(this.queryContext.getTypePattern());
			_builder.append(">");
		}
		if ((_discoveredEntriesCount != null) && (_discoveredEntriesCount.longValue() > 0L)) {
			this.logger.info("Discovered '{}' entries of kind '{}' in '{}'",
					new Object[] { _discoveredEntriesCount, _builder.toString(),
							StringUtils.nanosecondsToString(System.nanoTime() - _startTime) });
		} else {
			// Empty admin kinds are logged at info level and empty other kinds only at debug, so
			// admin gaps stay visible in normal logs.
			if (this.queryContext.getRecordKind().isAdmin())
				this.logger.info("No entries of kind '{}'", _builder.toString());
			else if (this.logger.isDebugEnabled()) {
				this.logger.debug("No entries of kind '{}'", _builder.toString());
			}
		}
		return _discoveredEntriesCount;
	}

	/**
	 * Result page callbacks; each page fetches the writer for the current thread from the cache,
	 * so concurrent tasks do not share one writer.
	 */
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
			PartitionWriter _localPartitionWriter = this.partitionWritersCache.get();
			Iterator iterator = busObjs.iterator();

			while (iterator.hasNext()) {
				BusinessObjectWithSelect obj = (BusinessObjectWithSelect) iterator.next();

				String _boId = obj.getSelectData("id");
				String _boPhysId = obj.getSelectData("physicalid");
				String _boType = obj.getSelectData("type");
				String _boIovIsValidStr = obj.getSelectData("hasinvalidiov");
				String _boDovIsValidStr = obj.getSelectData("hasinvaliddov");
				// Vectors count as out of date unless both flags read exactly "false", ignoring
				// case. A missing or unexpected value is therefore treated as out of date.
				boolean _boOwnershipVectorsAreOutOfDate = ((!Boolean.FALSE.toString().equalsIgnoreCase(_boIovIsValidStr))
						|| (!Boolean.FALSE.toString().equalsIgnoreCase(_boDovIsValidStr)));

				try {
					_localPartitionWriter.write(
							new StringBuilder().append(ERCrawlerDataModel.Package.ER_BUSINESS_OBJECTS.getPrefix())
									.append("#").append(_boType).toString(),
							DataSetHelper.createDataSetPartitionEntryValueForBOOC(_boId, _boPhysId,
									_boOwnershipVectorsAreOutOfDate));
				} catch (IOException e) {
					// The callback interface cannot throw checked exceptions, so write failures
					// are wrapped as unchecked.
					throw new RuntimeException(e);
				}
			}
		}

		public void onNewConnectionResultPage(List<RelationshipWithSelect> relations) {
			PartitionWriter _localPartitionWriter = this.partitionWritersCache.get();
			Iterator iterator = relations.iterator();

			while (iterator.hasNext()) {
				RelationshipWithSelect rel = (RelationshipWithSelect) iterator.next();

				String _relId = rel.getSelectData("id");
				String _relType = rel.getSelectData("type");
				String _relPhysId = rel.getSelectData("physicalid");

				String _relIovIsValidStr = rel.getSelectData("hasinvalidiov");
				String _relDovIsValidStr = rel.getSelectData("hasinvaliddov");
				// Same rule as for business objects: anything other than "false" on either flag
				// marks the vectors out of date.
				boolean _relOwnershipVectorsAreOutOfDate = ((!Boolean.FALSE.toString().equalsIgnoreCase(_relIovIsValidStr))
						|| (!Boolean.FALSE.toString().equalsIgnoreCase(_relDovIsValidStr)));

				try {
					_localPartitionWriter.write(new StringBuilder().append(ERCrawlerDataModel.Package
							.ER_CONNECTIONS.getPrefix()).append("#").append(_relType).toString(),
							DataSetHelper.createDataSetPartitionEntryValueForBOOC(_relId, _relPhysId,
									_relOwnershipVectorsAreOutOfDate));
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}

		public void onNewPathResultPage(List<PathWithSelect> paths) {
			PartitionWriter _localPartitionWriter = this.partitionWritersCache.get();
			Iterator iterator = paths.iterator();

			while (iterator.hasNext()) {
				PathWithSelect path = (PathWithSelect) iterator.next();

				String _pathId = path.getSelectData("id");
				String _pathType = path.getSelectData("type");

				try {
					// Paths record only the id, with no physical id or ownership flag.
					_localPartitionWriter.write(
							new StringBuilder().append(ERCrawlerDataModel.Package.ER_PATHS.getPrefix())
									.append("#").append(_pathType).toString(),
							_pathId);
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}

		public void onNewAdminResultPage(RecordKind recordKind, List<Record> records) {
			PartitionWriter _localPartitionWriter = this.partitionWritersCache.get();
			Iterator iterator = records.iterator();

			while (iterator.hasNext()) {
				Record record = (Record) iterator.next();
				try {
					// Admin records go under the general prefix, keyed by the record kind's data
					// model class name, not by a type selected from the database.
					_localPartitionWriter.write(
							new StringBuilder().append(ERCrawlerDataModel.Package.ER.getPrefix()).append("#")
									.append(record.getKind().getERDataModelClassName()).toString(),
							AdminRecordHelper.getQueryableIdentifier(record));
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		}

		public void onEnd(long _entriesCount) {
		}
	}
}
