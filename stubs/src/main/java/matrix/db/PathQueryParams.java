// Stand-in for the database client API (matrix.db): query of the paths of a tenant.
package matrix.db;

import matrix.util.MatrixException;

/**
 * Query of the paths (see {@link QueryParamsBase}).
 */
public final class PathQueryParams extends QueryParamsBase<PathQueryParams> {

    private PathQueryParams() {
    }

    public static PathQueryParams getParams() {
        return new PathQueryParams();
    }

    /** Runs the query on the current data of the context's tenant. */
    public PathQueryIterator exec(Context context) throws MatrixException {
        return new PathQueryIterator(match(context, context.data().paths, false), this);
    }
}
