package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

/**
 * Stand-in for the host platform: an operation plug-in. The operation host
 * (OperationServiceHelper) creates it, hands it the entity type, the option and the shared
 * result, and calls its events in order.
 */
public abstract class AbstractOperationServicePlugIn {

    protected DynamicObjectType billEntityType;
    protected OperateOption operateOption;
    protected OperationResult operationResult;

    public void initialize(DynamicObjectType billEntityType, OperateOption operateOption, OperationResult operationResult) {
        this.billEntityType = billEntityType;
        this.operateOption = operateOption;
        this.operationResult = operationResult;
    }

    public OperateOption getOption() {
        return operateOption;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
