package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform: the arguments of an operation's event.
 */
public class BeginOperationTransactionArgs extends BeforeOperationArgs {

    public BeginOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
