/*
 * Releases checkout plans and brings their flow details in line with the plan's org view, then
 * notifies the task executors. For the release operation, beginOperationTransaction copies the org
 * structure for each plan, cancels everything on the first failed copy, and otherwise stamps
 * status, publisher and time and saves the plans. endOperationTransaction then runs for each plan.
 * It loads the enabled leaf orgs of the plan's view that the user may see and deletes flow details
 * whose org has left that view. For a day-end plan with no detail dated today or later, it copies
 * the latest day's details to today. It then rolls child task times up to their root tasks. Any
 * view-change text becomes an error entry. afterExecuteOperationTransaction sends one
 * message-center notice per released plan to the executors found in its flow details.
 */
package kd.fi.fcc.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.message.api.MessageChannels;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.bd.util.ContextUtil;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.enums.CheckoutPlanStatusEnum;
import kd.fi.fcc.common.enums.OrgPermissionEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.utils.CheckOutViewUtil;
import kd.fi.fcc.common.utils.FccUtil;
import kd.fi.fcc.opplugin.validator.CheckoutPlanReleaseValidator;

/**
 * @Description: 结账计划发布
 */
public class CheckoutPlanReleasePlugin extends AbstractOperationServicePlugIn {

    /**
     * Entity number written into each notice so the message points back at the plan.
     */
    private final static String FCC_CHECKOUT_PLAN = "fcc_checkout_plan";
    /**
     * Flow detail entity that the transaction hooks query, delete from, copy and save, and that
     * the notice reads executors from.
     */
    private final static String FCC_CHECKOUT_FLOW_DETAIL = "fcc_checkout_flow_detail";
    private final static String FCC_CHECKOUT_TASK = "fcc_checkout_task";
    private final static Long ACC_VIEW = 10L;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every field of the bill entity is requested so later steps can read planstatus, method,
        // month, name, startdate and enddate without reloading the plan.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator runs before either transaction hook, so plans it rejects never reach the
        // copy or the stamping below.
        e.addValidator(new CheckoutPlanReleaseValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Other operation keys return here without calling super and without touching the plans.
        if (!"release".equals(operationKey))
            return;
        for (DynamicObject dataEntity : dataEntities) {
            //发布时，复制组织结构
            OperationResult operationResult = CheckOutViewUtil.copyOrgStrcutureToFcc(dataEntity);
            // One failed copy cancels the whole operation. The early return also skips the save at
            // the end, so plans stamped earlier in the loop are not saved either.
            if (!operationResult.isSuccess()) {
                //复制不成功，则取消操作并提示错误
                ValidationErrorInfo info = new ValidationErrorInfo("", dataEntity.getPkValue(), 0, 0,
                        "errorcode_002", "", operationResult.getMessage(), ErrorLevel.Error);
                this.operationResult.addErrorInfo(info);
                e.setCancelOperation(true);
                return;//提示，直接跳过
            }
            // Status, publisher and release time are only set in memory here; the single save
            // after the loop persists all plans together.
            dataEntity.set("planstatus", CheckoutPlanStatusEnum.RELEASE.getType());
            dataEntity.set("publisher", getCurrentUser());
            dataEntity.set("releasetime", new Date());
        }
        SaveServiceHelper.save(dataEntities);
        super.beginOperationTransaction(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Unlike the begin hook, this loop does not check the operation key and handles every plan
        // it is given.
        for (DynamicObject plan : dataEntities) {
            // Stays empty on the month-end path and on the day-end prune path; only copyLatestFlow
            // fills it.
            StringBuilder changeViewMessage = new StringBuilder();
            long view = CheckOutViewUtil.getView(plan.getLong("id"));
            Map<Object, DynamicObject> orgStructures = getEnableLeafOrgByView(view);
            // Org ids of the leaf nodes the current user can view. An org the user lacks view
            // permission on counts as absent, so its flow details are treated as removed.
            List<Long> viewOrgIds = orgStructures.values()
                    .stream()
                    .map(dynamicObject -> dynamicObject.getLong("org.id"))//从核算视图取组织
                    .collect(Collectors.toList());
            QFilter qFilter = new QFilter("plan", QCP.equals, plan.getPkValue());
            // Month-end plans only look at the flow details dated on the plan's month value.
            if (CheckoutCycleEnum.MONTH_END.getValue().equals(plan.getString("method"))) {
                Date month = plan.getDate("month");//判断月
                QFilter monthFilter = new QFilter("flowdate", QCP.equals, month);
                // Combining the month filter with the plan filter limits the removal to this
                // plan's details for that month.
                List<Long> decreaseFlowIds = getDecreaseFlowIds(monthFilter.and(qFilter), viewOrgIds);
                if (decreaseFlowIds != null && decreaseFlowIds.size() > 0) {
                    QFilter deleteFilter = new QFilter("id", QCP.in, decreaseFlowIds);
                    // Removed orgs are deleted before the bounds are recomputed, so
                    // setStartAndEndTime no longer loads or saves them.
                    DeleteServiceHelper.delete(FCC_CHECKOUT_FLOW_DETAIL, new QFilter[]{deleteFilter});
                }
                //设置开始时间和结束时间
                setStartAndEndTime(plan, plan.getDate("month"), "starttime", "endtime");
            } else {
                // A method that is neither month end nor day end changes no flow details, but
                // still reaches the message check below.
                if (CheckoutCycleEnum.DAY_END.getValue().equals(plan.getString("method"))) {
                    // Matches details dated today or later, which means the current period has
                    // already been copied.
                    QFilter futureFilter = new QFilter("flowdate", QCP.large_equals, DateUtils.getCurrentDate());
                    boolean exists = QueryServiceHelper.exists(FCC_CHECKOUT_FLOW_DETAIL, new QFilter[]{qFilter, futureFilter});
                    // Narrowing qFilter to the latest flow date makes both the prune and the copy
                    // act on the most recent day only. When no date is found, qFilter still
                    // matches every detail of the plan.
                    Date latestFlowDate = FccUtil.getLatestFlowDate(plan.getLong("id"));
                    if (latestFlowDate != null)
                        qFilter.and("flowdate", QCP.equals, latestFlowDate);
                    // With a current or future detail present, only orgs that left the view are
                    // pruned. Otherwise the latest day is copied forward to today in the else
                    // branch.
                    if (exists) {//存在未来日期，则删除已经减少的组织（不存在的流程明细）
                        List<Long> decreaseFlowIds = getDecreaseFlowIds(qFilter, viewOrgIds);
                        if (decreaseFlowIds != null && decreaseFlowIds.size() > 0) {
                            QFilter deleteFilter = new QFilter("id", QCP.in, decreaseFlowIds);
                            DeleteServiceHelper.delete(FCC_CHECKOUT_FLOW_DETAIL, new QFilter[]{deleteFilter});//直接删除流程明细
                        }
                    } else {//不存在大于等于当前日期的记录
                        // All header and task fields are loaded because copyLatestFlow copies each
                        // of them into the new flow.
                        DynamicObject[] flows = BusinessDataServiceHelper.load(FCC_CHECKOUT_FLOW_DETAIL,
                                "id,plan,org,flowstatus,canconfirmtime,canconfirmuser,confirmuser,confirmtime,creator,createtime,tasknum,flowdate,billstatus," +
                                        "taskentry.tasknumber,taskentry.pid,taskentry.eorg,taskentry.ebizorg,taskentry.type,taskentry.executor,taskentry.seq,taskentry.starttime,taskentry.endtime,taskentry.startdaytime,taskentry.enddaytime,taskentry.pretasks,taskentry.bizbooktype"
                                , new QFilter[]{qFilter});
                        // No prior flow details means nothing to copy, and the message stays
                        // empty.
                        if (flows.length > 0) {//查询最新流程明细
                            changeViewMessage = copyLatestFlow(flows, plan, viewOrgIds, orgStructures);//将最新的流程对象，复制新增
                        }
                    }
                    //设置开始时间和结束时间
                    setStartAndEndTime(plan, latestFlowDate, "startdaytime", "enddaytime");
                }
                // The message always starts with this prefix, so it is longer than the prefix only
                // when at least one org line was appended. Example: a prefix of 7 characters
                // followed by "\n" and an org line gives a longer builder, and an info entry is
                // added.
                String changeViewMess = ResManager.loadKDString("结账视图变动：", "CheckoutPlanReleasePlugin_3", "fi-fcc-opplugin", new Object[0]);
                String copyMess = ResManager.loadKDString("复制提示2", "CheckoutPlanReleasePlugin_4", "fi-fcc-opplugin", new Object[0]);
                if (changeViewMessage.length() > changeViewMess.length()) {
                    ValidationErrorInfo info = new ValidationErrorInfo("", plan.getPkValue(), 0, 0,
                            "errorcode_002", copyMess, changeViewMessage.toString(), ErrorLevel.Error);
                    // The entry is added after the transaction has ended, so it reports the view
                    // change without undoing the release.
                    operationResult.addErrorInfo(info);
                }
            }
        }
    }

    /**
     * Returns the ids of the flow details whose org left the view. The list is empty when every
     * org is still in the view, and callers skip the delete in that case.
     */
    private List<Long> getDecreaseFlowIds(QFilter qFilter, List<Long> viewOrgIds) {
        // Only id, plan and org are needed, because the filter compares just the org id against
        // the view.
        DynamicObject[] flows = BusinessDataServiceHelper.load(FCC_CHECKOUT_FLOW_DETAIL,
                "id,plan,org", new QFilter[]{qFilter});
        // An org id missing from viewOrgIds marks the detail for deletion. Example: with view orgs
        // [1, 2] and details for orgs 1, 2 and 3, only the id of the org-3 detail is returned.
        return Arrays.stream(flows)
                .filter(flow -> !viewOrgIds.contains(flow.getLong("org_id")))
                .map(flow -> flow.getLong("id"))
                .collect(Collectors.toList());
    }

    /**
     * 设置任务的开始时间和结束时间
     *
     * @param plan
     * @param flowdate
     */
    private void setStartAndEndTime(DynamicObject plan, Date flowdate, String startField, String endField) {
        // Picks the plan's flow details for one date, either the month (month end) or the latest
        // flow date (day end).
        QFilter qFilter = new QFilter("plan", QCP.equals, plan.getPkValue());
        qFilter.and("flowdate", QCP.equals, flowdate);
        DynamicObject[] flows = BusinessDataServiceHelper.load(FCC_CHECKOUT_FLOW_DETAIL,
                "id,plan,org,flowstatus,flowdate,taskentry.tasknumber,taskentry.pid,taskentry.starttime,taskentry.endtime" +
                        ",taskentry.startdaytime,taskentry.enddaytime", new QFilter[]{qFilter});
        // When no detail matches, nothing is saved.
        if (flows.length > 0) {
            for (DynamicObject flow : flows) {
                DynamicObjectCollection taskentry = flow.getDynamicObjectCollection("taskentry");
                if (taskentry.size() > 0) {
                    // Month-end plans roll up Date fields, while other plans roll up integer
                    // seconds within a day, so two different map types are used.
                    if (CheckoutCycleEnum.MONTH_END.getValue().equals(plan.getString("method"))) {
                        Map<Long, Date> startDateMap = new HashMap<>(taskentry.size());
                        Map<Long, Date> endDateMap = new HashMap<>(taskentry.size());
                        // Maps are keyed by root task id. A child id is never a key, so get
                        // returns null for it and the row is left as is.
                        getStartAndEndDate(taskentry, startDateMap, endDateMap, startField, endField);
                        for (DynamicObject task : taskentry) {
                            long id = task.getLong("id");
                            Date startDate = startDateMap.get(id);
                            Date endDate = endDateMap.get(id);
                            // A root without children stays mapped to null and keeps its own
                            // dates.
                            if (startDate != null)
                                task.set(startField, startDate);
                            if (endDate != null)
                                task.set(endField, endDate);
                        }
                    } else {//按日的结账计划，传入的都是结账日期的时分秒的数值
                        Map<Long, Integer> startDateMap = new HashMap<>(taskentry.size());
                        Map<Long, Integer> endDateMap = new HashMap<>(taskentry.size());
                        getStartAndEndDayTime(taskentry, startDateMap, endDateMap, startField, endField);
                        for (DynamicObject task : taskentry) {
                            long id = task.getLong("id");
                            // Only root tasks are keys, so child rows are never rewritten here. A
                            // bound still at its start value (86400, 0) had no child and is left
                            // as it is.
                            if (startDateMap.containsKey(id) && endDateMap.containsKey(id)) {
                                int startDate = startDateMap.get(id);
                                int endDate = endDateMap.get(id);
                                // The seed of 86400 fails this range check, so a root that no
                                // child lowered keeps its stored start.
                                if (startDate >= 0 && startDate < 24 * 60 * 60)
                                    task.set(startField, startDate);
                                // The seed of 0 is not positive, so a root without a later child
                                // end keeps its stored end.
                                if (endDate > 0)
                                    task.set(endField, endDate);
                            }
                        }
                    }
                }
            }
            // Every loaded flow is saved, including those whose tasks needed no change.
            SaveServiceHelper.save(flows);
        }
    }

    /**
     * 按父任务汇总子任务的最早开始日期与最晚结束日期
     *
     * @param taskentry
     * @param startDateMap
     * @param endDateMap
     */
    private void getStartAndEndDate(DynamicObjectCollection taskentry, Map<Long, Date> startDateMap, Map<Long, Date> endDateMap, String startField, String endFiled) {
        // Rows are read in collection order. A parent row that comes after its children puts null
        // back over the bounds those children already set.
        for (DynamicObject task : taskentry) {
            long id = task.getLong("id");
            long pid = task.getLong("pid");
            Date starttime = task.getDate(startField);
            Date endtime = task.getDate(endFiled);
            // Root rows are seeded with null so the first child's dates become the starting
            // bounds.
            if (pid == 0) {
                startDateMap.put(id, null);
                endDateMap.put(id, null);
            } else {
                Date startDate = startDateMap.get(pid);
                Date endDate = endDateMap.get(pid);
                // The first child sets the parent's bound. Later children only move it earlier
                // (start) or later (end). Example: children running 3rd–5th and 2nd–4th give the
                // parent 2nd–5th. A child without a start or end leaves that bound alone.
                if (startDate == null)
                    startDateMap.put(pid, starttime);
                else if (starttime != null && starttime.before(startDate))
                    startDateMap.put(pid, starttime);
                if (endDate == null)
                    endDateMap.put(pid, endtime);
                else if (endtime != null && endtime.after(endDate))
                    endDateMap.put(pid, endtime);
            }
        }
    }

    /**
     * 按父任务汇总子任务在当日内的最早开始时间与最晚结束时间（秒数）
     * 父任务先以一天的最大秒数和0作为初始边界
     *
     * @param taskentry
     * @param startDateMap
     * @param endDateMap
     * @param startField
     * @param endFiled
     */
    private void getStartAndEndDayTime(DynamicObjectCollection taskentry, Map<Long, Integer> startDateMap, Map<Long, Integer> endDateMap, String startField, String endFiled) {
        // Child rows only update a parent that was seeded earlier in the loop. A child listed
        // before its parent is skipped, because the map lookup then returns null.
        for (DynamicObject task : taskentry) {
            long id = task.getLong("id");
            long pid = task.getLong("pid");
            int starttime = task.getInt(startField);
            int endtime = task.getInt(endFiled);
            if (pid == 0) {
                // Seeding the start with 86400, one past the last second of a day, lets any child
                // start lower it. Example: children at 28800–36000 and 32400–64800 give the parent
                // 28800–64800.
                startDateMap.put(id, 24 * 60 * 60);
                endDateMap.put(id, 0);
            } else {
                Integer startDate = startDateMap.get(pid);
                Integer endDate = endDateMap.get(pid);
                // Seconds are plain ints, so a child value of 0 for the start still wins over the
                // seed.
                if (startDate != null && starttime < startDate)
                    startDateMap.put(pid, starttime);
                if (endDate != null && endtime > endDate)
                    endDateMap.put(pid, endtime);
            }
        }
    }

    /**
     * 复制当前时间下最新的流程数据
     *
     * @param flows
     * @param plan
     * @param viewOrgIds
     * @param orgStructures
     */
    private StringBuilder copyLatestFlow(DynamicObject[] flows, DynamicObject plan, List<Long> viewOrgIds, Map<Object, DynamicObject> orgStructures) {
        // The builder begins with the same prefix that endOperationTransaction measures, so its
        // length shows whether lines were added.
        StringBuilder changeViewMessage = new StringBuilder(ResManager.loadKDString("结账视图变动：", "CheckoutPlanReleasePlugin_3", "fi-fcc-opplugin", new Object[0]));
        // Collectors.toMap throws IllegalStateException when two view nodes share an org id.
        Map<Long, String> orgIdToName = orgStructures.values()
                .stream()
                .collect(Collectors.toMap(org -> org.getLong("org.id"), org -> org.getString("org.name")));
        // Lines for newly added orgs come first, then one line for each removed org found in the
        // loop.
        getNewOrg(flows, viewOrgIds, orgIdToName, changeViewMessage);
        for (DynamicObject flow : flows) {
            DynamicObject org = (DynamicObject) flow.get("org");
            // Flows of orgs that left the view are reported but not copied, and they are not
            // deleted here.
            if (!viewOrgIds.contains(org.getLong("id"))) {//组织已不在视图中
                addRedOrgTipMessage(org, changeViewMessage);
                continue;
            }
            DynamicObjectType dynamicObjectType = flow.getDynamicObjectType();
            // The copy is a new object of the same type; no id from the source flow is set on it.
            DynamicObject copyFlow = new DynamicObject(dynamicObjectType);
            copyFlow.set("plan", plan.getPkValue());
            copyFlow.set("org", org);
            // The copied flow gets the confirm status and keeps the source's confirm data, while
            // each copied task is reset to NOT_START below.
            copyFlow.set("flowstatus", CheckoutFlowStatusEnum.confirm.getType());
            copyFlow.set("confirmuser", flow.get("confirmuser"));
            copyFlow.set("confirmtime", flow.get("confirmtime"));
            copyFlow.set("canconfirmuser", flow.get("canconfirmuser"));
            copyFlow.set("canconfirmtime", flow.get("canconfirmtime"));
            copyFlow.set("creator", RequestContext.get().getCurrUserId());
            copyFlow.set("createtime", new Date());
            copyFlow.set("billstatus", "A");
            copyFlow.set("tasknum", flow.getInt("tasknum"));
            // Dating the copy today makes a later release on the same day find a current detail
            // and only prune.
            copyFlow.set("flowdate", DateUtils.getCurrentDate());
            DynamicObjectCollection taskEntry = flow.getDynamicObjectCollection("taskentry");
            DynamicObjectCollection copyTaskEntry = copyFlow.getDynamicObjectCollection("taskentry");
            // Both maps are keyed by getKey. idMapping holds the source id of each root task, and
            // pidMapping holds the source parent id of each child task.
            Map<String, Long> idMapping = new HashMap<>(taskEntry.size());
            Map<String, Long> pidMapping = new HashMap<>(taskEntry.size());
            if (taskEntry.size() > 0) {
                for (DynamicObject task : taskEntry) {
                    DynamicObject tasknumber = task.getDynamicObject("tasknumber");
                    // New rows carry no id or pid yet, so the parent link is rebuilt after the
                    // save, once the rows have ids.
                    DynamicObject copyTask = copyTaskEntry.addNew();
                    copyTask.set("executor", task.getLong("executor_id"));
                    copyTask.set("tasknumber", tasknumber.getLong("id"));
                    copyTask.set("eorg", task.get("eorg"));
                    copyTask.set("ebizorg", task.get("ebizorg"));
                    copyTask.set("type", task.get("type"));
                    copyTask.set("bizbooktype", task.get("bizbooktype"));
                    copyTask.set("startdaytime", task.get("startdaytime"));
                    copyTask.set("enddaytime", task.get("enddaytime"));
                    copyTask.set("starttime", task.get("starttime"));
                    copyTask.set("endtime", task.get("endtime"));
                    copyTask.set("seq", task.get("seq"));
                    copyTask.set("taskstatus", TaskStatusEnum.NOT_START.getType());
                    // Predecessor references are copied with their fbasedataid_id values
                    // unchanged.
                    DynamicObjectCollection pretasks = task.getDynamicObjectCollection("pretasks");
                    List<Long> preTaskIds = pretasks.stream()
                            .map(preTask -> preTask.getLong("fbasedataid_id")).collect(Collectors.toList());
                    DynamicObjectCollection copyPreTasks = copyTask.getDynamicObjectCollection("pretasks");
                    if (preTaskIds.size() > 0)
                        for (Long preTaskId : preTaskIds) {
                            DynamicObject dynamicObject = copyPreTasks.addNew();
                            dynamicObject.set("fbasedataid_id", preTaskId);
                        }
                    // The key is tasknumber, ebizorg, type and bizbooktype. It is the only link
                    // between a source task and its copy, so it must be unique within one flow.
                    // When two tasks share a key, the later one overwrites the earlier in
                    // idMapping or pidMapping.
                    String key = getKey(task);
                    // A pid of 0 marks a root task.
                    if (task.getLong("pid") == 0) {
                        idMapping.put(key, task.getLong("id"));
                    } else {
                        pidMapping.put(key, task.getLong("pid"));
                    }
                }
            }
            // The flow must be saved first so its task rows get the ids that setTaskParentRelation
            // writes into pid.
            DynamicObject[] newFlows = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{copyFlow});
            // With no child tasks there is no parent link to restore, so the reload and second
            // save are skipped.
            if (!pidMapping.isEmpty()) {
                // Reloading the saved flow exposes the new task row ids.
                DynamicObject newFlow = BusinessDataServiceHelper.loadSingle(newFlows[0].getPkValue(), FCC_CHECKOUT_FLOW_DETAIL);
                setTaskParentRelation(newFlow, idMapping, pidMapping);
                SaveServiceHelper.save(new DynamicObject[]{newFlow});
            }
        }
        return changeViewMessage;
    }

