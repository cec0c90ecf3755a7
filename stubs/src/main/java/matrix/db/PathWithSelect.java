// Stand-in for the database client API (matrix.db): the select data of one path.
package matrix.db;

/**
 * Select data of one path (see {@link ObjectWithSelect}).
 */
public class PathWithSelect extends ObjectWithSelect {

    PathWithSelect(Database.DbObject data) {
        super(data);
    }
}
