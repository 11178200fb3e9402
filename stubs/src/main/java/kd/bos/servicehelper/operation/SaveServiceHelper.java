package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

/**
 * Stand-in for the host platform: writes rows to the store, or runs the save operation.
 */
public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        for (DynamicObject o : dataEntities) {
            Store.save(o);
        }
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entity, dataEntities, option);
    }
}
