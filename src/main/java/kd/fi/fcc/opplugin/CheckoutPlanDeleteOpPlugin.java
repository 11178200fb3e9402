/*
 * Deletes checkout plans together with their checkout flow detail records. It loads all fields,
 * sets the ignorerefentityids option to the plan entity key and adds CheckoutPlanDeleteValidator.
 * At transaction end, and only for the delete operation, it removes every flow detail whose plan
 * field holds the primary key of a deleted plan.
 */
package kd.fi.fcc.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.fcc.opplugin.validator.CheckoutPlanDeleteValidator;

/**
 * <p>结账方案- 删除</p>
 */
public class CheckoutPlanDeleteOpPlugin extends AbstractOperationServicePlugIn {
    private final static String FCC_CHECKOUT_FLOW_DETAIL = "fcc_checkout_flow_detail";
    private final static String FCC_CHECKOUT_PLAN = "fcc_checkout_plan";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The option is set before the validator is added, so it is already on the operation
        // option when validation runs.
        this.getOption().setVariableValue("ignorerefentityids", FCC_CHECKOUT_PLAN);
        e.addValidator(new CheckoutPlanDeleteValidator());
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Any other operation key bound to this plugin leaves the flow details in place.
        if(!"delete".equals(operationKey)){
            return;
        }
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            QFilter deleteFilter = new QFilter("plan", "=", dataEntity.getPkValue());
            DeleteServiceHelper.delete(FCC_CHECKOUT_FLOW_DETAIL, new QFilter[]{deleteFilter});
            //删除结账流水
        }
    }
}
