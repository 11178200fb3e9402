/*
 * Operation plugin for copying a checkout plan: at the start of the operation transaction it runs
 * the base handling and reads the afterconfirm option.
 */
package kd.fi.fcc.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 *<p> 结账方案 - 复制 </p>
 *
 */
public class CheckoutPlanCopyOpPlugin extends AbstractOperationServicePlugIn {

    private static final String PARAM_AFTER_CONFIRM = "afterconfirm";

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        //二次确认参数
        this.getOption().getVariableValue(PARAM_AFTER_CONFIRM);
    }

}
