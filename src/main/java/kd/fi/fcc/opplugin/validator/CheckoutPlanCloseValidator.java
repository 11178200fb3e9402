/*
 * Blocks closing a checkout plan unless it is in the released status and its closing work is
 * finished. For each plan, a month-end plan is checked against the flow details for its month,
 * limited to the leaf organisations enabled in the plan's view, and every detail whose task status
 * is not "c" adds one error naming its organisation. Any other method is checked only by date: the
 * plan cannot close before its end date.
 */
package kd.fi.fcc.opplugin.validator;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutPlanStatusEnum;
import kd.fi.fcc.common.utils.CheckOutViewUtil;

/**
 * 关闭结账计划验证器
 */
public class CheckoutPlanCloseValidator extends AbstractValidator {
    private static final String FCC_CHECKOUT_PLAN = "fcc_checkout_plan";
    private static final String FCC_CHECKOUT_FLOW_DETAIL = "fcc_checkout_flow_detail";
    private static final String FCC_CHECKOUT_FLOW = "fcc_checkout_flow";


    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject plan = dataEntity.getDataEntity();
            // Status is checked first, so an unreleased plan gets only this message and no detail
            // query is run.
            if (!plan.getString("planstatus").equals(CheckoutPlanStatusEnum.RELEASE.getType())) {
                String format = ResManager.loadKDString("结账计划状态是“已发布”才能关闭。", "CheckoutPlanCloseValidator_3", "fi-fcc-opplugin", new Object[0]);
                addErrorMessage(dataEntity, format);
            } else {
                // The filter limits the search to this plan's details whose task entry status
                // differs from "c". It is only queried in the month-end branch.
                QFilter qFilter = new QFilter("plan", "=", plan.getPkValue());
                qFilter.and("taskentry.taskstatus", "!=", "c");
                String method = plan.getString("method");
                long viewId = CheckOutViewUtil.getView(plan.getLong("id"));
                // When the view has no enabled leaf organisations, or the map is null, no org
                // condition is added and details for every organisation count.
                Map<Object, DynamicObject> orgByView = CheckOutViewUtil.getEnableLeafOrgByView(viewId);
                if (orgByView != null && orgByView.size() > 0) {
                    List<Long> viewOrgIds = orgByView.values().stream().map(dynamicObject -> dynamicObject.getLong("org.id")).collect(Collectors.toList());
                    qFilter.and("org", "in", viewOrgIds);
                }

                // Month-end plans match details by their flow date equal to the plan's month.
                if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
                    qFilter.and("flowdate", "=", plan.getDate("month"));
                    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(FCC_CHECKOUT_FLOW_DETAIL, "org,flowstatus", new QFilter[]{qFilter});
                    if (dynamicObjects.length > 0) {
                        // One error per matching detail, so two unfinished details for the same
                        // organisation give that organisation's name twice.
                        for (DynamicObject dynamicObject : dynamicObjects) {
                            String format = String.format(ResManager.loadKDString("核算组织“%1$s”有未完成的任务，请到结账工作台完成结账任务。", "CheckoutPlanCloseValidator_1", "fi-fcc-opplugin", new Object[0]), dynamicObject.getDynamicObject("org").getString("name"));
                            addErrorMessage(dataEntity, format);
                        }
                    }
                } else {
                    Date enddate = plan.getDate("enddate");
                    // The close is refused only while today is strictly before the end date; on
                    // the end date itself or later it passes. For example, an end date of the 31st
                    // blocks a close on the 30th but allows one on the 31st.
                    if (DateUtils.getCurrentDate().before(enddate)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("没有到达日结计划的“结束日期”，不允许关闭结账计划。", "CheckoutPlanCloseValidator_2", "fi-fcc-opplugin", new Object[0]));
                    }
                }
            }
        }
    }
}
