/*
 * Works out which org view a checkout plan follows and lists that view's leaf orgs. It gives orgs
 * that lack one an empty checkout flow, and builds or removes a plan's own view copy through the
 * org platform. getView and hasOwnCopy both find the copy by its number, so getView returns the
 * copy's id only after copyOrgStrcutureToFcc has saved it, and it falls back to the enabled view
 * again after deleteFccOrgStrcuture. The flow makers pick the flow date from the plan's cycle and
 * skip orgs that already have a flow on that date, so a repeated call adds nothing. The class
 * keeps no state; every step is a static call on the platform's query, load, save and delete
 * helpers.
 */
package kd.fi.fcc.common.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.org.model.OrgApiResult;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.ViewSchemaParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;

/**
 * 结账组织视图工具
 * <p>
 * A plan's own copy of the enabled view's org structure, made at release, is the
 * bos_org_viewschema whose number is "fcc_plan_" + plan id, with its bos_org_structure nodes. A
 * plan without such a copy follows the enabled fcc_checkout_view, whose id is also the id of its
 * view schema.
 */
public class CheckOutViewUtil {
    /**
     * Followed by the plan id to form the copy's schema number; for example, plan 900 gives
     * fcc_plan_900.
     */
    private static final String PLAN_VIEW_PREFIX = "fcc_plan_";
    private static final String BOS_ORG_VIEWSCHEMA = "bos_org_viewschema";
    private static final String BOS_ORG_STRUCTURE = "bos_org_structure";
    private static final String FCC_CHECKOUT_VIEW = "fcc_checkout_view";
    private static final String FCC_CHECKOUT_PLAN = "fcc_checkout_plan";
    private static final String FCC_CHECKOUT_FLOW_DETAIL = "fcc_checkout_flow_detail";

    /**
     * 计划使用的视图：计划自己的结构副本，否则为已启用的结账组织视图，都没有时为0
     */
    public static long getView(long planId) {
        // For plan 900 this looks for number fcc_plan_900. The schema id found here is the view id
        // that getAllLeaveOrgs and getEnableLeafOrgByView filter structure nodes on.
        DynamicObject schema = QueryServiceHelper.queryOne(BOS_ORG_VIEWSCHEMA, "id",
                new QFilter("number", QCP.equals, PLAN_VIEW_PREFIX + planId).toArray());
        if (schema != null) {
            return schema.getLong("id");
        }
        return getEnableView();
    }

    /**
     * 视图下所有叶子组织的id
     */
    public static List<Long> getAllLeaveOrgs(long viewId) {
        // Only nodes flagged as leaves are read, so the root and inner nodes of the tree give no
        // id. The ids keep query order, and the list is empty when the view has no leaf nodes.
        QFilter qFilter = new QFilter("view", QCP.equals, viewId);
        qFilter.and("isleaf", QCP.equals, "1");
        DynamicObjectCollection nodes = QueryServiceHelper.query(BOS_ORG_STRUCTURE, "org", qFilter.toArray());
        List<Long> orgIds = new ArrayList<>(nodes.size());
        for (DynamicObject node : nodes) {
            orgIds.add(node.getLong("org"));
        }
        return orgIds;
    }

    /**
     * 视图下可用的叶子组织
     * @return key-组织架构id；value结构 id、org.id、org.name、org.number、parent.id、isleaf、longnumber
     */
    public static Map<Object, DynamicObject> getEnableLeafOrgByView(long viewId) {
        // Unlike getAllLeaveOrgs, this also drops leaves whose org is disabled and reads through
        // the platform's cache. The map is keyed by structure node id, not by org id.
        QFilter qFilter = new QFilter("view", QCP.equals, viewId);
        qFilter.and("isleaf", QCP.equals, "1");
        qFilter.and("org.enable", QCP.equals, "1");
        return BusinessDataServiceHelper.loadFromCache(BOS_ORG_STRUCTURE,
                "id,org.id,org.name,org.number,parent.id,isleaf,longnumber", new QFilter[]{qFilter});
    }

