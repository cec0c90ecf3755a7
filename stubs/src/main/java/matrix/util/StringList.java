// Stand-in for the database client API (matrix.util): the list of strings the API takes and returns.
package matrix.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of strings (select statements, select keys, select values).
 */
public class StringList extends ArrayList<String> {

    private static final long serialVersionUID = 1L;

    public StringList() {
        super();
    }

    public StringList(int initialCapacity) {
        super(initialCapacity);
    }

    public StringList(Collection<String> values) {
        super(values);
    }
}
