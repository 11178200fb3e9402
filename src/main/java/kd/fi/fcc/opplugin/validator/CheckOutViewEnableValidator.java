/*
 * Allows a checkout organization view to be enabled only when it is the only record selected and
 * no other view is already enabled. If more than one record is selected, every record gets an
 * error and validation stops. Otherwise a single exists query looks for an enabled
 * fcc_checkout_view other than the selected one.
 */
package kd.fi.fcc.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 结账组织视图-启用校验器
 */
public class CheckOutViewEnableValidator extends AbstractValidator {

    @Override
    public void validate() {

        // 只能选择一个数据
        if(dataEntities.length > 1){
            for (ExtendedDataEntity data : dataEntities) {
                this.addErrorMessage(data, ResManager.loadKDString("只允许有一个“已启用”的结账组织视图，请重新选择数据。",
                        "CheckOutViewEnableValidator_0", "fi-fcc-opplugin", new Object[0]));
            }
            return;
        }

        // 校验是否已经存在“可用”状态的单据
        ExtendedDataEntity data = dataEntities[0];
        DynamicObject viewDyn = data.getDataEntity();

        // 排除自身，确保ID不等于当前记录的id
        QFilter idFilter = new QFilter("id", "!=",viewDyn.getLong("id"));
        // 检查是否存在其他状态为“可用”的实体
        QFilter enableFieter = new QFilter("enable", "=", true);
        boolean exist = QueryServiceHelper.exists("fcc_checkout_view", new QFilter[]{idFilter,enableFieter});

        if(exist){
            this.addErrorMessage(data, ResManager.loadKDString("系统已存在可用的结账组织视图，不允许启用。",
                    "CheckOutViewEnableValidator_1", "fi-fcc-opplugin", new Object[0]));
        }
    }
}