    private void getNewOrg(DynamicObject[] flows, List<Long> viewOrgIds, Map<Long, String> orgIdToName, StringBuilder changeViewMessage) {
        // Org ids of the latest flows, compared with the view's orgs to find additions.
        List<Long> orgIds = Arrays.stream(flows).map(flow -> flow.getLong("org.id")).collect(Collectors.toList());
        List<Long> addedOrgIds = new ArrayList<>(viewOrgIds);
        // Example: view orgs [1, 2, 3] and flow orgs [1, 2] leave [3], which is reported as a new
        // org that needs tasks set up.
        addedOrgIds.removeAll(orgIds);
        if (addedOrgIds.size() > 0) {//如果核算组织新增了组织，则需要提示用户到结账计划下设置结账任务
            for (Long orgId : addedOrgIds) {//遍历提示新增的组织，
                // Only orgs with a known name get a line in the message.
                if (orgIdToName.containsKey(orgId)) {
                    String name = orgIdToName.get(orgId);
                    String format = String.format(ResManager.loadKDString("结账组织视图下新增核算组织%1$s,请在计划下设置结账任务。", "CheckoutPlanSaveOpPlugin_2", "fi-fcc-opplugin", new Object[0]), name);
                    changeViewMessage.append("\n").append(format);
                }
            }
        }
    }

