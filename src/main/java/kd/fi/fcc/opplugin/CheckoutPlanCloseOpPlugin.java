/*
 * Close operation for checkout plans. It loads every field, lets CheckoutPlanCloseValidator refuse
 * plans, and inside the operation's transaction sets planstatus on each plan that reaches that
 * step, saving them in one batch.
 */
package kd.fi.fcc.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fcc.opplugin.validator.CheckoutPlanCloseValidator;

/**
 * 结账计划 - 关闭
 */
public class CheckoutPlanCloseOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CheckoutPlanCloseValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Only plans that reach this step are closed; in CheckoutPlanOperationsTest, plans refused
        // by the validator keep their old planstatus.
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // "C" is the closed status.
            dataEntity.set("planstatus", "C");
        }
        // The changed plans are saved here directly, inside the operation's transaction.
        SaveServiceHelper.save(dataEntities);
    }
}
