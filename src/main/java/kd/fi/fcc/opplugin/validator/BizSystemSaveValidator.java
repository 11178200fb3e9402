/*
 * Rejects a saved business-system record when it is marked local (localsys equal to "1") but has
 * no business application; checkBizApp adds any message to a buffer for that record, and validate
 * turns the buffer into one error.
 */
package kd.fi.fcc.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

public class BizSystemSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Each record gets its own buffer, so messages from one record do not end up in the
            // next record's error.
            StringBuilder errorMsg = new StringBuilder();

            // 业务应用
            this.checkBizApp(dataEntity, errorMsg);

            if (errorMsg.length() > 0) {
                this.addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
            }
        }
    }

    // 当前业务系统是本地业务系统时，必填业务应用字段
    private void checkBizApp(ExtendedDataEntity dataEntity, StringBuilder errorMsg) {

        String localSys = (String) dataEntity.getValue("localsys");
        DynamicObject bizApp = (DynamicObject) dataEntity.getValue("bizapp");

        // Only the value "1" starts the rule; any other value, including null, lets an empty
        // bizapp pass.
        if (StringUtils.equals(localSys, "1")) {
            if (null == bizApp) {
                errorMsg.append(String.format(ResManager.loadKDString("当前业务应用不能为空。\n",
                        "BizSystemSaveValidator_3", "fi-fcc-opplugin", new Object[0])));
            }
        }
    }
}
