package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform: the arguments of an operation's events, its key and the data
 * entities that passed validation; a plug-in may cancel the operation.
 */
public class BeforeOperationArgs {

    private final String operationKey;
    private final DynamicObject[] dataEntities;
    private boolean cancel;

    public BeforeOperationArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    public boolean isCancelOperation() {
        return cancel;
    }

    public void setCancelOperation(boolean cancel) {
        this.cancel = cancel;
    }
}
