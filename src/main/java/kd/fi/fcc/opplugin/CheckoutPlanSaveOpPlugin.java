/*
 * Saves checkout plans and builds their per-organization checkout flows once the save transaction
 * ends. A plain new save creates one empty flow for each enabled leaf organization in the plan's
 * checkout view. When the options carry both a copy confirmation and a source plan id, the source
 * plan's flows are copied instead. During the copy, organizations that left the view are skipped
 * and new ones get empty flows. Tasks the organization may no longer use are pruned, dates are
 * shifted, and parent links and pre-task records are rebuilt against the new entry ids. Notes
 * about pruned tasks and view changes are handed back through the operation options as
 * deleteTaskMessage and changeViewMessage.
 */
package kd.fi.fcc.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.form.MessageBoxResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.utils.CheckOutViewUtil;
import kd.fi.fcc.common.utils.FccUtil;
import kd.fi.fcc.opplugin.validator.CheckoutPlanSaveValidator;

/**
 * 保存结账计划
 */
public class CheckoutPlanSaveOpPlugin extends AbstractOperationServicePlugIn
{
    private static final Log log = LogFactory.getLog(CheckoutPlanSaveOpPlugin.class);
    /**
     * Entity keys for the flow detail, task, plan, member and pre-task records that this plugin
     * loads and saves.
     */
    private static final String FCC_CHECKOUT_FLOW_DETAIL = "fcc_checkout_flow_detail";
    private static final String FCC_CHECKOUT_TASK = "fcc_checkout_task";
    private static final String FCC_CHECKOUT_PLAN = "fcc_checkout_plan";
    private static final String FCC_CHECKOUT_MEMBER = "fcc_checkout_user";
    private static final String FCC_CHECKOUT_PRETASKS = "fcc_checkout_pretasks";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds every field of the plan entity, so the data entities handed to later events carry
        // all their properties.
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CheckoutPlanSaveValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Every plan being saved is stored with status C, whatever status it had before.
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("status", "C");
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // Only the save operation does anything here; other operation keys return at once.
        if (!"save".equals(operationKey)) {
            return;
        }
        OperateOption option = getOption();
        // The copy path needs both afterCopyConfirm and sourcePk. If either is missing, the save
        // is treated as ordinary, and only an OperationStatus option equal to ADDNEW creates
        // flows. Saving an existing plan, or a save without that option, creates none.
        if (!option.containsVariable("afterCopyConfirm") || !option.containsVariable("sourcePk")) {
            // 保存
            if (option.containsVariable("OperationStatus")) {
                String operationStatus = option.getVariableValue("OperationStatus");
                if (operationStatus.equals(OperationStatus.ADDNEW.name())) {
                    //新增时生成流程
                    createFlows(e);
                }
            }
            return;
        }

