/*
 * Validates a checkout template's task entries before save and reports all problems of a record as
 * one error. checkRepeatTask flags duplicate tasks and non-set tasks with a pid of 0. checkPreTask
 * checks each task's planned start against its own end and against the ends of its predecessors,
 * turning day offsets and second counts into milliseconds. It returns a map from each task id to
 * the ids of its predecessors found in the template, and that map feeds checkIsHasCycle. The cycle
 * check runs only when the earlier checks left the buffer empty.
 */
package kd.fi.fcc.opplugin.validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.common.utils.HasCycleUtils;

/**
 * 结账模板保存校验器
 */
public class CheckOutTemplateSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {

            StringBuilder errorMsg = new StringBuilder();

            // 1.1 检查任务是否有重复的
            this.checkRepeatTask(dataEntity, errorMsg);

            // 2.1 检查开始日期是否大于结束日期, 2.2 检查前置任务的完成时间是否大于该任务的开始时间
            Map<Long, List<Long>> taskMap = this.checkPreTask(dataEntity, errorMsg);

            // 4.1 检查任务是否存在循环依赖
            if(StringUtils.isBlank(errorMsg)){
                // Skipped when any earlier message exists, so cycle messages appear only for
                // templates that pass every other check.
                this.checkIsHasCycle(dataEntity, taskMap, errorMsg);
            }

