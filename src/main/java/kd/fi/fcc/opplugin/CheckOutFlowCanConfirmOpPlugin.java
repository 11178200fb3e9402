/*
 * Moves checkout-flow detail records back to the unconfirmed status and records who did it and
 * when. onPreparePropertys loads every field of the bill so the validator can read flowstatus and
 * org. The validator rejects records that are already unconfirmed. beginOperationTransaction then
 * writes the status, the current user id and the time onto each record it receives, and saves them
 * inside the operation's transaction.
 */
package kd.fi.fcc.opplugin;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;

/**
 * 核算流置为可确认（未确认状态）
 * 记录操作人与操作时间
 */
public class CheckOutFlowCanConfirmOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        // Adds every field key of the bill type, so that flowstatus, org and the audit fields are
        // loaded for both the validator and the transaction step.
        fieldKeys.addAll(this.billEntityType.getAllFields().keySet());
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
                    // Only the unconfirmed status is rejected; any other status, including
                    // confirmed or empty, passes and is set back to unconfirmed below. The error
                    // names the org by its localized name.
                    if (CheckoutFlowStatusEnum.unconfirm.getType().equals(flowstatus)) {
                        String format = String.format(ResManager.loadKDString("核算组织”%1$s“已是未确认状态。",
                                "CheckOutFlowCanConfirmOpPlugin_0", "fi-fcc-opplugin"),
                                dynamicObject.getDynamicObject("org").getLocaleString("name"));
                        this.addErrorMessage(dataEntity, format);
                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The user id is read once, so every record in the batch gets the same operator, while new
        // Date() is called for each record.
        long currentUserId = UserServiceHelper.getCurrentUserId();
        DynamicObject[] entities = e.getDataEntities();
        for (DynamicObject checkOutFlowDetail : entities) {
            checkOutFlowDetail.set("flowstatus", CheckoutFlowStatusEnum.unconfirm.getType());
            checkOutFlowDetail.set("canconfirmuser", currentUserId);
            checkOutFlowDetail.set("canconfirmtime", new Date());
        }
        // Persists the changed records explicitly within the operation's transaction.
        SaveServiceHelper.save(entities);
    }
}
