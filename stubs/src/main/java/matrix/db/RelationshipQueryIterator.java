// Stand-in for the database client API (matrix.db): the results of a RelationshipQueryParams query.
package matrix.db;

import java.util.List;

/**
 * Results of a {@link RelationshipQueryParams} query, as {@link RelationshipWithSelect} elements.
 */
public final class RelationshipQueryIterator extends SelectResultIterator<RelationshipWithSelect> {

    RelationshipQueryIterator(List<Database.DbObject> matched, RelationshipQueryParams params) {
        super(matched, params, RelationshipWithSelect::new);
    }
}
