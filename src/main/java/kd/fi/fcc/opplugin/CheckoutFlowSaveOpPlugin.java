/*
 * After a checkout flow is saved, removes the pre-task records that point at task rows the flow no
 * longer has. Before the operation it asks for every field of the entity, so the task entry and
 * its row ids are loaded, and it adds CheckoutFlowDetailSaveValidator. At transaction end it
 * compares each flow's stored pre-task rows with the rows still in its task entry and deletes the
 * rest.
 */
package kd.fi.fcc.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.fcc.opplugin.validator.CheckoutFlowDetailSaveValidator;

public class CheckoutFlowSaveOpPlugin extends AbstractOperationServicePlugIn {
    /**
     * Entity key of the pre-task records, each tied to a flow by flowid and to a task entry row by
     * taskrowid.
     */
    private final static String FCC_CHECKOUT_PRETASKS = "fcc_checkout_pretasks";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CheckoutFlowDetailSaveValidator());
    }

    /**
     * 假如先行任务删除，则删除先行任务对应数据
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Only flowid and taskrowid are loaded, as nothing else is read from these records.
            DynamicObject[] allPreTasks = BusinessDataServiceHelper.load(FCC_CHECKOUT_PRETASKS, "flowid,taskrowid", new QFilter[]{
                    new QFilter("flowid", "=", dataEntity.getPkValue())
            });
            if (allPreTasks.length > 0) {
                DynamicObjectCollection taskentry = dataEntity.getDynamicObjectCollection("taskentry");
                // Example: pre-task rows 11, 12 and 13, with entry rows 11 and 13 left, deletes
                // only 12. A flow with no task rows left loses all its pre-task rows.
                List<Long> taskIds = Arrays.stream(allPreTasks).map(preTask -> preTask.getLong("taskrowid")).collect(Collectors.toList());
                for (DynamicObject task : taskentry) {
                    long id = task.getLong("id");
                    // A long argument boxes to Long, so this calls List.remove(Object) and drops
                    // the id by value, not by index.
                    taskIds.remove(id);
                }

                DeleteServiceHelper.delete(FCC_CHECKOUT_PRETASKS, new QFilter[]{
                        new QFilter("taskrowid", "in", taskIds)
                });
            }
        }
    }
}