            if (errorMsg.length() > 0) {
                this.addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
            }
        }
    }

    /**
     * 检查任务是否有重复的
     */
    private void checkRepeatTask(ExtendedDataEntity dataEntity, StringBuilder errorMsg) {

        // 任务Id集
        List<Long> taskIdList = new ArrayList<>();
        DynamicObjectCollection taskEntries = (DynamicObjectCollection) dataEntity.getValue("taskentry");

        if (null == taskEntries || taskEntries.size() == 0) {
            return;
        }

        for (DynamicObject taskEntry : taskEntries) {
            DynamicObject task = (DynamicObject) taskEntry.get("task");
            if(null == task){
                continue;
            }
            String taskName = task.getString("name");
            Long pid = taskEntry.getLong("pid");
            Long taskId = task.getLong("id");
            String taskType = task.getString("tasktype");
            // The list holds ids from earlier rows, so a task listed three times gets two
            // duplicate messages, one for each repeat after the first.
            if (taskIdList.contains(taskId)) {
                errorMsg.append(String.format(ResManager.loadKDString("结账任务”%s“重复，请检查修改。\n",
                        "CheckOutTemplateSaveValidator_11", "fi-fcc-opplugin", new Object[0]), taskName));
            }

            // A row with pid 0 must itself be a task set; a row of any other task type there gets
            // the missing-task-set message.
            if (pid == 0 && !StringUtils.equals(TaskTypeEnum.TASK_SET.getType(), taskType)) {
                errorMsg.append(String.format(ResManager.loadKDString("结账任务”%s“的任务集不存在，请检查修改。\n",
                        "CheckOutTemplateSaveValidator_12", "fi-fcc-opplugin", new Object[0]), taskName));
            }
            taskIdList.add(taskId);
        }
    }

    /**
     * 检查前置任务，返回任务与其前置任务的映射
     */
    private Map<Long, List<Long>> checkPreTask(ExtendedDataEntity dataEntity, StringBuilder errorMsg) {
        String checkoutType = (String) dataEntity.getValue("checkouttype");
        DynamicObjectCollection taskEntries = (DynamicObjectCollection) dataEntity.getValue("taskentry");

        if (null == taskEntries || taskEntries.size() == 0) {
            // Returning null rather than an empty map makes checkIsHasCycle skip the cycle check.
            return null;
        }

        // Maps each task id to its entry row so predecessor rows can be found by id; a task listed
        // twice keeps its last row.
        Map<Long, DynamicObject> taskDetailsMap = new HashMap<>(2);
        Map<Long, List<Long>> taskMap = new HashMap<>();

        // 1. 获取当前任务的所有任务明细
        for (DynamicObject taskEntry : taskEntries) {
            DynamicObject task = (DynamicObject) taskEntry.get("task");
            if(null == task){
                continue;
            }
            Long taskId = task.getLong("id");
            taskDetailsMap.put(taskId, taskEntry);
        }

        // 2. 逐行校验任务明细
        for (int i = 0; i < taskEntries.size(); i++) {
            DynamicObject taskEntry = (DynamicObject) taskEntries.get(i);
            DynamicObject task = (DynamicObject) taskEntry.get("task");
            if(null == task){
                continue;
            }

            String taskType = task.getString("tasktype");
            Long taskId = task.getLong("id");
            String taskName = task.getString("name");

            // Task sets are neither time-checked nor added to taskMap.
            if (!taskType.equals(TaskTypeEnum.TASK_SET.getType())) {
                Integer startDate = (Integer) taskEntry.get("startdate");
                Object startTime = taskEntry.get("starttime");
                Integer endDate = (Integer) taskEntry.get("enddate");
                Object endTime = taskEntry.get("endtime");

                if (null == startDate) {
                    errorMsg.append(String.format(ResManager.loadKDString("任务明细第%s行计划开始日期不可为空。\n",
                            "CheckOutTemplateSaveValidator_13", "fi-fcc-opplugin", new Object[]{i + 1})));
                }

                // A time of -1 marks an empty time field, and only an Integer -1 is reported here.
                if (startTime instanceof Integer && ((Integer) startTime).intValue() == -1) {
                    errorMsg.append(String.format(ResManager.loadKDString("任务明细第%s行计划开始时间不可为空。\n",
                            "CheckOutTemplateSaveValidator_14", "fi-fcc-opplugin", new Object[]{i + 1})));
                }

                if (null == endDate) {
                    errorMsg.append(String.format(ResManager.loadKDString("任务明细第%s行计划结束日期不可为空。\n",
                            "CheckOutTemplateSaveValidator_15", "fi-fcc-opplugin", new Object[]{i + 1})));
                }

                if (endTime instanceof Integer && ((Integer) endTime).intValue() == -1) {
                    errorMsg.append(String.format(ResManager.loadKDString("任务明细第%s行计划结束时间不可为空。\n",
                            "CheckOutTemplateSaveValidator_16", "fi-fcc-opplugin", new Object[]{i + 1})));
                }

                MulBasedataDynamicObjectCollection preTasks = (MulBasedataDynamicObjectCollection) taskEntry.get("pretasks");

                // 86,400,000 ms per day; a date field counts days and a time field counts seconds.
                Long dayMillis = 24 * 3600 * 1000L;
                // 检查该结账任务的开始日期是否大于结束日期
                if (StringUtils.equals(checkoutType, CheckoutCycleEnum.DAY_END.getValue())){
                    startDate = 0;
                    endDate = 0;
                }
                startDate = null != startDate ? startDate: 0;
                // Example: a start date of 2 and a start time of 3600 give 2 × 86,400,000 +
                // 3,600,000 = 176,400,000 ms; an empty (-1) time adds nothing.
                Long startTimeMillis = dayMillis * startDate;

                if (startTime instanceof Integer && ((Integer) startTime).intValue() != -1) {
                    Integer startTimeInt = (Integer) startTime;
                    startTimeMillis += 1000L * startTimeInt.intValue();
                }

                endDate = null != endDate ? endDate: 0;
                Long endTimeMillis = dayMillis * endDate;
                if (endTime instanceof Integer && ((Integer) endTime).intValue() != -1) {
                    Integer endTimeInt = (Integer) endTime;
                    endTimeMillis += 1000L * endTimeInt.intValue();
                }

                // The date comparison takes precedence: when the start date is after the end date,
                // the time message is not added as well.
                if (startDate > endDate) {
                    errorMsg.append(String.format(ResManager.loadKDString("结账任务“%s”的计划开始日期应早于计划结束日期，请检查修改。\n",
                            "CheckOutTemplateSaveValidator_17", "fi-fcc-opplugin", new Object[]{taskName}
                    )));
                } else if (startTimeMillis > endTimeMillis) {
                    errorMsg.append(String.format(ResManager.loadKDString("结账任务“%s”的计划开始时间应早于计划结束时间，请检查修改。\n",
                            "CheckOutTemplateSaveValidator_18", "fi-fcc-opplugin", new Object[]{taskName}
                    )));
                }

                // 检查前置任务的计划结束时间是否大于该任务的计划开始时间
                Long latestTimeMillis = Long.MIN_VALUE;
                Long latestPreTaskId = null;
                List<Long> preIdList = new ArrayList<>(2);

                // Tasks with no predecessors leave the loop here and get no taskMap entry.
                if (null == preTasks || preTasks.size() == 0) {
                    continue;
                }

                for (DynamicObject preTask : preTasks) {
                    Long preTaskId = preTask.getLong("fbasedataid.id");
                    DynamicObject preTaskEntry = taskDetailsMap.get(preTaskId);
                    // Predecessors that are not rows of this template are ignored and left out of
                    // preIdList.
                    if(null == preTaskEntry){
                        continue;
                    }

                    // A predecessor with no end date counts as day 0, and a null end time counts
                    // as 0 seconds.
                    Integer preEndDate = (Integer)preTaskEntry.get("enddate")!= null ?  (Integer)preTaskEntry.get("enddate"): 0;
                    Object preEndTime = preTaskEntry.get("endtime") != null ?  preTaskEntry.get("endtime"): 0;

                    Long preEndTimeMillis = dayMillis * preEndDate;
                    if (preEndTime instanceof Integer && ((Integer) preEndTime).intValue() != -1) {
                        Integer preEndTimeInt = (Integer) preEndTime;
                        preEndTimeMillis += 1000L * preEndTimeInt.intValue();
                    }
                    // Because the test is >=, a tie goes to the predecessor listed later, and its
                    // name is the one shown in the message.
                    if (preEndTimeMillis >= latestTimeMillis) {
                        latestTimeMillis = preEndTimeMillis;
                        latestPreTaskId = preTaskId;
                    }
                    preIdList.add(preTaskId);
                }

                // Example: a start of 176,400,000 ms against a predecessor ending on day 2 at 7200
                // s (180,000,000 ms) gives the error, because the task would start before its
                // predecessor ends; equal values pass.
                if (startTimeMillis < latestTimeMillis) {
                    DynamicObject preTaskEntry = taskDetailsMap.get(latestPreTaskId);
                    DynamicObject preTask = (DynamicObject) preTaskEntry.get("task");
                    String preTaskName = preTask.getString("name");
                    errorMsg.append(String.format(ResManager.loadKDString("结账任务“%1$s”的计划开始时间应不早于前置任务“%2$s”的计划结束时间，请检查修改。\n",
                            "CheckOutTemplateSaveValidator_19", "fi-fcc-opplugin", new Object[0]
                    ), taskName, preTaskName));
                }

                // Only predecessors found in the template are stored, so the cycle check sees only
                // the links inside this template.
                taskMap.put(taskId, preIdList);
            }
        }
        return taskMap;
    }

    /**
     * 检查任务是否形成循环
     */
    private void checkIsHasCycle(ExtendedDataEntity dataEntity, Map<Long, List<Long>> taskMap, StringBuilder errorMsg) {

        // Null means the template had no task entries.
        if(null == taskMap){
            return;
        }

        DynamicObjectCollection taskEntries = (DynamicObjectCollection) dataEntity.getValue("taskentry");
        for (DynamicObject taskEntry : taskEntries) {
            DynamicObject task = (DynamicObject) taskEntry.get("task");
            if(null == task){
                continue;
            }
            Long taskId = task.getLong("id");
            String taskName = task.getString("name");
            // Called for every task row with the whole predecessor map, and each row for which it
            // returns true adds its own message.
            Boolean hasCycle = HasCycleUtils.hasCycle(taskId, taskMap);
            if(hasCycle){
                errorMsg.append(String.format(ResManager.loadKDString("结账任务“%s”与前置任务存在循环依赖，请检查修改。\n",
                        "CheckOutTemplateSaveValidator_20", "fi-fcc-opplugin", new Object[0]
                ), taskName));
            }
        }
    }
}