    /**
     * 增加组织减少的提示信息
     *
     * @param org
     */
    private void addRedOrgTipMessage(DynamicObject org, StringBuilder changeViewMessage) {
        // Reads the name from the flow's org object, because removed orgs are no longer in the
        // view's name map.
        String format = String.format(ResManager.loadKDString("原结账计划中的核算组织%1$s已删除。", "CheckoutPlanSaveOpPlugin_1", "fi-fcc-opplugin", new Object[0]), org.getString("name"));
        changeViewMessage.append("\n").append(format);
    }

    /**
     * 获取任务唯一标识key
     */
    public String getKey(DynamicObject task) {
        // Each of the four parts is read by id, so tasks that differ only in the parts left out
        // (such as executor or times) produce the same key.
        long taskId = task.getLong("tasknumber_id");
        long ebizorgId = task.getLong("ebizorg_id");
        String type = task.getString("type");
        // A blank type becomes a space. Example: tasknumber 5, ebizorg 7, no type and no
        // bizbooktype give "5-7- -0".
        if (StringUtils.isEmpty(type))
            type = " ";
        DynamicObject bizbooktype = task.getDynamicObject("bizbooktype");
        long bizbooktypeid = 0;
        if (bizbooktype != null)
            bizbooktypeid = bizbooktype.getLong("id");
        return taskId + "-" + ebizorgId + "-" + type + "-" + bizbooktypeid;
    }

