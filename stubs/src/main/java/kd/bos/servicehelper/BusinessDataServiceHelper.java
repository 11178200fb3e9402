package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * Stand-in for the host platform: loads whole rows, with all their entry rows, from the store.
 * The selected fields are not needed here: every field is always loaded.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null, -1);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return Store.select(entity, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject o = Store.load(type.getName(), pk);
            if (o != null) {
                rows.add(o);
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    /**
     * This and the three loadFromCache methods keep no cache: each call reads the store again,
     * whereas the platform's cached loads may answer from a cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String selectFields, QFilter[] filters) {
        return byId(load(entity, selectFields, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        return byId(load(entity, null, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entity) {
        return byId(load(pks, Store.type(entity)));
    }

    private static Map<Object, DynamicObject> byId(DynamicObject[] rows) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            map.put(row.getPkValue(), row);
        }
        return map;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(Store.type(entity));
    }
}
