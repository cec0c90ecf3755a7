// Stand-in for the database client API (matrix.db): the select data of one database object.
package matrix.db;

import java.util.List;
import java.util.Map;

import matrix.util.StringList;

/**
 * Select data of one object: each select key with its values, in the order of the selects.
 */
public class ObjectWithSelect {

    private final Database.DbObject data;

    ObjectWithSelect(Database.DbObject data) {
        this.data = data;
    }

    /** The (first) value of the select key, or null when it has none. */
    public String getSelectData(String select) {
        return this.data.first(select);
    }

    /** All values of the select key (empty when it has none). */
    public StringList getSelectDataList(String select) {
        final List<String> values = this.data.get(select);
        return values == null ? new StringList() : new StringList(values);
    }

    /** The select keys, each once. */
    public StringList getSelectKeys() {
        return new StringList(this.data.keySet());
    }

    /** The values of {@link #getSelectKeys()}, in the same order; several values of a key are joined with '\u0007'. */
    public StringList getSelectValues() {
        final StringList values = new StringList(this.data.size());
        for (Map.Entry<String, List<String>> e : this.data.entrySet()) {
            values.add(String.join("\u0007", e.getValue()));
        }
        return values;
    }
}
