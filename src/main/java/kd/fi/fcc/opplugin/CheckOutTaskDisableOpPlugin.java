/*
 * Carries a disable or enable of task-set checkout tasks down to their child tasks.
 * endOperationTransaction acts only for the disable and enable keys. enableOrDisableTask keeps
 * those operated tasks whose tasktype is the task-set type. It then loads the tasks whose
 * virtualtask is one of them, sets their enable field and saves them directly.
 */
package kd.fi.fcc.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fcc.common.enums.TaskTypeEnum;

/**
 * @ClassName CheckOutTaskDisableOpPlugin
 * @Description 核算引擎与工序任务禁用/启用Op
 */
public class CheckOutTaskDisableOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        fields.addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        if(StringUtils.equals(operationKey, "disable")
                || StringUtils.equals(operationKey, "enable")){
            enableOrDisableTask(e);
        }
    }

    private void enableOrDisableTask(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        // disable maps to 0, and enable, the only other key that reaches here, maps to 1.
        int enable = "disable".equals(operationKey) ? 0 : 1;
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<Long> pkSet = new HashSet<>(8);
        Set<Long> parentIdSet = new HashSet<>(8);
        if (null == dataEntities || dataEntities.length <= 0) {
            return;
        }
        // 获取工序任务组pks
        for (DynamicObject dataEntity : dataEntities) {
            Long pkValue = (Long)dataEntity.get("id");
            pkSet.add(pkValue);
        }

        // Both filters apply together: a task of another type among the operated ones is ignored,
        // so its children keep their enable value.
        QFilter qFilter1 = new QFilter("id", "in", pkSet);
        QFilter qFilter2 = new QFilter("tasktype", "=", TaskTypeEnum.TASK_SET.getType());
        DynamicObject[] tasks = BusinessDataServiceHelper.load("fcc_checkout_task",
                "id",
                new QFilter[]{qFilter1, qFilter2});
        if (null == tasks) {
            return;
        }

        for (DynamicObject task : tasks) {
            parentIdSet.add(task.getLong("id"));
        }

        // Only id and enable are loaded for the children; enable is the one field changed.
        DynamicObject[] childTasks = BusinessDataServiceHelper.load("fcc_checkout_task", "id, enable",
                new QFilter[]{new QFilter("virtualtask.id", "in", parentIdSet)});
        if (null == childTasks) {
            return;
        }
        for (DynamicObject task : childTasks) {
            task.set("enable", enable);
        }
        // SaveServiceHelper.save writes the flags directly, without running the children's own
        // disable or enable operations.
        SaveServiceHelper.save(childTasks);
    }


}
