package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Stand-in for the host platform: a validator of an operation. The operation host hands it the
 * data entities, the operation key and option; each message it adds goes into the operation's
 * result and keeps that data entity out of the operation.
 */
public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private OperateOption option;
    private OperationResult result;

    public abstract void validate();

    public void initialize(String operateKey, OperateOption option, ExtendedDataEntity[] dataEntities, OperationResult result) {
        this.operateKey = operateKey;
        this.option = option;
        this.dataEntities = dataEntities;
        this.result = result;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        result.addErrorInfo(new ValidationErrorInfo(dataEntity.getBillNo(), dataEntity.getDataEntity().getPkValue(), 0, 0,
                getClass().getSimpleName(), "", message, level));
        result.setSuccess(false);
        dataEntity.setFailed();
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }
}
