/*
 * Refuses to unrelease a month-end checkout plan once any of its flow details has a task entry
 * that is no longer not-started. The check runs only for the "unrelease" operation key, and plans
 * of any other method are not checked here.
 */
package kd.fi.fcc.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;

/**
 * 结账计划取消发布验证器
 */
public class CheckoutPlanUnReleaseValidator extends AbstractValidator {
    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            if ("unrelease".equals(operateKey)) {
                String method = dynamicObject.getString("method");
                // Plans whose method is not month-end pass without a query.
                if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
                    QFilter qFilter = new QFilter("plan", "=", dynamicObject.getPkValue());
                    // Any task entry past not-started in any of the plan's details, for any
                    // organisation or date, blocks the unrelease.
                    qFilter.and("taskentry.taskstatus", "!=", TaskStatusEnum.NOT_START.getType());
                    boolean exists = QueryServiceHelper.exists("fcc_checkout_flow_detail", qFilter.toArray());
                    if (exists) {
                        addMessage(dataEntity, ResManager.loadKDString("结账计划已有组织任务执行，不允许取消发布。", "CheckoutPlanUnReleaseValidator_0", "fi-fcc-opplugin", new Object[0]), ErrorLevel.Error);
                    }
                }
            }
        }
    }

}
