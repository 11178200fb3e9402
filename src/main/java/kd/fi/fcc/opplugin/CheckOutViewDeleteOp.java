/*
 * After checkout views are deleted, deletes the org view schemas with the same ids and the org
 * structure rows whose view is one of those ids.
 */
package kd.fi.fcc.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 删除核算视角后，同步删除对应的视图方案及组织结构
 */
public class CheckOutViewDeleteOp extends AbstractOperationServicePlugIn {
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // This runs after the transaction, so the views themselves are already deleted. An empty
        // batch skips both deletes.
        List<Long> deleteIds = new ArrayList<>(e.getDataEntities().length);
        for (DynamicObject dyn : e.getDataEntities()) {
            deleteIds.add(dyn.getLong("id"));
        }
        if (deleteIds.size() > 0) {
            DeleteServiceHelper.delete("bos_org_viewschema", new QFilter("id", "in", deleteIds).toArray());
            DeleteServiceHelper.delete("bos_org_structure", new QFilter("view", "in", deleteIds).toArray());
        }
    }
}
