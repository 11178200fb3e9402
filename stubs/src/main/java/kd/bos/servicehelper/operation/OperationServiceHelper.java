package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.stub.Store;

/**
 * Stand-in for the host platform's operation host: runs an entity's operation as the metadata
 * binds it. The plug-ins are created and prepared, their validators run (an entity with an error
 * leaves the operation), then beforeExecute, then in a transaction begin, the operation type's
 * own work and end (a cancel or an exception rolls it back), then afterExecute.
 */
public class OperationServiceHelper {

    private static final Log LOG = LogFactory.getLog(OperationServiceHelper.class);

    public static OperationResult executeOperate(String key, String entity, DynamicObject[] dataEntities, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        try {
            DynamicObjectType type = Store.type(entity);
            String opType = type.getOperationType(key);
            if (opType == null) {
                throw new IllegalArgumentException(entity + " has no operation " + key);
            }
            List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
            for (String name : type.getOperationPlugins(key)) {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) Class
                        .forName(name, true, Thread.currentThread().getContextClassLoader()).getDeclaredConstructor().newInstance();
                p.initialize(type, opt, result);
                plugIns.add(p);
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugIns.forEach(p -> p.onPreparePropertys(prepare));
            AddValidatorsEventArgs add = new AddValidatorsEventArgs(dataEntities);
            plugIns.forEach(p -> p.onAddValidators(add));
            ExtendedDataEntity[] extended = new ExtendedDataEntity[dataEntities.length];
            for (int i = 0; i < dataEntities.length; i++) {
                extended[i] = new ExtendedDataEntity(dataEntities[i]);
            }
            for (AbstractValidator v : add.getValidators()) {
                v.initialize(key, opt, extended, result);
                v.validate();
            }
            List<DynamicObject> passed = new ArrayList<>();
            for (ExtendedDataEntity e : extended) {
                if (!e.isFailed()) {
                    passed.add(e.getDataEntity());
                }
            }
            if (passed.isEmpty()) {
                result.setSuccess(false);
                return result;
            }
            DynamicObject[] data = passed.toArray(new DynamicObject[0]);
            BeforeOperationArgs before = new BeforeOperationArgs(key, data);
            plugIns.forEach(p -> p.beforeExecuteOperationTransaction(before));
            if (before.isCancelOperation()) {
                result.setSuccess(false);
                return result;
            }
            try (TXHandle tx = TX.requiresNew(key)) {
                try {
                    BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(key, data);
                    for (AbstractOperationServicePlugIn p : plugIns) {
                        p.beginOperationTransaction(begin);
                        if (begin.isCancelOperation()) {
                            tx.markRollback();
                            result.setSuccess(false);
                            return result;
                        }
                    }
                    doOwnWork(opType, entity, data);
                    EndOperationTransactionArgs end = new EndOperationTransactionArgs(key, data);
                    plugIns.forEach(p -> p.endOperationTransaction(end));
                } catch (RuntimeException ex) {
                    tx.markRollback();
                    throw ex;
                }
            }
            AfterOperationArgs after = new AfterOperationArgs(key, data);
            plugIns.forEach(p -> p.afterExecuteOperationTransaction(after));
        } catch (Exception ex) {
            LOG.error(entity + " " + key + " failed", ex);
            result.setSuccess(false);
            String message = ex.getMessage() == null ? ex.toString() : ex.getMessage();
            result.addErrorInfo(new ValidationErrorInfo("", null, 0, 0, "exception", "", message, ErrorLevel.Error));
        }
        return result;
    }

    /** The operation type's own work: save, delete, enable, disable, or nothing. */
    private static void doOwnWork(String opType, String entity, DynamicObject[] data) {
        // Only these five operation types do any work here. Any other type, such as submit or
        // audit on the platform, reaches the default branch and throws. executeOperate turns that
        // exception into a failed result, after the beginOperationTransaction handlers have
        // already run and the transaction is marked for rollback.
        switch (opType) {
            case "save":
                SaveServiceHelper.save(data);
                break;
            case "delete":
                List<Object> ids = new ArrayList<>();
                for (DynamicObject o : data) {
                    ids.add(o.getPkValue());
                }
                Store.delete(entity, ids);
                break;
            case "enable":
            case "disable":
                for (DynamicObject o : data) {
                    o.set("enable", "enable".equals(opType) ? "1" : "0");
                }
                SaveServiceHelper.save(data);
                break;
            case "donothing":
                break;
            default:
                throw new IllegalArgumentException("unknown operation type " + opType);
        }
    }
}
