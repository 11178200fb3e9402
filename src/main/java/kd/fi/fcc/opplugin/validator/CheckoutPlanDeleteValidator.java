/*
 * Refuses to delete a checkout plan once any of its flow details has a task entry whose status is
 * other than not-started. Each selected plan is checked with one existence query and gets a single
 * error if such a detail exists.
 */
package kd.fi.fcc.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fcc.common.enums.TaskStatusEnum;

/**
 * 结账计划删除验证器
 */
public class CheckoutPlanDeleteValidator extends AbstractValidator {
    private static final String FCC_CHECKOUT_PLAN = "fcc_checkout_plan";
    private static final String FCC_CHECKOUT_FLOW_DETAIL = "fcc_checkout_flow_detail";
    private static final String FCC_CHECKOUT_FLOW = "fcc_checkout_flow";
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // The details are matched on the plan's primary key, so this covers every flow date
            // and organisation of the plan, whatever its method.
            QFilter qFilter = new QFilter("plan", "=", dynamicObject.getPkValue());
            qFilter.and("taskentry.taskstatus", "!=", TaskStatusEnum.NOT_START.getType());
            // An existence check is enough because the message does not name the organisations
            // involved.
            boolean exists = QueryServiceHelper.exists(FCC_CHECKOUT_FLOW_DETAIL, qFilter.toArray());
            if (exists) {
                addErrorMessage(dataEntity, ResManager.loadKDString("结账计划已有组织任务执行，不允许删除。", "CheckoutPlanDeleteValidator_0", "fi-fcc-opplugin", new Object[0]));
            }
        }
    }
}