    /**
     * Works in three passes: link child keys to parent keys through the source ids, map each saved
     * row's key to its new id, then write that id into each child's pid.
     */
    private void setTaskParentRelation(DynamicObject newFlow, Map<String, Long> idMapping, Map<String, Long> pidMapping) {
        DynamicObjectCollection taskentry = newFlow.getDynamicObjectCollection("taskentry");
        Map<String, String> relationMap = new HashMap<>(taskentry.size());
        // Nested loop over roots and children. Example: root key A with source id 100 and a child
        // key B whose source pid is 100 give relationMap B → A.
        for (Map.Entry<String, Long> entry : idMapping.entrySet()) {
            String key = entry.getKey();
            long id = entry.getValue();
            for (Map.Entry<String, Long> pidEntry : pidMapping.entrySet()) {
                String pidKey = pidEntry.getKey();
                long pidValue = pidEntry.getValue();
                if (pidValue == id)
                    relationMap.put(pidKey, key);
            }
        }
        Map<String, Long> pidByKey = new HashMap<>(taskentry.size());
        // Despite its name, pid holds the new row's own id, so pidByKey maps each key to the id of
        // the saved row.
        for (DynamicObject task : taskentry) {
            String key = getKey(task);
            long pid = task.getLong("id");
            // Rows without an id are left out of the lookup.
            if (pid != 0) {
                pidByKey.put(key, pid);
            }
        }
        // Continuing the example: if A was saved as 500, row B gets pid 500. Rows whose key is not
        // in relationMap keep their current pid.
        for (DynamicObject task : taskentry) {
            String key = getKey(task);
            String relatedKey = relationMap.get(key);
            if (StringUtils.isNotEmpty(relatedKey)) {
                // If the parent key has no saved row, pidByKey yields null and pid is set to null.
                Long pid = pidByKey.get(relatedKey);
                task.set("pid", pid);
            }
        }
    }

