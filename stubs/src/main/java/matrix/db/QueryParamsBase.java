// Stand-in for the database client API (matrix.db): the parameters shared by the object queries.
package matrix.db;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Parameters of a query: type pattern ('*' wildcards, comma-separated), where expression (see
 * {@link WhereExpression}), select statements and page size. Names are not substituted by the stand-in,
 * so the substitute flag has no effect.
 *
 * @param <T> the concrete parameters type, returned by the setters
 */
public abstract class QueryParamsBase<T extends QueryParamsBase<T>> {

    private int pageSize = 1000;
    private String typePattern = "*";
    private String whereExpression = "";
    private StringList selects = new StringList();

    QueryParamsBase() {
    }

    public T setPageSize(int pageSize) {
        this.pageSize = Math.max(1, pageSize);
        return self();
    }

    public T setSubstitute(boolean substitute) {
        return self();
    }

    public T setSelectStatements(StringList selects) {
        this.selects = new StringList(selects);
        return self();
    }

    public T setWhereExpression(String whereExpression) {
        this.whereExpression = whereExpression;
        return self();
    }

    public T setTypePattern(String typePattern) {
        this.typePattern = typePattern;
        return self();
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    int getPageSize() {
        return this.pageSize;
    }

    StringList getSelects() {
        return this.selects;
    }

    /**
     * The objects of the list that match the type pattern and the where expression. In an update
     * transaction, the commit recomputes the ownership vectors of the matched objects (when
     * {@code ownershipVectors} is set).
     */
    List<Database.DbObject> match(Context context, List<Database.DbObject> objects, boolean ownershipVectors) throws MatrixException {
        final Predicate<Database.DbObject> where = WhereExpression.parse(this.whereExpression);
        final List<Database.DbObject> matched = new ArrayList<>();
        for (Database.DbObject object : objects) {
            if (Database.matches(this.typePattern, object.first("type")) && where.test(object)) {
                matched.add(object);
            }
        }
        if (ownershipVectors && context.isUpdateTransaction() && !matched.isEmpty()) {
            final Set<String> physicalIds = new HashSet<>();
            matched.forEach(object -> physicalIds.add(object.first("physicalid")));
            context.onCommit(() -> Database.validateOwnershipVectors(context.getTenantFile(), physicalIds));
        }
        return matched;
    }
}