        // Each builder starts with its localized header and gets lines appended below. The final
        // length check against the bare header decides whether any note is returned.
        StringBuilder deleteTaskMessage = new StringBuilder(ResManager.loadKDString("任务删除：", "CheckoutPlanSaveOpPlugin_4", "fi-fcc-opplugin", new Object[0]));
        StringBuilder changeViewMessage = new StringBuilder(ResManager.loadKDString("结账视图变动：", "CheckoutPlanSaveOpPlugin_5", "fi-fcc-opplugin", new Object[0]));
        //获取复制确认结果
        String copyConfirm = option.getVariableValue("afterCopyConfirm");
        //获取源计划的id
        String sourcePk = option.getVariableValue("sourcePk");
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the first saved entity is used as the copy target, so the copy path works on a
        // single plan per call.
        DynamicObject dataEntity = dataEntities[0];
        //获取目标计划数据缓存
        DynamicObject plan = BusinessDataServiceHelper.loadSingleFromCache(dataEntity.getPkValue(), FCC_CHECKOUT_PLAN);
        // The target plan's method decides both which source flows are copied and how flow and
        // task dates are set.
        String method = plan.getString("method");
        //获取目标计划的结账月份
        Date month = plan.getDate("month");
        //获取源计划
        DynamicObject oldPlan = BusinessDataServiceHelper.loadSingle(sourcePk,FCC_CHECKOUT_PLAN);
        //最新流程明细任务
        QFilter qFilter = new QFilter("plan_id", "=", Long.valueOf(sourcePk));
        // For cycles other than month end, the source plan may hold flows for several dates, so
        // the query is narrowed to the latest flowdate only. If the source has no flows at all,
        // the filter stays on the plan alone and the load below finds nothing.
        if (!CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
            DynamicObject[] flowDateDescs = BusinessDataServiceHelper.load(FCC_CHECKOUT_FLOW_DETAIL, "id,flowdate", new QFilter[]{qFilter}, "flowdate desc", 1);
            if(flowDateDescs.length>0){
                DynamicObject lastFlow = flowDateDescs[0];
                Date flowdate = lastFlow.getDate("flowdate");
                qFilter.and("flowdate", "=", flowdate);
            }
        }
        // Loads the selected source flows with their task entries. When none exist, the whole copy
        // block is skipped, so no flows are created for the target, not even for organizations in
        // its view.
        DynamicObject[] flows = BusinessDataServiceHelper.load(FCC_CHECKOUT_FLOW_DETAIL,
                "id,plan,org,flowstatus,flowperson,creator,createtime,tasknum,flowdate,billstatus,"
                        + "taskentry.tasknumber,taskentry.pid,taskentry.eorg,taskentry.ebizorg,taskentry.type,"
                        + "taskentry.executor,taskentry.seq,taskentry.starttime,taskentry.endtime,"
                        + "taskentry.startdaytime,taskentry.enddaytime,taskentry.pretasks,"
                        + "taskentry.bizbooktype,taskentry.taskstatus", new QFilter[]{qFilter});
        // Inside this block, Collectors.toMap throws IllegalStateException if two structure rows
        // of the view share one org.id, which fails the copy.
        if(flows.length > 0){
            //目标方案使用的结账视图
            long view = CheckOutViewUtil.getView(plan.getLong("id"));
            //获取目标方案使用的结账视图下的所有组织
            Map<Object, DynamicObject> orgStructures = getLeafOrgByViewIgnoreAuth(view);//组织架构中的组织

            //获取目标方案使用的结账视图下的所有组织
            List<Long> viewOrgIds = orgStructures.values().stream().map(dynamicObject -> dynamicObject.getLong("org.id")).collect(Collectors.toList());
            //构建组织ID和组织名称的映射
            Map<Long, String> orgIdToName = orgStructures.values().stream()
                    .collect(Collectors.toMap(org -> org.getLong("org.id"), org -> org.getString("org.name")));
            //源结账视图变动——新增组织提示以及新流程创建
            getNewOrg(plan, flows,viewOrgIds,orgIdToName,changeViewMessage);
            // Maps an "orgId-bizsystemId" key to a checkout member id. When several member rows
            // share a key, the last row read wins.
            Map<String, Long> memberMap = new HashMap<>();
            // copyConfirm is compared with the string form of the Yes result value. Any other
            // answer leaves memberMap empty, and executors are then taken from the source tasks.
            if (copyConfirm.equals(String.valueOf(MessageBoxResult.Yes.getValue()))) {
                QFilter orgFilter = new QFilter("org.id", "in", viewOrgIds);
                String selectFields = "org.id,fcc_checkout_members.businesssystem.id,fcc_checkout_members.member.id";
                // The DataSet is closed by try-with-resources even if reading a row fails.
                try (DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), FCC_CHECKOUT_MEMBER, selectFields, new QFilter[]{orgFilter}, "")) {
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        // For org 10 and business system 7 the key is "10-7". The executor lookup
                        // below builds the same form from the flow org and the task number's
                        // bizsystem.id.
                        memberMap.put(row.getLong("org.id") + "-" + row.getLong("fcc_checkout_members.businesssystem.id"), row.getLong("fcc_checkout_members.member.id"));
                    }
                }

            }

            // 复制计划下的流程
            for (DynamicObject flow : flows) {
                DynamicObject org = (DynamicObject) flow.get("org");
                // Source flows whose organization is no longer in the target view are reported and
                // not copied; getNewOrg has already handled the reverse case.
                if (!viewOrgIds.contains(org.getLong("id"))) {
                    //不在流程组织范围内的流程，返回
                    addRedOrgTipMessage(org,changeViewMessage);
                    log.info("CheckoutPlanSaveOpPlugin():" + org.getString("name") + "组织减少,提示信息,跳过复制");
                    continue;
                }
                //查询该组织有权限使用的结账任务
                DynamicObjectCollection permissionTasks = BaseDataServiceHelper.queryBaseData(FCC_CHECKOUT_TASK, org.getLong("id"), new QFilter("enable", "=", "1"), "id");
                if(permissionTasks.isEmpty()){
                    //组织没有任务,也生成流程
                    log.info("CheckoutPlanSaveOpPlugin():" + org.getString("name") + "组织没有有权限的任务，跳过复制流程");
                    // The organization still gets a flow, but an empty one with tasknum 0 built by
                    // createFlow instead of a copy.
                    createFlow(plan,org.getLong("id"));
                }else{
                    //组织有任务,才复制流程
                    log.info("CheckoutPlanSaveOpPlugin():" + org.getString("name") + "组织开始复制流程");
                    List<Long> taskIds = permissionTasks.stream().map(task -> task.getLong("id")).collect(Collectors.toList());
                    DynamicObjectType dynamicObjectType = flow.getDynamicObjectType();
                    // The copy is a fresh object of the source flow's type. Fields not set below,
                    // such as flowperson, keep their defaults rather than the source values.
                    DynamicObject copyFlow = new DynamicObject(dynamicObjectType);
                    copyFlow.set("plan", dataEntity.getPkValue());
                    copyFlow.set("org", org);
                    // 流程状态为未确认
                    copyFlow.set("flowstatus", CheckoutFlowStatusEnum.unconfirm.getType());
                    // 流程创建人为复制结账计划生成流程的用户
                    copyFlow.set("creator", RequestContext.get().getCurrUserId());
                    // 流程创建时间为复制结账计划生成流程的时间
                    copyFlow.set("createtime", new Date());
                    copyFlow.set("billstatus", "A");
                    if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
                        // 流程日期为目标计划的结账月份
                        copyFlow.set("flowdate", month);
                    } else {
                        // Other cycles date the flow by the startdate of the saved entity, not of
                        // the cached plan loaded above.
                        copyFlow.set("flowdate", dataEntity.getDate("startdate"));
                    }
                    DynamicObjectCollection taskEntry = flow.getDynamicObjectCollection("taskentry");
                    DynamicObjectCollection copyTaskEntry = copyFlow.getDynamicObjectCollection("taskentry");
                    // These three maps are keyed by getKey, so tasks with equal task number,
                    // business org, type and book type overwrite each other's entries. idMapping
                    // holds top-level keys to old ids, pidMapping holds child keys to old parent
                    // ids, and preTaskMapping holds task keys to their pre-task keys.
                    Map<String, Long> idMapping = new HashMap<>(taskEntry.size());
                    Map<String, Long> pidMapping = new HashMap<>(taskEntry.size());
                    Map<String, List<String>> preTaskMapping = new HashMap<>(taskEntry.size());
                    // Counts only the child rows that are copied; top-level rows are not counted.
                    int taskNum = 0;
                    if (taskEntry.size() > 0) {
                        // Collectors.toMap fails with IllegalStateException on a repeated entry
                        // id. After pruning by checkNoPermTask, this map serves both as the set of
                        // rows still allowed and as the source of parent ids still in use.
                        Map<Long, Long> idAndPid = taskEntry.stream().collect(Collectors.toMap(task -> task.getLong("id"), task -> task.getLong("pid")));

                        // Must run before the loop below, which relies on the pruned map.
                        checkNoPermTask(taskEntry,taskIds,idAndPid,org,deleteTaskMessage);
                        for (DynamicObject task : taskEntry) {
                            DynamicObject tasknumber = (DynamicObject) task.get("tasknumber");
                            long taskId = task.getLong("id");
                            long pid = task.getLong("pid");
                            if (!idAndPid.containsKey(taskId)) {
                                //已被清理的无权限任务不复制
                                continue;
                            }
                            // A top-level row is kept only while some remaining row still names it
                            // as parent, so it is dropped if its children were all pruned or it
                            // never had any. With idAndPid {1→0, 2→1, 3→0}, row 1 is copied and
                            // row 3 is not.
                            if (pid == 0L) {
                                //没有子任务的顶级任务不复制
                                Collection<Long> allPid = idAndPid.values();
                                if (!allPid.contains(taskId)) {
                                    continue;
                                }
                            }

                            // Rows are added in source order, so the copy keeps the source row
                            // order along with the copied seq values.
                            DynamicObject copyTask = copyTaskEntry.addNew();
                            if (copyConfirm.equals(String.valueOf(MessageBoxResult.Yes.getValue()))) {
                                // 按组织和业务系统取结账成员作为执行人，取不到时沿用原任务的执行人
                                Long id = memberMap.get(org.getLong("id") + "-" + tasknumber.getLong("bizsystem.id"));
                                // A missing or zero member id falls back to the source task's
                                // executor.
                                if (id == null || id == 0L) {
                                    copyTask.set("executor", task.getLong("executor_id"));
                                } else {
                                    copyTask.set("executor", id);
                                }
                            } else {
                                // 沿用原流程中的任务执行人
                                copyTask.set("executor", task.getLong("executor_id"));// 复制基础资料字段
                            }
                            copyTask.set("tasknumber", tasknumber.getLong("id"));
                            copyTask.set("eorg", task.get("eorg"));
                            copyTask.set("ebizorg", task.get("ebizorg"));
                            copyTask.set("type", task.get("type"));
                            copyTask.set("bizbooktype", task.get("bizbooktype"));
                            // 任务状态为未开始
                            copyTask.set("taskstatus", TaskStatusEnum.NOT_START.getType());
                            copyTask.set("seq", task.get("seq"));
                            // Only child rows get a schedule here: month-end children get shifted
                            // start and end times, and other cycles copy startdaytime and
                            // enddaytime unchanged.
                            if (task.getLong("pid") != 0L) {
                                // 任务数
                                taskNum++;
                                if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
                                    //日期转换
                                    Date starttime = task.getDate("starttime");
                                    Date endtime = task.getDate("endtime");
                                    // Both times are moved by their whole-day distance from
                                    // getTDate of the source month to the same distance from
                                    // getTDate of the target month.
                                    Date oldMonth = oldPlan.getDate("month");
                                    copyTask.set("starttime", getDayOfCurrentMonth(oldMonth, starttime, month));
                                    copyTask.set("endtime", getDayOfCurrentMonth(oldMonth, endtime,
                                            month)
                                    );
                                } else {
                                    copyTask.set("startdaytime", task.get("startdaytime"));
                                    copyTask.set("enddaytime", task.get("enddaytime"));
                                }

                            } else if (CheckoutCycleEnum.DAY_END.getValue().equals(method)) {
                                copyTask.set("startdaytime", -1);
                                copyTask.set("enddaytime", -1);
                            }
                            // 构造前置任务动态对象
                            QFilter preTaskFilter = new QFilter("flowid", "=", flow.getLong("id"));
                            preTaskFilter.and("taskrowid", "=", task.getLong("id"));
                            DynamicObject[] preTasks = BusinessDataServiceHelper.load(FCC_CHECKOUT_PRETASKS,
                                    "flowid,taskrowid,entryentity.tasknumber,entryentity.ebizorg,entryentity.type,entryentity.bizbooktype", new QFilter[]{preTaskFilter});
                            if (preTasks.length > 0) {
                                DynamicObject preTask = preTasks[0];
                                DynamicObjectCollection entryentity = preTask.getDynamicObjectCollection("entryentity");
                                if (entryentity != null && entryentity.size() > 0) {
                                    // The task and its pre-tasks are stored as getKey strings
                                    // because new entry ids do not exist until the flow is saved.
                                    // copyPreTasks turns the keys back into new ids.
                                    String key = getKey(task);
                                    List<String> preTaskList = new ArrayList<>(entryentity.size());
                                    for (DynamicObject preTaskEntry : entryentity) {
                                        String value = getKey(preTaskEntry);
                                        preTaskList.add(value);
                                    }
                                    preTaskMapping.put(key, preTaskList);
                                }
                            }
                            // Top-level rows record their old id and child rows their old parent
                            // id, so setTaskParentRelation can later pair each child with its
                            // parent by key.
                            String key = getKey(task);
                            if (task.getLong("pid") == 0L) {
                                idMapping.put(key, task.getLong("id"));
                            } else {
                                pidMapping.put(key, task.getLong("pid"));
                            }
                        }
                    }
                    copyFlow.set("tasknum", taskNum);
                    // Child rows are saved here without a pid, since the new parent entry ids are
                    // known only after this save.
                    DynamicObject[] newFlows = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{copyFlow});

                    // The saved flow is reloaded so its entries carry their new ids. The parent
                    // links are then set from the key maps, and the flow is saved a second time.
                    if (!pidMapping.isEmpty()) {
                        DynamicObject newFlow = BusinessDataServiceHelper.loadSingle(newFlows[0].getPkValue(), FCC_CHECKOUT_FLOW_DETAIL);
                        setTaskParentRelation(newFlow, idMapping, pidMapping);
                        SaveServiceHelper.save(new DynamicObject[]{newFlow});
                    }

                    if (!preTaskMapping.isEmpty()) {
                        // Pre-task records are written after the parent links are saved and
                        // reference the new flow's entry ids by key.
                        copyPreTasks(preTaskMapping, newFlows[0].getPkValue());
                    }
                }

            }

        }
        // Re-reading the bare headers gives the lengths to compare against. A builder longer than
        // its header holds at least one appended note.
        String delTaskMess = ResManager.loadKDString("任务删除：", "CheckoutPlanSaveOpPlugin_4", "fi-fcc-opplugin", new Object[0]);
        String changeViewMess = ResManager.loadKDString("结账视图变动：", "CheckoutPlanSaveOpPlugin_5", "fi-fcc-opplugin", new Object[0]);
        if (deleteTaskMessage.length()>delTaskMess.length()) {
            // Only the task deletion text gets a trailing blank line before it is stored on the
            // option.
            deleteTaskMessage.append("\n\n");
            getOption().setVariableValue("deleteTaskMessage",deleteTaskMessage.toString());
        }
        if (changeViewMessage.length()>changeViewMess.length()) {
            getOption().setVariableValue("changeViewMessage",changeViewMessage.toString());

        }

    }

    /**
     * 校验，并清理没有权限的任务
     */
    private void checkNoPermTask(DynamicObjectCollection taskEntry, List<Long> taskIds,Map<Long, Long> idAndPid,DynamicObject org,StringBuilder deleteTaskMessage) {
        // Walks the entries in order and removes from idAndPid each task whose task number is not
        // in taskIds. It also removes each task whose direct parent was already removed for
        // lacking permission earlier in the walk. The list records only the permission removals,
        // so a task removed because of its parent does not in turn remove its own children. Every
        // removal appends one note naming the organization and task, with an empty task name when
        // the task number is null.
        List<Long> noPermTaskIds = new ArrayList<>();
        for (DynamicObject task : taskEntry) {
            DynamicObject tasknumber = (DynamicObject) task.get("tasknumber");
            long taskId = task.getLong("id");
            long pid = task.getLong("pid");
            if (!taskIds.contains(task.getLong("tasknumber.id"))) {
                //无权限使用当前任务
                noPermTaskIds.add(taskId);
                String taskName = "";
                if (tasknumber!=null) {
                    taskName = tasknumber.getString("name");
                }
                String format = String.format(ResManager.loadKDString("核算组织%1$s无权限使用结账任务%2$s，已自动删除。", "CheckoutPlanSaveOpPlugin_3", "fi-fcc-opplugin", new Object[0]),
                        org.getString("name"), taskName);
                deleteTaskMessage.append("\n").append(format);
                idAndPid.remove(taskId);
            } else {
                if (noPermTaskIds.contains(pid)) {
                    String taskName = "";
                    if (tasknumber!=null) {
                        taskName = tasknumber.getString("name");
                    }
                    //无权限使用当前任务的父任务,当前任务也删除
                    String format = String.format(ResManager.loadKDString("核算组织%1$s无权限使用结账任务%2$s，已自动删除。", "CheckoutPlanSaveOpPlugin_3", "fi-fcc-opplugin", new Object[0]),
                            org.getString("name"), taskName);
                    deleteTaskMessage.append("\n").append(format);
                    idAndPid.remove(taskId);
                }

            }
        }
    }

    /**
     * 按日期相对源计划月份的天数偏移，换算为目标月份中的对应日期，保留原时分秒
     */
    private Date getDayOfCurrentMonth(Date oldMonth, Date date, Date month) {
        // Example: if getTDate of the source month is midnight of a day T and the source time is T
        // plus 4 days at 09:30:15, dayOffset is 4. The result is getTDate of the target month plus
        // 4 days, at 09:30:15. A date before T gives a negative offset.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        // 获取原日期的时、分、秒
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);

        // 重置时间为0点，保留日期
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        Date dayStart = cal.getTime();

        Date oldTDate = FccUtil.getTDate(oldMonth);

        // 计算日期差距（使用毫秒差除以一天毫秒数）
        long diffMillis = dayStart.getTime() - oldTDate.getTime();
        // The integer division keeps whole days only and drops any remainder toward zero; a
        // difference of 259200000 ms gives dayOffset 3.
        int dayOffset = (int) (diffMillis / (24L * 60 * 60 * 1000));

        Date tDate = FccUtil.getTDate(month);
        // 使用Calendar增加天数
        cal.setTime(tDate);
        // Calendar.add rolls over month ends, so an offset past the target month's last day lands
        // in the following month.
        cal.add(Calendar.DAY_OF_MONTH, dayOffset);
        // 恢复原始时间
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        return cal.getTime();

    }

    private void copyPreTasks(Map<String, List<String>> preTaskMapping, Object newFlowId) {
        // Builds a key-to-new-id map from the saved flow's child rows, then writes one pre-task
        // record for each row whose key has a pre-task list. A pre-task key that matches no child
        // row leaves othertaskid null.
        DynamicObject newFlow = BusinessDataServiceHelper.loadSingle(newFlowId, FCC_CHECKOUT_FLOW_DETAIL);
        DynamicObjectCollection taskentry = newFlow.getDynamicObjectCollection("taskentry");
        Map<String, Long> taskIdMapping = new HashMap<>(taskentry.size());
        for (DynamicObject task : taskentry) {
            // Top-level rows are left out, so only child rows can be resolved as pre-tasks.
            if (task.getLong("pid") == 0L) {
                continue;
            }
            String key = getKey(task);
            taskIdMapping.put(key, task.getLong("id"));
        }

        for (DynamicObject task : taskentry) {
            String key = getKey(task);
            List<String> list = preTaskMapping.get(key);
            if (list != null && list.size() > 0) {
                DynamicObject copyPreTask = BusinessDataServiceHelper.newDynamicObject(FCC_CHECKOUT_PRETASKS);
                copyPreTask.set("flowid", newFlow.getLong("id"));
                // The record is tied to the new flow and to the new entry id of the task that owns
                // the list.
                copyPreTask.set("taskrowid", task.getLong("id"));
                DynamicObjectCollection entryentity = copyPreTask.getDynamicObjectCollection("entryentity");
                for (String keyString : list) {
                    log.info(getClass().getName() + "-前置任务联合唯一字段：" + keyString);
                    DynamicObject preTaskEntry = entryentity.addNew();
                    Long preTaskId = taskIdMapping.get(keyString);
                    preTaskEntry.set("othertaskid", preTaskId);
                    // The parts come back in getKey's order: task number id, business org id, type
                    // and book type id. String.split drops only trailing empty parts, and the book
                    // type part is always present (0 when absent).
                    String[] split = keyString.split("-");
                    log.info(getClass().getName() + "-前置任务联合唯一字段拆分-任务split[0]：" + split[0]);
                    log.info(getClass().getName() + "-前置任务联合唯一字段拆分-业务组织split[1]：" + split[1]);
                    log.info(getClass().getName() + "-前置任务联合唯一字段拆分-类型(业务应用)split[2]：" + split[2]);
                    log.info(getClass().getName() + "-前置任务联合唯一字段拆分-类型split[3]：" + split[3]);
                    preTaskEntry.set("tasknumber", split[0]);
                    preTaskEntry.set("ebizorg", split[1]);
                    preTaskEntry.set("type", split[2]);
                    preTaskEntry.set("bizbooktype", split[3]);
                    // The schedule values come from the task that owns the list, not from the
                    // pre-task itself.
                    preTaskEntry.set("starttime", task.get("starttime"));
                    preTaskEntry.set("endtime", task.get("endtime"));
                    preTaskEntry.set("startdaytime", task.get("startdaytime"));
                    preTaskEntry.set("enddaytime", task.get("enddaytime"));
                }
                // Each record is saved on its own, inside the loop.
                SaveServiceHelper.save(new DynamicObject[]{copyPreTask});
            }
        }
    }


    /**
     * 设置父子任务关系
     * @param newFlow 新流程
     * @param idMapping 顶级任务key与原任务id的映射
     * @param pidMapping 子任务key与原父任务id的映射
     */
    private void setTaskParentRelation(DynamicObject newFlow, Map<String, Long> idMapping, Map<String, Long> pidMapping) {
        // Pairs each child key with its parent's key by matching old ids: a child whose old pid
        // equals a top-level row's old id gets that row's key. Every new entry id is then indexed
        // by key, and each child's pid is set to the new id of its parent's row. Example:
        // top-level key "5-8-A-0" had old id 100 and child key "6-8-B-0" had old pid 100, so the
        // child's pid becomes the new id of row "5-8-A-0". The nested loop costs top-level count
        // times child count.
        DynamicObjectCollection taskentry = newFlow.getDynamicObjectCollection("taskentry");
        Map<String, String> relationMap = new HashMap<>(taskentry.size());
        for (Map.Entry<String, Long> entry : idMapping.entrySet()) {
            String key = entry.getKey();
            long id = entry.getValue();
            for (Map.Entry<String, Long> pidEntry : pidMapping.entrySet()) {
                String pidKey = pidEntry.getKey();
                long pidValue = pidEntry.getValue();
                if (pidValue == id) {
                    relationMap.put(pidKey, key);
                }
            }
        }
        Map<String, Long> pidByKey = new HashMap<>(taskentry.size());
        for (DynamicObject task : taskentry) {
            String key = getKey(task);
            // The variable holds the row's own new id, not a parent id; rows with id 0 are left
            // out.
            long pid = task.getLong("id");
            if (pid != 0L) {
                pidByKey.put(key, pid);
            }
        }
        for (DynamicObject task : taskentry) {
            String key = getKey(task);
            String relatedKey = relationMap.get(key);
            // Rows with no related key, including every top-level row, keep their pid.
            if (StringUtils.isNotEmpty(relatedKey)) {
                Long pid = pidByKey.get(relatedKey);
                task.set("pid", pid);
            }
        }
    }


    /**
     * Builds "taskNumberId-ebizorgId-type-bookTypeId". An empty type becomes a single space and a
     * missing book type becomes 0, so number 12, business org 34, no type and no book type give
     * "12-34- -0". Keys from source rows are matched against keys from saved rows, so only fields
     * copied unchanged may be read here.
     */
    public String getKey(DynamicObject task) {
        long taskId = task.getLong("tasknumber_id");
        long ebizorgId = task.getLong("ebizorg_id");
        String type = task.getString("type");
        if (StringUtils.isEmpty(type)) {
            type = " ";
        }
        DynamicObject bizbooktype = task.getDynamicObject("bizbooktype");
        long bizbooktypeid = 0L;
        if (bizbooktype != null) {
            bizbooktypeid = bizbooktype.getLong("id");
        }

        return taskId + "-" + ebizorgId + "-" + type + "-" + bizbooktypeid;
    }

    private void addRedOrgTipMessage(DynamicObject org,StringBuilder changeViewMessage) {
        // Appends one line naming an organization that has a source flow but is missing from the
        // target view.
        String format = String.format(ResManager.loadKDString("原结账计划中的核算组织%1$s已删除。", "CheckoutPlanSaveOpPlugin_1", "fi-fcc-opplugin", new Object[0]), org.getString("name"));
        changeViewMessage.append("\n").append(format);
    }

    /**
     * 提示视图中新增的组织，并为其生成流程
     * @param plan 计划
     * @param flows 源计划的流程
     * @param viewOrgIds 目标计划视图包含的组织
     * @param orgIdToName 目标计划视图包含的组织与组织名称的映射
     * @param changeViewMessage 视图变动提示信息
     */
    private void getNewOrg(DynamicObject plan, DynamicObject[] flows, List<Long> viewOrgIds, Map<Long, String> orgIdToName, StringBuilder changeViewMessage) {
        // An organization in the target view with no source flow counts as new. Each new
        // organization gets a note when its name is known, and all of them get an empty flow
        // whether or not a note was added. Example: view {1,2,3} and source flows for {1,3} give
        // added {2}.
        List<Long> orgIds = Arrays.stream(flows).map(flow -> flow.getLong("org.id")).collect(Collectors.toList());
        //获取视图中有的流程组织中没有的组织，为视图中新增的组织
        List<Long> addedOrgIds = new ArrayList<>(viewOrgIds);
        addedOrgIds.removeAll(orgIds);
        //需要新增流程
        if (addedOrgIds.size() > 0) {
            for (Long orgId : addedOrgIds) {
                if (orgIdToName.containsKey(orgId)) {
                    String name = orgIdToName.get(orgId);
                    //将新组织名称添加到提示信息中
                    String format = String.format(ResManager.loadKDString("结账组织视图下新增核算组织%1$s,请在计划下设置结账任务。", "CheckoutPlanSaveOpPlugin_2", "fi-fcc-opplugin", new Object[0]), name);
                    changeViewMessage.append("\n").append(format);
                }
            }
            createFlowsForAddOrg(plan, addedOrgIds);
        }
    }

    /**
     * 新增组织生成流程
     */
    private void createFlowsForAddOrg(DynamicObject plan, List<Long> viewOrgIds) {
        //生成流程
        for (Long orgId : viewOrgIds) {
            // Each flow is saved separately inside the loop. tasknum is written back with the
            // default value the new object already holds, and flowperson is not set.
            DynamicObject flow = BusinessDataServiceHelper.newDynamicObject("fcc_checkout_flow_detail");
            // 结账计划
            flow.set("plan", plan.getPkValue());
            // 流程组织
            flow.set("org", orgId);
            // 流程状态为未确认
            flow.set("flowstatus", CheckoutFlowStatusEnum.unconfirm.getType());
            // 流程创建人为当前用户
            flow.set("creator", RequestContext.get().getCurrUserId());
            // 流程创建时间为当前时间
            flow.set("createtime", new Date());
            // 单据状态为暂存
            flow.set("billstatus", "A");
            // 任务数
            flow.set("tasknum", flow.getInt("tasknum"));
            String method = plan.getString("method");
            if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
                // 流程日期为结账月份
                Date month = plan.getDate("month");
                flow.set("flowdate", month);
            } else {
                // 流程日期为正在执行的执行周期
                flow.set("flowdate", plan.getDate("startdate"));
            }

            SaveServiceHelper.save(new DynamicObject[]{flow});
        }
    }

    /**
     * 获取视图下可用的叶子组织
     * <br/>忽略查看权限
     * @param view viewId
     * @return key-组织架构id；value结构 id、org.id、org.name、org.number、parent.id、isleaf、longnumber
     */
    private Map<Object, DynamicObject> getLeafOrgByViewIgnoreAuth(long view) {
        // Only structure rows of this view with isleaf = 1 and an enabled org are loaded from the
        // cache, so a parent organization never receives a flow from this plugin.
        QFilter qFilter = new QFilter("view", "=", view);
        // 为末级组织
        qFilter.and("isleaf", "=", "1");
        // 组织为可用状态
        qFilter.and("org.enable", "=", "1");
        String selectProperties = "id,org.id,org.name,org.number,parent.id,isleaf,longnumber";
        return BusinessDataServiceHelper.loadFromCache(
                "bos_org_structure",
                selectProperties,
                new QFilter[]{qFilter}
        );
    }

    /**
     * 为计划视图下的每个组织生成流程
     */
    private void createFlows(EndOperationTransactionArgs e) {
        // Each plan in the batch gets one flow per organization id found in its view. This is the
        // only path where a plan that is not a copy gets flows.
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject plan = BusinessDataServiceHelper.loadSingleFromCache(dataEntity.getPkValue(), FCC_CHECKOUT_PLAN);
            long view = CheckOutViewUtil.getView(plan.getLong("id"));
            Map<Object, DynamicObject> enableLeafOrgByView = getLeafOrgByViewIgnoreAuth(view);
            List<Long> viewOrgIds = enableLeafOrgByView.values().stream().map(dynamicObject -> dynamicObject.getLong("org.id")).collect(Collectors.toList());
            for (Long orgId : viewOrgIds) {
                createFlow(plan, orgId);
            }
        }
    }

    /**
     * 为组织生成空流程
     */
    private void createFlow(DynamicObject plan, long orgId) {
        // Saves the flow immediately and on its own. Nothing adds task entries to it here, which
        // is why tasknum is fixed at 0.
        DynamicObject flow = BusinessDataServiceHelper.newDynamicObject(FCC_CHECKOUT_FLOW_DETAIL);
        flow.set("plan", plan.getPkValue());
        flow.set("org", orgId);
        // 流程状态为未确认
        flow.set("flowstatus", CheckoutFlowStatusEnum.unconfirm.getType());
        flow.set("creator", RequestContext.get().getCurrUserId());
        flow.set("createtime", new Date());
        flow.set("billstatus", "A");
        flow.set("flowperson", null);
        flow.set("tasknum", 0);
        if (CheckoutCycleEnum.MONTH_END.getValue().equals(plan.getString("method"))) {
            Date month = plan.getDate("month");
            flow.set("flowdate", month);
        } else {
            flow.set("flowdate", plan.getDate("startdate"));
        }
        SaveServiceHelper.save(new DynamicObject[]{flow});
    }
}
