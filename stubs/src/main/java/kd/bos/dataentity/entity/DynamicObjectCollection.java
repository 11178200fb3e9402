package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host platform: the rows of an entry, or the rows a query returns.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private final DynamicObjectType rowType;

    public DynamicObjectCollection(DynamicObjectType rowType) {
        this.rowType = rowType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }
}
