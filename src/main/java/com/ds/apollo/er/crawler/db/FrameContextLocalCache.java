/*
 * Keeps one started frame context per tenant for a single contextId. getOrCreate lazily obtains a
 * frame context named contextId-tenant from the tenant's database context, starts it with the
 * updateCtx flag and reuses it for later calls. close closes every cached context and empties the
 * map. Uses a plain HashMap, so it is meant for one thread.
 */
package com.ds.apollo.er.crawler.db;

import com.ds.apollo.er.crawler.db.tenant.TenantDatabaseContext;
import com.ds.apollo.er.crawler.util.Strings;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.concurrent.NotThreadSafe;

import matrix.db.Context;
import matrix.util.MatrixException;

@NotThreadSafe
public class FrameContextLocalCache implements Closeable {
	private final String contextId;
	private final boolean updateCtx;
	private final Map<String, Context> frameContexts = new HashMap<>();

	public FrameContextLocalCache(String contextId, boolean updateCtx) {
		this.contextId = Strings.requireNotNullOrEmpty(contextId, contextId);
		this.updateCtx = updateCtx;
	}

	@Override
	public void close() throws IOException {
		for (Context fc : this.frameContexts.values()) {
			fc.close();
		}
		this.frameContexts.clear();
	}

	public Context getOrCreate(TenantDatabaseContext dbCtx) {
		// Keyed by tenant, so repeated calls for the same tenant return the same started context.
		return this.frameContexts.computeIfAbsent(dbCtx.getTenant(), t -> {
			Context fc = null;
			try {
				fc = dbCtx.getDatabaseContext().getFrameContext(this.contextId + "-" + dbCtx.getTenant());
				fc.start(this.updateCtx);
				return fc;
			} catch (MatrixException mxex) {
				// Wrapped unchecked because computeIfAbsent cannot throw a checked exception; no
				// entry is stored on failure, so a context that failed to start is closed here.
				if (fc != null) {
					fc.close();
				}
				throw new RuntimeException(mxex.getMessage(), mxex);
			}
		});
	}
}
