package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform: a data entity as validators see it.
 */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private boolean failed;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public Object getValue(String name) {
        return dataEntity.get(name);
    }

    /** The bill number: the entity's number field, if it has one. */
    public String getBillNo() {
        return dataEntity.getDynamicObjectType().getField("number") == null ? null : dataEntity.getString("number");
    }

    /** Whether a validator added an error for it, which keeps it out of the operation. */
    public boolean isFailed() {
        return failed;
    }

    public void setFailed() {
        failed = true;
    }
}
