/*
 * After checkout tasks are deleted, deletes the tasks whose virtualtask points at them.
 * endOperationTransaction acts only for the delete operation key. taskDelete gathers the deleted
 * ids, loads the child tasks by those ids and runs the delete operation on them. If that fails, it
 * throws a KDBizException with the result message.
 */
package kd.fi.fcc.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * @ClassName CheckOutTaskDeleteOpPlugin
 * @Description 核算引擎与工序任务删除Op
 */
public class CheckOutTaskDeleteOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        fields.addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        // Other operation keys bound to this plugin pass through without any child handling.
        if(StringUtils.equals(operationKey, "delete")){
            taskDelete(e);
        }
    }

    private void taskDelete(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        Set<String> parentIds = new HashSet<>(2);
        for (DynamicObject dataEntity : dataEntities) {
            // Ids are collected as strings through String.valueOf, and the set drops duplicates.
            String id = String.valueOf(dataEntity.get("id"));
            parentIds.add(id);
        }
        if(null == parentIds || parentIds.size() < 1){ return;}
        DynamicObject[] childTasks = BusinessDataServiceHelper.load("fcc_checkout_task", "id",
                new QFilter[]{new QFilter("virtualtask.id", "in", parentIds)});
        // When there are no children, there is nothing more to do and the parent delete stands as
        // is.
        if(null == childTasks || childTasks.length < 1){
            return;
        }
        // Children go through the delete operation rather than a direct delete, so that
        // operation's own plugins and validation also run for them. A child that fails it fails
        // the parent's delete too, which rolls the whole delete back.
        OperationResult result = OperationServiceHelper.executeOperate("delete", "fcc_checkout_task",
                childTasks, OperateOption.create());
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }


}
