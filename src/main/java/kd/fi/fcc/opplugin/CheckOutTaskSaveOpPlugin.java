/*
 * Tidies checkout task bills before they are saved. CheckoutTaskSaveValidator is added as the
 * validator. Then, before the transaction, removeNotExistServices drops each pre-service reference
 * that points at a service not listed in the same bill's service rows. clearServices then empties
 * the service rows of manual-task bills. Because the pruning runs first, its result is discarded
 * for a manual task when the rows are cleared.
 */
package kd.fi.fcc.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.opplugin.validator.CheckoutTaskSaveValidator;

/**
 * @ClassName CheckOutTaskSaveOpPlugin
 * @Description 核算引擎与工序任务保存Op
 */
public class CheckOutTaskSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        fields.addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CheckoutTaskSaveValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Example: a bill has rows for services 1 and 2, and row 2 lists pre-services 1 and 3;
        // after this call, row 2 keeps only pre-service 1.
        removeNotExistServices(e);
        clearServices(e);

    }

    private void removeNotExistServices(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntry : dataEntities) {
            // The map is made anew for each bill and keyed by service id. A later row with the
            // same service replaces the earlier one.
            Map<Long, DynamicObject> serviceDetailsMap = new HashMap<>(2);
            DynamicObjectCollection serviceEntry = dataEntry.getDynamicObjectCollection("entryentity");
            // A bill without service rows is skipped.
            if (null == serviceEntry) { continue;}
            for (DynamicObject serviceEn : serviceEntry) {
                // 获取服务详细
                DynamicObject task = (DynamicObject)serviceEn.get("service");
                // Rows with no service chosen are left out of the map, so no pre-service can be
                // matched to them.
                if(null == task){continue;}
                Long serviceId = task.getLong("id");
                serviceDetailsMap.put(serviceId, serviceEn);
            }
            // 检验前置服务是否存在，不存在的移除
            for (DynamicObject serviceEn : serviceEntry) {
                // A pre-service is kept only if its service id is in the map, that is, among this
                // bill's service rows.
                MulBasedataDynamicObjectCollection preServices = (MulBasedataDynamicObjectCollection)serviceEn.get("preservice");
                if(null == preServices || preServices.size() == 0){continue;}
                List<DynamicObject> removePreTasks = new ArrayList<>(2);
                for (DynamicObject preService : preServices) {
                    // The pre-service's referenced id is read through fbasedataid, the base-data
                    // side of the multi-select row.
                    Long preTaskId = preService.getLong("fbasedataid.id");
                    DynamicObject preTaskEntry = serviceDetailsMap.get(preTaskId);
                    if (null == preTaskEntry){
                        removePreTasks.add(preService);
                    }
                }
                // The row is changed only when something was removed. The pruned collection is
                // then set back onto the row after removeAll.
                if (null != removePreTasks && removePreTasks.size() > 0){
                    preServices.removeAll(removePreTasks);
                    serviceEn.set("preservice", preServices);
                }
            }
        }

    }

    private void clearServices(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            String taskType = dataEntity.getString("tasktype");
            // Only the manual-task type has its service rows set to null; other types keep their
            // pruned rows.
            if(StringUtils.equals(taskType, TaskTypeEnum.MANUAL_TASKS.getType())){
                dataEntity.set("entryentity", null);
            }
        }
    }



}
