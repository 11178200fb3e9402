/*
 * Validates the task rows of a checkout flow before save, and also rewrites the stored predecessor
 * records of those rows. A first pass maps each child row (nonzero pid) by id to the row and to
 * its planned end. That end is a Date when the plan method is month-end and an int day-time
 * otherwise. A second pass checks required fields, task sets without children, the presence and
 * order of start and end, and each predecessor's end against the row's start. It also prunes
 * stored predecessors that are not child rows here and builds an id-to-predecessors map, which
 * then feeds a cycle check; a last pass reports rows that share task, business org, book type and
 * type.
 */
package kd.fi.fcc.opplugin.validator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fcc.common.constant.FCCField;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.utils.HasCycleUtils;

/**
 * 任务明细保存校验
 */
public class CheckoutFlowDetailSaveValidator extends AbstractValidator {
    private static final String FCC_CHECKOUT_FLOW_DETAIL = "fcc_checkout_flow_detail";

    private static final String FCC_CHECKOUT_TASK = "fcc_checkout_task";

    private static final String FCC_CHECKOUT_PRETASKS = "fcc_checkout_pretasks";

    private static final String FCC_BIZSYSTEM = "fcc_bizsystem";

    private static final String BOS_ORG_STRUCTURE = "bos_org_structure";

    private static final String TASK_NUMBER = "tasknumber";

    private static final String EORG = "eorg";

    private static final String EBIZORG = "ebizorg";

    private static final String BIZBOOKTYPE = "bizbooktype";

    private static final String BIZ_SYS = "bizsystem";

    private static final String EXECUTOR = "executor";

    /**
     * The Date pair START_DATE/END_DATE is read in month-end mode; the int pair
     * START_DAYTIME/END_DAYTIME is read in every other mode.
     */
    private static final String START_DATE = "starttime";

    private static final String END_DATE = "endtime";

    private static final String START_DAYTIME = "startdaytime";

    private static final String END_DAYTIME = "enddaytime";

    private static final String PRE_TASKS = "pretasks";

