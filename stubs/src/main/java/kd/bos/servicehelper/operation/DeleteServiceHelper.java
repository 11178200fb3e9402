package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * Stand-in for the host platform: deletes the rows that match a filter.
 */
public class DeleteServiceHelper {

    public static int delete(String entity, QFilter[] filters) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject o : Store.select(entity, filters, null, -1)) {
            ids.add(o.getPkValue());
        }
        return Store.delete(entity, ids);
    }
}
