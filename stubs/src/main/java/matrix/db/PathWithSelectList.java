// Stand-in for the database client API (matrix.db): the result of loading paths by id.
package matrix.db;

import java.util.ArrayList;

/**
 * Paths loaded by {@link Path#getSelectPathData(Context, String[], matrix.util.StringList)}.
 */
public class PathWithSelectList extends ArrayList<PathWithSelect> {

    private static final long serialVersionUID = 1L;
}
