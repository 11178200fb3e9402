/*
 * Serves a list's rows once, each wrapped as a Row; iterator() returns the DataSet itself.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform: the rows of a query, read once.
 */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final Iterator<DynamicObject> rows;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return rows.hasNext();
    }

    @Override
    public Row next() {
        return new Row(rows.next());
    }

    @Override
    public void close() {
    }
}
