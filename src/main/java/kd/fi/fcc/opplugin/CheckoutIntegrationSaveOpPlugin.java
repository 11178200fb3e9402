/*
 * Save operation plugin for checkout integration records: it asks for every field of the entity
 * and adds CheckoutIntegrationSaveValidator to the save operation.
 */
package kd.fi.fcc.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.fcc.opplugin.validator.CheckoutIntegrationSaveValidator;

/**
 * 对接集成保存操作插件
 */
public class CheckoutIntegrationSaveOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        // Every field key is added, so the validator sees full records rather than only the
        // default fields.
        fields.addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CheckoutIntegrationSaveValidator());
    }
}