    /**
     * 为所有未发布（planstatus "A"）且使用已启用视图的计划生成组织的空流程
     */
    public static void createFlows(List<Long> orgIds) {
        // Plans with any planstatus other than A are never given new flows here, whatever their
        // view.
        DynamicObject[] plans = BusinessDataServiceHelper.load(FCC_CHECKOUT_PLAN, "id,method,month,startdate",
                new QFilter[]{new QFilter("planstatus", QCP.equals, "A")});
        for (DynamicObject plan : plans) {
            // A plan that kept its own structure copy does not follow the enabled view.
            if (!hasOwnCopy(plan.getLong("id"))) {
                createFlows(plan, orgIds);
            }
        }
    }

    /**
     * 为当前流程日期下还没有流程的组织生成空流程
     */
    public static void createFlows(DynamicObject plan, List<Long> orgIds) {
        // Month-end plans (method 1) use the plan's month as the flow date. Every other method
        // value, null included, takes the plan's newest flow date, or its startdate when it has no
        // flows yet. For example, a day-end plan whose newest flow is dated 2026-12-05 gets its
        // new flows dated 2026-12-05 as well.
        Date flowDate;
        if (CheckoutCycleEnum.MONTH_END.getValue().equals(plan.getString("method"))) {
            flowDate = plan.getDate("month");
        } else {
            flowDate = FccUtil.getLatestFlowDate(plan.getLong("id"));
            if (flowDate == null) {
                flowDate = plan.getDate("startdate");
            }
        }
        // Existing flows are matched on plan, date and org together, so an org that has a flow on
        // another date of the same plan still gets one for this date.
        QFilter qFilter = new QFilter("plan", QCP.equals, plan.getPkValue());
        qFilter.and("flowdate", QCP.equals, flowDate);
        qFilter.and("org", QCP.in, orgIds);
        // One row comes back per flow. The set also takes each org as its flow is made below,
        // so an org listed twice gets one flow.
        Set<Long> flowOrgIds = QueryServiceHelper.query(FCC_CHECKOUT_FLOW_DETAIL, "org", qFilter.toArray())
                .stream().map(flow -> flow.getLong("org")).collect(Collectors.toCollection(HashSet::new));
        List<DynamicObject> flows = new ArrayList<>(orgIds.size());
        for (Long orgId : orgIds) {
            if (!flowOrgIds.add(orgId)) {
                continue;
            }
            // Each new flow starts with no task rows, a tasknum of 0, billstatus A and the current
            // user as creator; only plan, org and date vary between the flows made in one call.
            DynamicObject flow = BusinessDataServiceHelper.newDynamicObject(FCC_CHECKOUT_FLOW_DETAIL);
            flow.set("plan", plan.getPkValue());
            flow.set("org", orgId);
            // 流程状态为未确认
            flow.set("flowstatus", CheckoutFlowStatusEnum.unconfirm.getType());
            flow.set("creator", RequestContext.get().getCurrUserId());
            flow.set("createtime", new Date());
            flow.set("billstatus", "A");
            flow.set("tasknum", 0);
            flow.set("flowdate", flowDate);
            flows.add(flow);
        }
        // All new flows go to the database in one batch save; when every org already has a flow,
        // nothing is saved.
        if (!flows.isEmpty()) {
            SaveServiceHelper.save(flows.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 通过组织平台为计划复制已启用视图的组织结构：视图方案、根节点、其余节点
     */
    public static OperationResult copyOrgStrcutureToFcc(DynamicObject plan) {
        // The result starts as success and only fail turns it false. A plan that already has its
        // copy returns at once, so a second call for the same plan writes nothing.
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        if (hasOwnCopy(plan.getLong("id"))) {
            return result;
        }
        // The same number names the new schema and is set as the duty on each node param below.
        String number = PLAN_VIEW_PREFIX + plan.getLong("id");
        long viewId = getEnableView();
        // With no enabled view the method fails before anything is written, so no schema without
        // nodes is created.
        if (viewId == 0L) {
            return fail(result, ResManager.loadKDString("没有已启用的结账组织视图，请先启用结账组织视图。", "CheckOutViewUtil_0", "fi-fcc-opplugin", new Object[0]));
        }
        // The whole tree of the enabled view is read here, with leaves and inner nodes alike,
        // because the copy must rebuild every parent link.
        DynamicObjectCollection nodes = QueryServiceHelper.query(BOS_ORG_STRUCTURE, "org,parent,longnumber",
                new QFilter("view", QCP.equals, viewId).toArray());
        ViewSchemaParam schema = new ViewSchemaParam();
        schema.setNumber(number);
        schema.setName(plan.getString("name"));
        schema.setViewType("10");
        // The schema is saved before any node. If saving it fails, nothing has been written yet
        // and the org platform's error message is returned.
        OrgApiResult apiResult = OrgUnitServiceHelper.saveOrgViewSchema(schema);
        if (!apiResult.isSuccess()) {
            return fail(result, apiResult.getErrorMsg());
        }
        // Sorted by longnumber length, so every parent is added before its children.
        List<DynamicObject> sortedNodes = nodes.stream()
                .sorted(Comparator.comparingInt(node -> String.valueOf(node.getString("longnumber")).length()))
                .collect(Collectors.toList());
        // Sorting by longnumber length puts G01 (length 3) ahead of G01!G0102 (length 10).
        // String.valueOf turns a missing longnumber into the text null, which sorts as length 4
        // instead of throwing.
        List<OrgParam> params = new ArrayList<>(sortedNodes.size());
        for (DynamicObject node : sortedNodes) {
            OrgParam param = new OrgParam();
            param.setId(node.getLong("org"));
            param.setDuty(number);
            param.setParentId(node.getLong("parent"));
            // A node with parent 0 is a root: it is added by itself at once with addDutyRoot, and
            // a failure stops the copy. All other nodes wait for the single addDuty batch after
            // the loop, so every root exists before any child is added.
            if (node.getLong("parent") == 0L) {
                OrgUnitServiceHelper.addDutyRoot(param);
                if (!param.isSuccess()) {
                    return fail(result, param.getMsg());
                }
            } else {
                params.add(param);
            }
        }
        // addDuty reports on each param, so the success flags are checked afterwards in sorted
        // order, and the first failed param's message becomes the result.
        OrgUnitServiceHelper.addDuty(params);
        for (OrgParam param : params) {
            if (!param.isSuccess()) {
                return fail(result, param.getMsg());
            }
        }
        return result;
    }

    /**
     * 删除计划的组织结构副本（结构节点和视图方案）
     */
    public static OperationResult deleteFccOrgStrcuture(DynamicObject plan) {
        // Nodes are deleted before the schema and are found through the schema's number. The
        // result is always success and does not say whether anything was deleted.
        String number = PLAN_VIEW_PREFIX + plan.getLong("id");
        DeleteServiceHelper.delete(BOS_ORG_STRUCTURE, new QFilter("view.number", QCP.equals, number).toArray());
        DeleteServiceHelper.delete(BOS_ORG_VIEWSCHEMA, new QFilter("number", QCP.equals, number).toArray());
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }

    /**
     * True when a schema numbered fcc_plan_ plus the plan id exists. It stops the copy from being
     * made twice and keeps the list form of createFlows off plans that have their own copy.
     */
    private static boolean hasOwnCopy(long planId) {
        return QueryServiceHelper.exists(BOS_ORG_VIEWSCHEMA, new QFilter("number", QCP.equals, PLAN_VIEW_PREFIX + planId).toArray());
    }

    /**
     * Returns 0 when no checkout view is enabled; copyOrgStrcutureToFcc treats 0 as having no view
     * to copy.
     */
    private static long getEnableView() {
        DynamicObject view = QueryServiceHelper.queryOne(FCC_CHECKOUT_VIEW, "id",
                new QFilter("enable", QCP.equals, "1").toArray());
        return view == null ? 0L : view.getLong("id");
    }

    /**
     * Marks the shared result as failed, stores the message and hands the same object back, so
     * each caller can end with one return statement.
     */
    private static OperationResult fail(OperationResult result, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        return result;
    }
}
