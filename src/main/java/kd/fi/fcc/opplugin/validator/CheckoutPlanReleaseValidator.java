/*
 * Stops a checkout plan from being released while any relevant accounting organisation is still
 * unconfirmed. The check runs only for the "release" operation key. For each plan, the helper
 * builds one filter from the plan id, a flow date, the unconfirmed flow status and the view's
 * enabled leaf organisations, and a single existence query decides whether the plan gets an error.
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
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.utils.CheckOutViewUtil;
import kd.fi.fcc.common.utils.FccUtil;

/**
 * 结账计划发布验证器
 */
public class CheckoutPlanReleaseValidator extends AbstractValidator {
    private static final String FCC_CHECKOUT_FLOW_DETAIL = "fcc_checkout_flow_detail";

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // Other operation keys that reach this validator pass with no message.
            if ("release".equals(operateKey)) {
                if (existsUnconfirmedFlow(dynamicObject)) {
                    addMessage(dataEntity, ResManager.loadKDString("所有核算组织是“已确认”状态，才可以发布结账计划。", "CheckoutPlanReleaseValidator_0", "fi-fcc-opplugin", new Object[0]), ErrorLevel.Error);
                }
            }
        }
    }

    /**
     * 方法功能描述：检查是否存在未确认的核算组织明细
     */
    private boolean existsUnconfirmedFlow(DynamicObject dynamicObject) {
        // Returns true when at least one detail with flowstatus "1" exists for the relevant date
        // and view organizations.
        QFilter qFilter = new QFilter("plan", "=", dynamicObject.getPkValue());
        // A month-end plan is matched on its month; any other method uses the latest flow date
        // recorded for the plan.
        if (CheckoutCycleEnum.MONTH_END.getValue().equals(dynamicObject.getString("method"))) {
            qFilter.and("flowdate", "=", dynamicObject.getDate("month"));
        } else {
            Date latestFlowDate = FccUtil.getLatestFlowDate(dynamicObject.getLong("id"));
            // If the plan has no flow date yet, no date condition is added, so unconfirmed details
            // on any date block the release.
            if (latestFlowDate != null) {
                qFilter.and("flowdate", "=", latestFlowDate);
            }
        }
        qFilter.and("flowstatus", "=", CheckoutFlowStatusEnum.unconfirm.getType());
        long viewId = CheckOutViewUtil.getView(dynamicObject.getLong("id"));
        // An empty or null organisation map leaves the org condition off, so every organisation's
        // details are checked.
        Map<Object, DynamicObject> orgByView = CheckOutViewUtil.getEnableLeafOrgByView(viewId);
        if (orgByView != null && orgByView.size() > 0) {
            List<Long> viewOrgIds = orgByView.values().stream().map(d -> d.getLong("org.id")).collect(Collectors.toList());
            qFilter.and("org", "in", viewOrgIds);
        }
        return QueryServiceHelper.exists(FCC_CHECKOUT_FLOW_DETAIL, qFilter.toArray());
    }
}
