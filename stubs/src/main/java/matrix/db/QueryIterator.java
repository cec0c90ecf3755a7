// Stand-in for the database client API (matrix.db): the results of a QueryParams query.
package matrix.db;

import java.util.List;

/**
 * Results of a {@link QueryParams} query, as {@link BusinessObjectWithSelect} elements.
 */
public final class QueryIterator extends SelectResultIterator<BusinessObjectWithSelect> {

    QueryIterator(List<Database.DbObject> matched, QueryParams params) {
        super(matched, params, BusinessObjectWithSelect::new);
    }
}