    //根据视图取叶子组织
    private Map<Object, DynamicObject> getEnableLeafOrgByView(long view) {
        // 查询用户有查看权限的存在于结账组织模型中的组织
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(ContextUtil.getUserId(), "fcc", FCC_CHECKOUT_FLOW_DETAIL, OrgPermissionEnum.VIEW.getValue());
        QFilter qFilter = new QFilter("view", QCP.equals, view);
        // Only leaf nodes whose org is enabled count as orgs of the view.
        qFilter.and("isleaf", QCP.equals, "1");
        qFilter.and("org.enable", QCP.equals, "1");
        // Users with rights on all orgs get no org filter; everyone else is limited to their
        // permitted orgs.
        if (!permOrgs.hasAllOrgPerm()) {
            qFilter.and("org", QCP.in, permOrgs.getHasPermOrgs());
        }
        String selectProperties = "id,org.id,org.name,org.number,parent.id,isleaf,longnumber";
        // Returns the nodes keyed by primary key; callers only use the values.
        return BusinessDataServiceHelper.loadFromCache("bos_org_structure", selectProperties, new QFilter[]{qFilter});
    }

    /**
     * Returns the full user object, because the publisher field is set with an object rather than
     * an id.
     */
    private DynamicObject getCurrentUser() {
        //当前登录用户的userId
        long currUserId = UserServiceHelper.getCurrentUserId();
        //当前登录用户的用户模型对象
        return BusinessDataServiceHelper.loadSingle(currUserId, "bos_user");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Notices go out only for release, once per plan, after the transaction has finished.
        if ("release".equals(operationKey)) {
            for (DynamicObject dataEntity : dataEntities) {
                sendMessageWithBusiness(dataEntity);
            }
        }

    }

