// Stand-in for the database client API (matrix.db): loading of paths by id.
package matrix.db;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Paths of the database.
 */
public final class Path {

    private Path() {
    }

    /** Loads the paths with these ids (or physical ids) and the selects, in the order of the ids. */
    public static PathWithSelectList getSelectPathData(Context context, String[] pathIds, StringList selects) throws MatrixException {
        final Database.TenantData data = context.data();
        final PathWithSelectList result = new PathWithSelectList();
        for (String id : pathIds) {
            final Database.DbObject path = Database.TenantData.find(data.paths, id);
            if (path == null) {
                throw new MatrixException("Path '" + id + "' does not exist");
            }
            result.add(new PathWithSelect(Database.select(path, selects)));
        }
        return result;
    }
}
