package kd.fi.fcc.opplugin;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.stub.Store;

/**
 * Runs operations as the runner does, on the data of base.json: orgs 100 (root), 101 and 102 in
 * org view 10 and in the enabled check-out view 20, users 1-3, business system 300, task set 600
 * with tasks 601 and 602 (602 after 601), template 700, members of org 101 (user 2).
 */
abstract class OperationTestBase {

    @BeforeEach
    void loadBase() {
        Store.reset();
        MessageCenterServiceHelper.getSentMessages().clear();
        RequestContext.get().setCurrUserId(1L);
        Store.loadJson(Store.resource("base.json"));
    }

    /** Adds rows: {"entity": [rows]} in the data file's form. */
    static void data(String json) {
        Store.loadJson(json);
    }

    /** A new object, as a form would hand it in. */
    static DynamicObject newRow(String entity, String json) {
        return Store.fromJson(Store.type(entity), JSON.parseObject(json));
    }

    static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    static DynamicObject[] load(String entity, QFilter filter) {
        return BusinessDataServiceHelper.load(entity, "id", filter == null ? null : filter.toArray());
    }

    /** Runs an operation on stored rows by id; variables as name=value. */
    static OperationResult run(String entity, String operation, long[] ids, String... variables) {
        return run(entity, operation, Arrays.stream(ids).mapToObj(id -> load(entity, id)).toArray(DynamicObject[]::new), variables);
    }

    static OperationResult run(String entity, String operation, long id, String... variables) {
        return run(entity, operation, new long[]{id}, variables);
    }

    static OperationResult run(String entity, String operation, DynamicObject[] objects, String... variables) {
        return run(entity, operation, objects, option(variables));
    }

    static OperationResult run(String entity, String operation, DynamicObject[] objects, OperateOption option) {
        return OperationServiceHelper.executeOperate(operation, entity, objects, option);
    }

    static OperateOption option(String... variables) {
        OperateOption option = OperateOption.create();
        for (String v : variables) {
            int eq = v.indexOf('=');
            option.setVariableValue(v.substring(0, eq), v.substring(eq + 1));
        }
        return option;
    }

    /** Every message of the result, one a line. */
    static String messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
    }
}
