/*
 * Confirms checkout-flow detail records and records the confirming user and time. All bill fields
 * plus pid are loaded for the steps that follow. The validator flags records that are already
 * confirmed. For every record it also runs the fcc_checkout_flow_detail save operation and copies
 * any error or validation messages from it onto that record. beginOperationTransaction then sets
 * each record to confirmed with the current user id and time and saves them. The before and after
 * transaction hooks are left empty.
 */
package kd.fi.fcc.opplugin;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;

/**
 * 核算流确认
 * 记录确认人与确认时间
 */
public class  CheckOutFlowConfirmOpPlugin extends AbstractOperationServicePlugIn {
    /**
     * Entity number passed to the save operation that the validator runs for each record.
     */
    private static final String FCC_CHECKOUT_FLOW_DETAIL = "fcc_checkout_flow_detail";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(this.billEntityType.getAllFields().keySet());
        // pid is added by name on top of the bill type's field keys.
        fieldKeys.add("pid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject dynamicObject = dataEntity.getDataEntity();
                    String flowstatus = dynamicObject.getString("flowstatus");
                    // An already confirmed record gets an error here, but there is no continue, so
                    // the save operation below still runs for it.
                    if (CheckoutFlowStatusEnum.confirm.getType().equals(flowstatus)) {
                        String format = String.format(ResManager.loadKDString("核算组织”%1$s“已是已确认状态。",
                                "CheckOutFlowConfirmOpPlugin_0", "fi-fcc-opplugin"),
                                dynamicObject.getDynamicObject("org").getLocaleString("name"));
                        this.addErrorMessage(dataEntity, format);
                    }

                    // 执行核算流保存操作，失败时回写错误信息
                    OperationResult operationResult = SaveServiceHelper.saveOperate(CheckOutFlowConfirmOpPlugin.FCC_CHECKOUT_FLOW_DETAIL,
                            new DynamicObject[]{dynamicObject}, null);
                    // A failed save adds one error per reported message. A failed result with an
                    // empty message list adds nothing, so that record gets no error from this
                    // step.
                    if (!operationResult.isSuccess()) {
                        List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
                        if (allErrorOrValidateInfo.size() > 0) {
                            for (IOperateInfo operateInfo : allErrorOrValidateInfo) {
                                this.addErrorMessage(dataEntity, operateInfo.getMessage());
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Read once for the whole batch, so every record gets the same confirming user; each
        // record gets its own new Date().
        long currentUserId = UserServiceHelper.getCurrentUserId();
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject checkOutFlowDetail : entities) {
            checkOutFlowDetail.set("flowstatus", CheckoutFlowStatusEnum.confirm.getType());
            checkOutFlowDetail.set("confirmuser", currentUserId);
            checkOutFlowDetail.set("confirmtime", new Date());
        }
        // Saves the stamped records directly through SaveServiceHelper.save rather than through
        // the save operation the validator runs.
        SaveServiceHelper.save(entities);
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
