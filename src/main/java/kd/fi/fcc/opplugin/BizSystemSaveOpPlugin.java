/*
 * Save operation plugin for business systems. It widens the fields loaded for the operation to
 * every field of the entity and registers BizSystemSaveValidator, which then runs on the fully
 * loaded entities.
 */
package kd.fi.fcc.opplugin;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.fi.fcc.opplugin.validator.BizSystemSaveValidator;

/**
 * 业务系统保存操作插件
 */
public class BizSystemSaveOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads all fields so the validator can read localsys and bizapp.
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        // Every field key of the entity is added to the keys the base class already asked for.
        fields.addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new BizSystemSaveValidator());
    }
}
