// Stand-in for the database client API (matrix.db): a chunk of events handed out by an event monitor.
package matrix.db;

import java.util.ArrayList;

/**
 * A chunk of {@link ObjectEvent}s, in monitor order.
 */
public class ObjectEventList extends ArrayList<ObjectEvent> {

    private static final long serialVersionUID = 1L;
}
