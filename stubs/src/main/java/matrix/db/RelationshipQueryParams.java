// Stand-in for the database client API (matrix.db): query of the connections of a tenant.
package matrix.db;

import matrix.util.MatrixException;

/**
 * Query of the connections (see {@link QueryParamsBase}).
 */
public final class RelationshipQueryParams extends QueryParamsBase<RelationshipQueryParams> {

    private RelationshipQueryParams() {
    }

    public static RelationshipQueryParams getParams() {
        return new RelationshipQueryParams();
    }

    /** Runs the query on the current data of the context's tenant. */
    public RelationshipQueryIterator exec(Context context) throws MatrixException {
        return new RelationshipQueryIterator(match(context, context.data().connections, true), this);
    }
}
