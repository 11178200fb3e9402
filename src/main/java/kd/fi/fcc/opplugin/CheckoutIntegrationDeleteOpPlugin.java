/*
 * Delete operation plugin for checkout integration records: it asks for every field of the entity
 * and adds CheckoutIntegrationDeleteValidator as the operation's validator.
 */
package kd.fi.fcc.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.fcc.opplugin.validator.CheckoutIntegrationDeleteValidator;

/**
 * 对接集成删除操作插件
 */
public class CheckoutIntegrationDeleteOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        // Loading all fields lets the validator read any property of the records being deleted.
        fields.addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CheckoutIntegrationDeleteValidator());
    }
}
