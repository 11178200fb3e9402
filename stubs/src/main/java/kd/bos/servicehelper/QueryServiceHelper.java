package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

/**
 * Stand-in for the host platform: flat query rows, one per joined entry row, keyed by the selected
 * strings as written; a selected reference gives its id.
 */
public class QueryServiceHelper {

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.select(entity, filters, null, 1).isEmpty();
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return Store.query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Store.query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return new DataSet(Store.query(entity, selectFields, filters, orderBy, -1));
    }
}
