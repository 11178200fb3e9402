package kd.bos.servicehelper.basedata;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the host platform: basedata that an org may use. Basedata here is shared with
 * every org, so these are the rows that match the filter.
 */
public class BaseDataServiceHelper {

    public static DynamicObjectCollection queryBaseData(String entity, Long orgId, QFilter filter, String selectFields) {
        return QueryServiceHelper.query(entity, selectFields, new QFilter[]{filter});
    }
}
