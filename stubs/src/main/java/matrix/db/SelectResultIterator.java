// Stand-in for the database client API (matrix.db): page-by-page iteration over query results.
package matrix.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Function;

/**
 * Iterates over the objects a query matched; their select data is fetched one page at a time.
 *
 * @param <E> the select data type of an object
 */
abstract class SelectResultIterator<E> implements Iterator<E>, AutoCloseable {

    private Iterator<Database.DbObject> matched;
    private final List<String> selects;
    private final int pageSize;
    private final Function<Database.DbObject, E> factory;
    private List<E> page = new ArrayList<>();
    private int position;

    SelectResultIterator(List<Database.DbObject> matched, QueryParamsBase<?> params, Function<Database.DbObject, E> factory) {
        this.matched = matched.iterator();
        this.selects = params.getSelects();
        this.pageSize = params.getPageSize();
        this.factory = factory;
    }

    @Override
    public boolean hasNext() {
        return this.position < this.page.size() || this.matched.hasNext();
    }

    @Override
    public E next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        if (this.position == this.page.size()) {
            this.page = new ArrayList<>(this.pageSize);
            this.position = 0;
            while (this.page.size() < this.pageSize && this.matched.hasNext()) {
                this.page.add(this.factory.apply(Database.select(this.matched.next(), this.selects)));
            }
        }
        return this.page.get(this.position++);
    }

    /** Ends the iteration; the remaining results are dropped. */
    @Override
    public void close() {
        this.matched = Collections.emptyIterator();
        this.page = new ArrayList<>();
        this.position = 0;
    }
}