    private static final String TYPE = "type";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection taskEntry = dynamicObject.getDynamicObjectCollection("taskentry");
            // An entity with no task rows skips every check, including the cycle and duplicate
            // checks.
            if (taskEntry.isEmpty()) {
                continue;
            }
            // The constant is compared with equals(method), so a null method falls into the
            // day-time branch rather than throwing.
            DynamicObject plan = dynamicObject.getDynamicObject("plan");
            String method = plan.getString("method");
            // Values are Date in month-end mode and Integer otherwise, so later reads cast to
            // match. The map is filled before the main loop so that a predecessor later in row
            // order can still be looked up.
            Map<Long, Object> endDateMap = new HashMap<>(taskEntry.size());
            Map<Long, DynamicObject> taskIdMap = new HashMap<>(taskEntry.size());
            Map<Long, List<Long>> preTaskMap = new HashMap<>(taskEntry.size());
            Iterator<DynamicObject> taskIterator = taskEntry.iterator();
            while (taskIterator.hasNext()) {
                DynamicObject task = taskIterator.next();
                long pid = task.getLong("pid");
                // Task set rows are kept out of both maps, so a stored predecessor that points at
                // a task set is treated as absent and pruned below.
                if (pid == 0) {
                    continue;
                }
                long id = task.getLong("id");
                if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
                    endDateMap.put(id, task.getDate(END_DATE));
                } else {
                    endDateMap.put(id, task.getInt(END_DAYTIME));
                }
                taskIdMap.put(id, task);
            }
            // 分组处理
            Map<Long, List<DynamicObject>> groupPidMap = taskEntry.stream()
                    .collect(Collectors.groupingBy(task -> task.getLong("pid")));

            // Rows are checked in entry order. Errors go to the whole entity, and a continue only
            // ends the checks for the current row.
            for (DynamicObject task : taskEntry) {

                long id = task.getLong("id");
                // 必填校验: a row missing one is skipped, and the later rows and entities are
                // still checked.
                if (!this.validateRequired(dataEntity, task)) {
                    continue;
                }
                long pid = task.getLong("pid");
                // 校验子任务不能为空
                if (pid == 0) {
                    // groupPidMap is keyed by pid, so looking up this set's own id gives its
                    // children; for example, a set with id 10 has children only if some row has
                    // pid 10.
                    List<DynamicObject> subTasks = groupPidMap.get(task.getLong("id"));
                    if (subTasks == null || subTasks.size() == 0) {
                        String format = String.format(ResManager.loadKDString("任务集“%1$s”没有子任务，请检查修改。", "CheckoutFlowDetailSaveValidator_7", "fi-fcc-opplugin", new Object[0]), task.getDynamicObject(TASK_NUMBER).getString("name"));
                        this.addErrorMessage(dataEntity, format);
                    }
                }
                // Task sets also reach this point, but validateTime and validateSecond return at
                // once for pid 0.
                if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
                    // 校验任务开始、结束时间
                    Date starttime = task.getDate(START_DATE);
                    Date endtime = task.getDate(END_DATE);
                    if (task.getLong("pid") != 0) {
                        if (starttime == null) {
                            String format = String.format(ResManager.loadKDString("结账任务“%1$s”的计划开始时间不可为空。", "CheckoutFlowDetailSaveValidator_5", "fi-fcc-opplugin", new Object[0]), task.getDynamicObject(TASK_NUMBER).getString("name"));
                            this.addErrorMessage(dataEntity, format);
                            // This continue also skips the predecessor load and save, so such a
                            // row's stored predecessors are neither pruned nor added to the cycle
                            // map.
                            continue;
                        }
                        if (endtime == null) {
                            String format = String.format(ResManager.loadKDString("结账任务“%1$s”的计划结束时间不可为空。", "CheckoutFlowDetailSaveValidator_6", "fi-fcc-opplugin", new Object[0]), task.getDynamicObject(TASK_NUMBER).getString("name"));
                            this.addErrorMessage(dataEntity, format);
                            continue;
                        }
                    }
                    // 校验任务开始结束时间值
                    this.validateTime(dataEntity, starttime, endtime, pid, task);
                } else {
                    // 校验任务开始、结束时间
                    int starttime = task.getInt(START_DAYTIME);
                    int endtime = task.getInt(END_DAYTIME);
                    if (task.getLong("pid") != 0L) {
                        // In day-time mode, a negative value counts as missing; 0 passes as a
                        // valid day-time.
                        if (starttime < 0) {
                            String format = String.format(ResManager.loadKDString("结账任务“%1$s”的计划开始时间不可为空。", "CheckoutFlowDetailSaveValidator_5", "fi-fcc-opplugin", new Object[0]), task.getDynamicObject(TASK_NUMBER).getString("name"));
                            this.addErrorMessage(dataEntity, format);
                            continue;
                        }
                        if (endtime < 0) {
                            String format = String.format(ResManager.loadKDString("结账任务“%1$s”的计划结束时间不可为空。", "CheckoutFlowDetailSaveValidator_6", "fi-fcc-opplugin", new Object[0]), task.getDynamicObject(TASK_NUMBER).getString("name"));
                            this.addErrorMessage(dataEntity, format);
                            continue;
                        }
                    }
                    // 校验任务开始结束时间值
                    this.validateSecond(dataEntity, starttime, endtime, pid, task);
                }

                // Predecessors live in a separate entity keyed by flow pk and row pk. Only the
                // first matching record is used.
                QFilter qFilter = new QFilter("flowid", "=", dynamicObject.getPkValue());
                qFilter.and("taskrowid", "=", task.getPkValue());
                DynamicObject[] preTaskRows = BusinessDataServiceHelper.load(FCC_CHECKOUT_PRETASKS,
                        "flowid,taskrowid,entryentity.tasknumber," +
                                "entryentity.othertaskid",
                        new QFilter[]{qFilter});
                if (preTaskRows.length > 0) {
                    List<Long> preTaskIds = new ArrayList<>(preTaskRows.length);
                    DynamicObject preTask = preTaskRows[0];
                    DynamicObjectCollection pretasks = preTask.getDynamicObjectCollection("entryentity");
                    if (pretasks == null || pretasks.size() == 0) {
                        // With no predecessors, this row gets no preTaskMap entry and so cannot be
                        // part of a cycle.
                        continue;
                    }
                    Iterator<DynamicObject> iterator = pretasks.iterator();
                    while (iterator.hasNext()) {
                        DynamicObject preTaskEntry = iterator.next();
                        long preTaskId = preTaskEntry.getLong("othertaskid");
                        // 当前任务明细不存在此前置任务
                        Object preTaskValue = taskIdMap.get(preTaskId);
                        // Only references to child rows of this flow survive. The removal changes
                        // the loaded collection, and the save below writes it back.
                        if (preTaskValue == null) {
                            // 校验数据 删除前置任务
                            iterator.remove();
                            continue;
                        }
                        String name = preTaskEntry.getDynamicObject(TASK_NUMBER).getString("name");
                        if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
                            Date starttime = task.getDate(START_DATE);
                            Date preTaskEndDate = (Date) endDateMap.get(preTaskId);
                            // Only a strictly earlier start fails. A start equal to the
                            // predecessor's end passes, while a start one millisecond earlier adds
                            // an error.
                            if (starttime != null && preTaskEndDate != null && starttime.getTime() < preTaskEndDate.getTime()) {
                                this.validatePreTaskEndTime(dataEntity, task, name);
                            }
                        } else {
                            int starttime = task.getInt(START_DAYTIME);
                            // The unboxing cannot meet null, because preTaskId is in taskIdMap and
                            // so endDateMap holds an Integer under the same key in this mode.
                            int preTaskEndDate = (Integer) endDateMap.get(preTaskId);
                            if (starttime < preTaskEndDate) {
                                this.validatePreTaskEndTime(dataEntity, task, name);
                            }
                        }
                        // The id is kept even when the timing check failed, so the cycle check
                        // still sees the edge.
                        preTaskIds.add(preTaskId);
                    }
                    if (preTaskIds.size() > 0) {
                        preTaskMap.put(id, preTaskIds);
                    }
                    // The save is reached even when every entry was removed or errors were added
                    // above, so pruned lists are written back during validation.
                    SaveServiceHelper.save(preTaskRows);
                }
            }
            // 循环依赖校验
            if (preTaskMap.size() > 0) {
                for (DynamicObject task : taskEntry) {
                    long id = task.getLong("id");
                    long pid = task.getLong("pid");
                    if (pid == 0) {
                        continue;
                    }
                    // Each child row is tested as a start node against the id-to-predecessors map.
                    // Task sets are skipped because they are never keys in it.
                    if (HasCycleUtils.hasCycle(id, preTaskMap)) {
                        String format = String.format(ResManager.loadKDString("结账任务“%1$s”任务存在循环依赖，请检查修改。", "CheckoutFlowDetailSaveValidator_4", "fi-fcc-opplugin", new Object[0]), task.getDynamicObject(TASK_NUMBER).getString("name"));
                        this.addErrorMessage(dataEntity, format);
                    }
                }
            }

            // 校验任务重复
            Map<String, Long> keyCounts = new HashMap<>();
            for (DynamicObject task : taskEntry) {
                long taskId = task.getLong(FCCField.id_(TASK_NUMBER));
                long eBizOrgId = task.getLong(FCCField.id_(EBIZORG));
                String type = task.getString(TYPE);
                DynamicObject bizBookType = task.getDynamicObject(BIZBOOKTYPE);
                if (StringUtils.isEmpty(type)) {
                    // A blank type becomes a space so the key never ends in "-". String.split
                    // drops trailing empty strings, so split[3] below would otherwise not exist;
                    // for example, "101-202-0- " still splits into four parts.
                    type = " ";
                }
                // A missing book type gives 0, which later leaves the type name empty instead of
                // loading a record.
                long bizBookTypeId = 0;
                if (bizBookType != null) {
                    bizBookTypeId = bizBookType.getLong("id");
                }
                String key = taskId + "-" + eBizOrgId + "-" + bizBookTypeId + "-" + type;
                if (keyCounts.containsKey(key)) {
                    keyCounts.put(key, keyCounts.get(key) + 1);
                } else {
                    keyCounts.put(key, 1L);
                }
            }
            for (Map.Entry<String, Long> entry : keyCounts.entrySet()) {
                String key = entry.getKey();
                Long value = entry.getValue();
                // One message is added per duplicated key, not per row; three rows with the same
                // key give a count of 3 and a single message.
                if (value > 1) {
                    String[] split = key.split("-");
                    DynamicObject task = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(split[0]), FCC_CHECKOUT_TASK);
                    DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(split[1]), "bos_org");
                    String type = split[3];
                    String bizTypeId = split[2];
                    String bizTypeName = "";
                    // A zero book type id leaves bizTypeName empty. Otherwise the type part of the
                    // key is passed as the entity name for loading the book type.
                    if (StringUtils.isNotEmpty(type) && StringUtils.isNotEmpty(bizTypeId) && Long.parseLong(bizTypeId) != 0) {
                        DynamicObject bizType = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(bizTypeId), type);
                        bizTypeName = bizType.getString("name");
                    }
                    String format = String.format(ResManager.loadKDString("业务组织“%1$s”类型“%2$s”的“%3$s”任务重复，请检查修改。", "CheckoutFlowDetailSaveValidator_1", "fi-fcc-opplugin", new Object[0]), org.getString("name"), bizTypeName, task.getString("name"));
                    // addMessage is used here instead of addErrorMessage as in the other checks.
                    this.addMessage(dataEntity, format);
                }
            }

        }
    }

    /**
     * 校验必填
     *
     * @param dataEntity 数据
     * @param task       任务
     * @return true-通过；false-不通过
     */
    private boolean validateRequired(ExtendedDataEntity dataEntity, DynamicObject task) {
        // Checks all four references and adds no message. The caller silently skips a failing row,
        // so none of its later per-row checks run.
        boolean valid = true;
        DynamicObject taskNumber = task.getDynamicObject(TASK_NUMBER);
        DynamicObject eorg = task.getDynamicObject(EORG);
        DynamicObject eBizOrg = task.getDynamicObject(EBIZORG);
        DynamicObject executor = task.getDynamicObject(EXECUTOR);
        if (taskNumber == null) {
            valid = false;
        }
        if (eorg == null) {
            valid = false;
        }
        if (eBizOrg == null) {
            valid = false;
        }
        if (executor == null) {
            valid = false;
        }
        return valid;
    }

    /**
     * 递归判断是否循环依赖
     *
     * @param taskEntry     所有任务
     * @param pid           父任务id
     * @param id            判断任务id
     * @param curTask       当前任务明细
     * @param dependTaskIds 存放有循环依赖的任务id
     */
    public void checkCycle(List<DynamicObject> taskEntry, long pid, long id, DynamicObject curTask, Set<Long> dependTaskIds) {
        // 如果依赖任务个数大于0了，就直接返回
        if (dependTaskIds.size() > 0) {
            // As soon as one dependent is found, every pending level of the recursion stops.
            return;
        }
        // 已选择的前置任务集合
        DynamicObjectCollection preTasks = curTask.getDynamicObjectCollection(PRE_TASKS);
        // 已选择的前置任务id
        List<Long> selectedTaskIds = preTasks.stream().map(dynamic -> dynamic.getLong("fbasedataid_id")).collect(Collectors.toList());

        // The predecessors come from the row's PRE_TASKS collection, read through fbasedataid_id,
        // and not from the stored predecessor entity used in validate.
        if (selectedTaskIds.isEmpty()) {
            return;
        }

        // Only siblings under the same pid are searched, so links across task sets are never
        // followed.
        for (DynamicObject dynamicObject : taskEntry) {
            // 排除多层任务集
            if (dynamicObject.getLong("pid") != pid) {
                continue;
            }
            long currId = dynamicObject.getLong("id");
            // 所有前置任务与选择的前置任务匹配，不匹配跳过
            if (!selectedTaskIds.contains(dynamicObject.getLong("id"))) {
                continue;
            }

            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(PRE_TASKS);
            if (dynamicObjectCollection.size() <= 0) {
                continue;
            }
            List<Long> selectedPreTaskIds = dynamicObjectCollection.stream().map(dynamic -> dynamic.getLong("fbasedataid_id")).collect(Collectors.toList());

            // The sibling lists the target id among its own predecessors, which closes a loop back
            // to id. The sibling is recorded and the search stops.
            if (selectedPreTaskIds.contains(id)) {
                dependTaskIds.add(currId);
                return;
            }
            // Walks on into this sibling's predecessors while keeping the same target id.
            checkCycle(taskEntry, pid, id, dynamicObject, dependTaskIds);
        }
    }

    /**
     * 获取所有相关任务:递归查找依赖任务id
     *
     * @param dependTaskIds 存放依赖任务id
     * @param currIds       当前查找的任务id
     * @param taskEntry     所有任务
     * @param pid           父任务id
     */
    private void getSubDependTask(Set<Long> dependTaskIds, Set<Long> currIds, List<DynamicObject> taskEntry, long pid) {
        for (DynamicObject dynamicObject : taskEntry) {
            // 排除多层任务集
            if (dynamicObject.getLong("pid") != pid) {
                continue;
            }
            if (dependTaskIds.contains(dynamicObject.getLong(FCCField.id_(TASK_NUMBER)))) {
                continue;
            }
            DynamicObjectCollection preTasksCollection = dynamicObject.getDynamicObjectCollection(PRE_TASKS);
            if (preTasksCollection.isEmpty()) {
                continue;
            }
            List<Long> selectedTaskIds = preTasksCollection.stream().map(dynamic -> dynamic.getLong("fbasedataid_id")).collect(Collectors.toList());
            boolean matched = selectedTaskIds.stream().anyMatch(currIds::contains);
            if (matched) {
                long id = dynamicObject.getLong(FCCField.id_(TASK_NUMBER));
                Set<Long> singleSet = new HashSet<>(1);
                singleSet.add(id);
                getSubDependTask(dependTaskIds, singleSet, taskEntry, pid);
                dependTaskIds.add(id);
            }
        }
    }

    /**
     * 前置任务的结束时间校验
     *
     * @param dataEntity 数据实体
     * @param task       结账任务
     * @param name       前置任务名称
     */
    private void validatePreTaskEndTime(ExtendedDataEntity dataEntity, DynamicObject task, String name) {
        // Called once per offending predecessor, so a row that starts too early for two
        // predecessors gets two errors.
        String format = String.format(ResManager.loadKDString("结账任务“%1$s”的计划开始时间应不早于前置任务“%2$s”的计划结束时间，请检查修改。", "CheckoutFlowDetailSaveValidator_3", "fi-fcc-opplugin", new Object[0]), task.getDynamicObject(TASK_NUMBER).getString("name"), name);
        this.addErrorMessage(dataEntity, format);
    }

    /**
     * 校验开始、结束天数
     *
     * @param dataEntity  数据实体
     * @param starttime   开始时间
     * @param endtime     结束时间
     * @param pid         父任务ID
     * @param task        任务
     */
    private void validateSecond(ExtendedDataEntity dataEntity, int starttime, int endtime, long pid, DynamicObject task) {
        // 如果是结账大任务
        if (pid == 0) {
            return;
        }
        // 开始时间不能晚于结束时间
        if (starttime > endtime) {
            // Equal values pass; for example, start 3 and end 3 is accepted, while start 4 and end
            // 3 adds an error.
            String format = String.format(ResManager.loadKDString("结账任务“%1$s”的计划开始时间应早于计划结束时间，请检查修改。", "CheckoutFlowDetailSaveValidator_2", "fi-fcc-opplugin", new Object[0]), task.getDynamicObject(TASK_NUMBER).getString("name"));
            this.addErrorMessage(dataEntity, format);
        }
    }


    /**
     * Month-end counterpart of validateSecond. For child rows the caller has already skipped null
     * dates, and pid 0 returns before any date is read, so null dates on task sets never throw.
     */
    public void validateTime(ExtendedDataEntity dataEntity, Date startTime, Date endTime, long pid, DynamicObject task) {
        if (pid == 0) {
            return;
        }
        // 结束时间应不早于开始时间
        if (startTime.getTime() > endTime.getTime()) {
            String format = String.format(ResManager.loadKDString("结账任务“%1$s”的计划结束时间应不早于计划开始时间，请检查修改。", "CheckoutFlowDetailSaveValidator_8", "fi-fcc-opplugin", new Object[0]), task.getDynamicObject(TASK_NUMBER).getString("name"));
            this.addErrorMessage(dataEntity, format);
        }
    }
}
