// Stand-in for the database client API (matrix.db): the select data of one connection.
package matrix.db;

import com.matrixone.jdl.bosSelectObjectsDataSt;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Select data of one connection (see {@link ObjectWithSelect}).
 */
public class RelationshipWithSelect extends ObjectWithSelect {

    RelationshipWithSelect(Database.DbObject data) {
        super(data);
    }

    /** Loads connections by id with the selects, one entry per id in the order of the ids. */
    public static bosSelectObjectsDataSt loadSelectData(Context context, String[] ids, StringList selects) throws MatrixException {
        return Database.load(context.data().connections, ids, selects, "Connection");
    }
}
