/*
 * Prepares a check template's task entries before saving. When validators are added, top-level
 * tasks that are not task sets are moved under the entry of their own top-level task set, so the
 * template validator sees the adjusted parents. Before the transaction, predecessor links to tasks
 * absent from the same template are dropped, and top-level task sets lose their predecessors and
 * schedule. Task-set entries that no task names as its set are then removed. Every field of the
 * bill is loaded so these steps can read and write the entry fields they use.
 */
package kd.fi.fcc.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.opplugin.validator.CheckOutTemplateSaveValidator;

public class CheckTemplateSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 加载单据的所有字段
        List<String> fields = e.getFieldKeys();
        // Adding every field key of the bill makes the entry fields read and written below present
        // in the loaded data.
        fields.addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 将上级为空的任务挂到所属任务集合下
        checkTaskEntry(e.getDataEntities());
        // checkTaskEntry has already run above, so the validator is given entries with the
        // re-parented pid values.
        e.addValidator(new CheckOutTemplateSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        // 先行处理前置任务不在当前单据的数据
        this.clearNotExitsPreTask(dataEntities);
        // Predecessor links are cleaned against the full entry list and task-set schedules cleared
        // before empty task sets are removed.
        this.clearVirtualTaskInfo(dataEntities);
        this.clearNotExitsChildTask(dataEntities);
    }

    /**
     * 清除前置任务信息
     *
     * @param dataEntities
     */
    private void clearNotExitsPreTask(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntry : dataEntities) {
            // 任务集合
            Map<Long, DynamicObject> taskDetailsMap = new HashMap<>(2);
            DynamicObjectCollection taskEntry = dataEntry.getDynamicObjectCollection("taskentry");
            if (null != taskEntry) {
                for (DynamicObject taskEn : taskEntry) {
                    DynamicObject task = (DynamicObject) taskEn.get("task");
                    if (null == task) {
                        continue;
                    }
                    Long taskId = task.getLong("id");
                    taskDetailsMap.put(taskId, taskEn);
                }
                for (DynamicObject taskEn : taskEntry) {
                    MulBasedataDynamicObjectCollection preTasks = (MulBasedataDynamicObjectCollection) taskEn
                            .get("pretasks");
                    if (null == preTasks || preTasks.size() == 0) {
                        continue;
                    }
                    // Removals are gathered here and applied after the loop instead of while
                    // preTasks is being iterated.
                    List<DynamicObject> removePreTasks = new ArrayList<>(2);
                    for (DynamicObject preTask : preTasks) {
                        // Example: entries for tasks 11 and 12, where entry 12 lists predecessors
                        // 11 and 99, lose only the link to 99.
                        Long preTaskId = preTask.getLong("fbasedataid.id");
                        DynamicObject preTaskEntry = taskDetailsMap.get(preTaskId);
                        if (null == preTaskEntry) {
                            removePreTasks.add(preTask);
                        }
                    }
                    if (null != removePreTasks && removePreTasks.size() > 0) {
                        // 移除不存在的数据
                        preTasks.removeAll(removePreTasks);
                        taskEn.set("pretasks", preTasks);
                    }
                }
            }
        }
    }

    /**
     * 清除虚拟任务信息
     *
     * @param dataEntities
     */
    private void clearVirtualTaskInfo(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection taskEntry = dataEntity.getDynamicObjectCollection("taskentry");
            if (null != taskEntry) {
                for (DynamicObject taskEn : taskEntry) {
                    DynamicObject task = (DynamicObject) taskEn.get("task");
                    if (null == task) {
                        continue;
                    }
                    Long pid = taskEn.getLong("pid");
                    String taskType = task.getString("tasktype");
                    // Only top-level task sets (pid 0) are cleared: predecessors and dates become
                    // null and both times become -1, while task sets nested under another entry
                    // keep theirs.
                    if (StringUtils.equals(TaskTypeEnum.TASK_SET.getType(), taskType) && pid.longValue() == 0) {
                        taskEn.set("pretasks", null);
                        taskEn.set("startdate", null);
                        taskEn.set("starttime", -1);
                        taskEn.set("enddate", null);
                        taskEn.set("endtime", -1);
                    }
                }
            }
        }
    }

    /**
     * 检查任务分录
     *
     * @param dataEntities
     */
    private void checkTaskEntry(DynamicObject[] dataEntities) {
        // 移动数据上级ID为0的节点，绑定到虚拟任务下
        for (DynamicObject dataEntity : dataEntities) {
            // Maps the task id of each top-level task set to its entry id. The map and the flag
            // are made anew for each entity, so one template never takes another's entry ids.
            Map<Long, Long> virtualTaskMap = new HashMap<>(1);
            // Set when some top-level entry is not a task set; without such an entry the second
            // pass is skipped.
            Boolean flag = false;
            DynamicObjectCollection taskEntry = dataEntity.getDynamicObjectCollection("taskentry");
            if (null != taskEntry) {
                // 查找虚拟任务
                for (DynamicObject taskEn : taskEntry) {
                    DynamicObject task = (DynamicObject) taskEn.get("task");
                    if (null == task) {
                        continue;
                    }
                    // 分录ID,分录的上级ID,任务基础资料的ID,类型
                    Long id = taskEn.getLong("id");
                    Long pid = taskEn.getLong("pid");
                    Long taskId = task.getLong("id");
                    String taskType = task.getString("tasktype");
                    // Top-level task sets are recorded and skipped, so they stay at pid 0 and are
                    // never re-parented.
                    if (StringUtils.equals(TaskTypeEnum.TASK_SET.getType(), taskType) && pid.longValue() == 0) {
                        // 记录虚拟任务对应的分录ID
                        virtualTaskMap.put(taskId, id);
                        continue;
                    }
                    // 存在上级ID为0的非任务集合任务时，需要放入虚拟任务下
                    if (!StringUtils.equals(TaskTypeEnum.TASK_SET.getType(), taskType) && pid.longValue() == 0) {
                        flag = true;
                    }
                }
                if (flag) {
                    for (DynamicObject taskEn : taskEntry) {
                        DynamicObject task = (DynamicObject) taskEn.get("task");
                        if (null == task) {
                            continue;
                        }
                        // 分录的上级ID,虚拟任务集合的id,类型
                        Long pid = taskEn.getLong("pid");
                        DynamicObject virtualTask = task.getDynamicObject("virtualtask");
                        if (null == virtualTask) {
                            continue;
                        }
                        Long virtualTaskId = virtualTask.getLong("id");
                        String taskType = task.getString("tasktype");
                        // 上级ID为0的非任务集合任务，放入其所属虚拟任务下
                        if (!StringUtils.equals(TaskTypeEnum.TASK_SET.getType(), taskType) && pid.longValue() == 0) {
                            // A task is moved only when its virtualtask is a top-level set in this
                            // template; e.g. set task 7 in entry 500 gives a top-level task whose
                            // virtualtask is 7 pid 500, while a task whose set is not at top level
                            // keeps pid 0.
                            Long taskEnId = virtualTaskMap.get(virtualTaskId);
                            if (null == taskEnId) {
                                continue;
                            }
                            taskEn.set("pid", taskEnId);
                        }
                    }
                }
            }
        }
    }

    /**
     * 清除不存在的子任务
     *
     * @param dataEntities
     */
    private void clearNotExitsChildTask(DynamicObject[] dataEntities) {
        // Example: with set entries for tasks 7 and 9 and the other tasks naming only 7 as their
        // virtualtask, the entry of set 9 is removed.
        for (DynamicObject dataEntry : dataEntities) {
            // 任务集合
            Set<Long> taskSetId = new HashSet<>(1);
            List<DynamicObject> removeObj = new ArrayList<>(1);
            DynamicObjectCollection taskEntry = dataEntry.getDynamicObjectCollection("taskentry");
            if (null != taskEntry) {
                // 1.获取任务所属的任务集合
                for (DynamicObject taskEn : taskEntry) {
                    DynamicObject task = (DynamicObject) taskEn.get("task");
                    if (null == task) {
                        continue;
                    }
                    // Every entry with a task, task sets included, adds its virtualtask id, so a
                    // set counts as non-empty when any entry names it.
                    Long taskId = task.getLong("virtualtask.id");
                    taskSetId.add(taskId);
                }
                // 2.移除下面没有任务的任务集合
                for (DynamicObject taskEn : taskEntry) {
                    DynamicObject task = (DynamicObject) taskEn.get("task");
                    if (null == task) {
                        continue;
                    }
                    Long id = task.getLong("id");
                    String taskType = task.getString("tasktype");
                    if (StringUtils.equals(TaskTypeEnum.TASK_SET.getType(), taskType) && !taskSetId.contains(id)) {
                        removeObj.add(taskEn);
                    }
                }
                // Entries are removed only after both passes, so each pass sees the full list.
                taskEntry.removeAll(removeObj);
            }
        }
    }

}
