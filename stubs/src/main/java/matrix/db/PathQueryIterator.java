// Stand-in for the database client API (matrix.db): the results of a PathQueryParams query.
package matrix.db;

import java.util.List;

/**
 * Results of a {@link PathQueryParams} query, as {@link PathWithSelect} elements.
 */
public final class PathQueryIterator extends SelectResultIterator<PathWithSelect> {

    PathQueryIterator(List<Database.DbObject> matched, PathQueryParams params) {
        super(matched, params, PathWithSelect::new);
    }
}
