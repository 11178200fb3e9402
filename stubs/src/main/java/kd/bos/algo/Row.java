package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform: one row of a DataSet.
 */
public class Row {

    private final DynamicObject row;

    public Row(DynamicObject row) {
        this.row = row;
    }

    public Long getLong(String key) {
        Object v = row.get(key);
        return v == null ? null : ((Number) v).longValue();
    }
}
