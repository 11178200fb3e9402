package kd.bos.stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Stand-in for the host platform's forms: the start. It loads a data file into the store, sets the
 * current user, runs one operation of one entity on stored rows (by id) or on new objects read
 * from a JSON file, prints the result, and writes the store back to the data file.
 * <pre>
 * Runner DATA.json ENTITY OPERATION (ID[,ID...] | @NEW.json) [name=value ...] [--user ID]
 * </pre>
 */
public class Runner {

    public static void main(String[] args) throws Exception {
        List<String> a = new ArrayList<>(Arrays.asList(args));
        long user = 1L;
        int u = a.indexOf("--user");
        if (u >= 0 && u + 1 < a.size()) {
            user = Long.parseLong(a.remove(u + 1));
            a.remove(u);
        }
        if (a.size() < 4) {
            System.err.println("usage: Runner DATA.json ENTITY OPERATION (ID[,ID...] | @NEW.json) [name=value ...] [--user ID]");
            System.exit(2);
        }
        Path data = Paths.get(a.get(0));
        String entity = a.get(1);
        String operation = a.get(2);
        String target = a.get(3);
        Store.reset();
        Store.loadJson(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
        RequestContext.get().setCurrUserId(user);

        List<DynamicObject> objects = new ArrayList<>();
        if (target.startsWith("@")) {
            Object json = JSON.parse(new String(Files.readAllBytes(Paths.get(target.substring(1))), StandardCharsets.UTF_8));
            for (Object o : json instanceof JSONArray ? (JSONArray) json : Arrays.asList(json)) {
                objects.add(Store.fromJson(Store.type(entity), (JSONObject) o));
            }
        } else {
            for (String id : target.split(",")) {
                DynamicObject o = BusinessDataServiceHelper.loadSingle(id, entity);
                if (o == null) {
                    throw new IllegalArgumentException("no " + entity + " with id " + id);
                }
                objects.add(o);
            }
        }
        OperateOption option = OperateOption.create();
        for (String v : a.subList(4, a.size())) {
            int eq = v.indexOf('=');
            option.setVariableValue(v.substring(0, eq), v.substring(eq + 1));
        }
        List<String> given = new ArrayList<>(option.getVariables().keySet());

        OperationResult result = OperationServiceHelper.executeOperate(operation, entity, objects.toArray(new DynamicObject[0]), option);

        System.out.println("success: " + result.isSuccess());
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            System.out.println("message: " + info.getMessage());
        }
        for (Map.Entry<String, String> v : option.getVariables().entrySet()) {
            if (!given.contains(v.getKey())) {
                System.out.println("variable " + v.getKey() + ": " + v.getValue());
            }
        }
        for (DynamicObject o : objects) {
            System.out.println(entity + " id: " + o.getPkValue());
        }
        for (MessageInfo m : MessageCenterServiceHelper.getSentMessages()) {
            System.out.println("sent: " + m);
        }
        Files.write(data, Store.toJson().getBytes(StandardCharsets.UTF_8));
    }
}
