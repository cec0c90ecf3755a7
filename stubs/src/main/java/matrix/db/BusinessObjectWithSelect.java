// Stand-in for the database client API (matrix.db): the select data of one business object.
package matrix.db;

import com.matrixone.jdl.bosSelectObjectsDataSt;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Select data of one business object (see {@link ObjectWithSelect}).
 */
public class BusinessObjectWithSelect extends ObjectWithSelect {

    BusinessObjectWithSelect(Database.DbObject data) {
        super(data);
    }

    /**
     * Loads business objects by id with the selects, one entry per id in the order of the ids. Without
     * history, the {@code history} selects give nothing.
     */
    public static bosSelectObjectsDataSt loadSelectData(Context context, String[] ids, StringList selects, boolean withHistory) throws MatrixException {
        final List<String> loaded = new ArrayList<>();
        for (String select : selects) {
            if (withHistory || !(select.equals("history") || select.startsWith("history[") || select.startsWith("history."))) {
                loaded.add(select);
            }
        }
        return Database.load(context.data().businessObjects, ids, loaded, "Business object");
    }
}