    /**
     * 发送消息
     * @param dataEntity
     */
    private void sendMessageWithBusiness(DynamicObject dataEntity) {
        // The releasing user is the sender of the notice.
        long currUserId = UserServiceHelper.getCurrentUserId();
        ILocaleString name = (ILocaleString) dataEntity.get("name");
        long bizId = dataEntity.getLong("id");

        // Day end is the default, so any method other than MONTH_END gets the day-end text and
        // link.
        String methodText = ResManager.loadKDString("日结","CheckoutPlanReleasePlugin_7", "fi-fcc-opplugin", new Object[0]);
        String checkmethod = "day_check";
        if(CheckoutCycleEnum.MONTH_END.getValue().equals(dataEntity.getString("method"))){
            // 月结
            methodText =ResManager.loadKDString("月结","CheckoutPlanReleasePlugin_8", "fi-fcc-opplugin", new Object[0]);
            checkmethod = "month_check";
        }

        LocaleString tagName = ResManager.getLocaleString("结账驾驶舱", "CheckoutPlanReleasePlugin_2", "fi-fcc-opplugin");
        String entityNumber = FCC_CHECKOUT_PLAN;
        Map<String, String> titleValues = new HashMap<>();
        // The title is built for each locale of the template, using the plan name in the same
        // locale. If the name has no text for that locale, String.format writes "null".
        ResManager.getLocaleString("结账计划“%1$s”发布。", "CheckoutPlanReleasePlugin_0", "fi-fcc-opplugin").forEach((k,v) -> {
            String title = String.format(v, name.get(k));
            titleValues.put(k, title);
        });
        ILocaleString title = LocaleString.fromMap(titleValues);

        String finalMethodText = methodText;
        Map<String, String> contentValues = new HashMap<>();
        // The content template takes the plan name and the month-end or day-end label.
        ResManager.getLocaleString("结账计划“%1$s”已发布，请登录【结账驾驶舱>个人工作台】，及时完成%2$s任务。", "CheckoutPlanReleasePlugin_1", "fi-fcc-opplugin").forEach((k,v) -> {
            String content = String.format(v, name.get(k), finalMethodText);
            contentValues.put(k, content);
        });
        ILocaleString content = LocaleString.fromMap(contentValues);

        //查询当前结账计划下的所有对应的Executor字段，找到所有executor再发消息
        long planId = dataEntity.getLong("id");
        // Reads executors of every flow detail of the plan, across all dates.
        QFilter qFilter = new QFilter("plan_id", QCP.equals, planId);
        DynamicObjectCollection query = QueryServiceHelper.query(
                "fcc_checkout_flow_detail",
                "id,taskentry.executor",
                new QFilter[]{qFilter}
        );

        // A plan with no flow details sends no notice.
        if(query.size() > 0) {
            Date month = dataEntity.getDate("month");// 消息跳转月结页面需检查的时间
            Date startdate = dataEntity.getDate("startdate");
            Date enddate = dataEntity.getDate("enddate");

            //消息跳转日结页面需检查的时间
            Date date = getLastestDate(startdate,enddate);

            // Collecting into a Set means each executor gets one message even with many tasks.
            Set<Long> receivers = query.stream().map( r -> (Long) r.get("taskentry.executor")).collect(Collectors.toSet());
            sendMessage(title, content, currUserId, tagName, entityNumber, receivers, bizId, checkmethod, date, month);
        }

    }

