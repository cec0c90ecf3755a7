// Stand-in for the database client API (matrix.db): query of the business objects of a tenant.
package matrix.db;

import matrix.util.MatrixException;

/**
 * Query of the business objects (see {@link QueryParamsBase}).
 */
public final class QueryParams extends QueryParamsBase<QueryParams> {

    private QueryParams() {
    }

    public static QueryParams getParams() {
        return new QueryParams();
    }

    /** Runs the query on the current data of the context's tenant. */
    public QueryIterator exec(Context context) throws MatrixException {
        return new QueryIterator(match(context, context.data().businessObjects, true), this);
    }
}
