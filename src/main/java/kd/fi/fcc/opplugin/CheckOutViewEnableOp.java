/*
 * When checkout views are enabled, creates flows for the orgs under each view, after
 * CheckOutViewEnableValidator has run on them.
 */
package kd.fi.fcc.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.fi.fcc.common.utils.CheckOutViewUtil;
import kd.fi.fcc.opplugin.validator.CheckOutViewEnableValidator;

public class CheckOutViewEnableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CheckOutViewEnableValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // Each view is handled on its own: the org ids that CheckOutViewUtil.getAllLeaveOrgs
            // returns for it go to createFlows, and a view with none is skipped. This runs at the
            // end of the operation's transaction.
            long viewId = dataEntity.getLong("id");
            List<Long> orgIdsByCurrView = CheckOutViewUtil.getAllLeaveOrgs(viewId);
            if(orgIdsByCurrView.size() > 0){
                CheckOutViewUtil.createFlows(orgIdsByCurrView);
            }
        }
    }
    
}