    /**
     * 根据时间区间和此时的时间，确定最新的时间范围
     * @param startdate
     * @param enddate
     * @return
     */
    private Date getLastestDate(Date startdate, Date enddate){
        // Clamps the current time into the plan's date range, or returns it as is when either
        // bound is missing. Example: a range from the 1st to the 10th with now on the 15th yields
        // the 10th.
        Date now = new Date();//消息 中 配置的时间
        if (startdate == null || enddate == null){
            return now;
        }
        if (now.before(startdate)){
            return startdate;
        }else if (now.after(enddate)){
            return enddate;
        }else{
            return now;
        }
    }

    /**
     * 发送消息
     * @param title
     * @param content
     * @param senderId
     * @param tag
     * @param entityNumber
     * @param receivers
     * @param bizId
     */
    private void sendMessage(ILocaleString title, ILocaleString content, long senderId, ILocaleString tag, String entityNumber, Set<Long> receivers,Long bizId,String checkmethod,Date date,Date month){

        // 准备消息Info
        List<MessageInfo> messageInfos = new ArrayList<>();
        // One MessageInfo carries every receiver, so a single message is built and sent.
        MessageInfo message = new MessageInfo();

        //1、初始化message基础字段
        message.setMessageTitle(title);
        // MessageTitle,消息标题
        message.setMessageContent(content);
        // MessageContent,消息内容
        message.setMessageTag(tag);
        // MessageTag ,消息标识，方便跟其它的消息区分开
        message.setUserIds(receivers.stream().collect(Collectors.toList()));
        // 接收人
        message.setSenderId(senderId);
        // 发送人
        message.setEntityNumber(entityNumber);
        // 标识哪个业务实体
        message.setType("notice");
        // 标识消息类型（通知消息notice、任务待办todo、任务审批 approval）

        message.setOperation("submit");
        // 消息的动作：提交submit 审批approve 驳回return 打回 reject 其它类型消息 comment（例：抄送等）
        message.setTemplateNumber("FCC_001");
        // 消息模板Number

        //2、构造跳转参数
        message.setBizDataId(bizId);
        // 业务实体数据ID
        message.setNestBillno(String.valueOf(bizId));

        // 驾驶舱前端入参应该传递3个：
        //    1、表单页面的formid，固定为fcc_workbench_person
        //   2、当前月结/日结的时间
        //   3、月结/日结类型

        //拼接URL: 域名上下文/index.html?formId=跳转form的ID&pkId=...&checkmethod={月结/日结类型}
        String clientUrl = UrlService.getDomainContextUrl();
        // The link opens the fcc_workbench_person form with a fixed pkId and the check method, and
        // one date parameter is appended below.
        String contentUrl = clientUrl + "/index.html?formId=fcc_workbench_person&pkId=1972058526805354496" + "&checkmethod=" + checkmethod;
        // month_check adds the plan month, and day_check adds the clamped date. Any other value
        // adds neither.
        if (checkmethod.equals("month_check")){
            // Both dates use the same pattern, so the workbench receives seconds as well as the
            // day.
            String monthString = DateUtils.formatString(month, "yyyy-MM-dd HH:mm:ss");
            contentUrl = contentUrl + "&month=" + monthString;
        }else if (checkmethod.equals("day_check")){
            String dateString = DateUtils.formatString(date, "yyyy-MM-dd HH:mm:ss");
            contentUrl = contentUrl + "&date=" + dateString;

        }
        message.setContentUrl(contentUrl);//需根据单据和页面类型，日月结类型，拼接跳转正确的URL

        Map<String, Object> params = new HashMap<>();
        // Params are sent as an empty map.
        message.setParams(params);
        //MessageTag和Params可以不传，某些业务场景会用到

        //3、消息通知触达的渠道
        StringBuilder notifyType = new StringBuilder();
        // Only the message-center channel is requested.
        notifyType.append(MessageChannels.MC);
        message.setNotifyType(notifyType.toString());

        // The list holds this one message and is passed to the batch send.
        messageInfos.add(message);
        //发送消息中心消息
        MessageCenterServiceHelper.batchSendMessages(messageInfos);

    }
}
