package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Stand-in for the host platform: the rows of a multi-reference field, each with fbasedataid
 * (the referenced row) and fbasedataid_id.
 */
public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    public MulBasedataDynamicObjectCollection(DynamicObjectType rowType) {
        super(rowType);
    }
}
