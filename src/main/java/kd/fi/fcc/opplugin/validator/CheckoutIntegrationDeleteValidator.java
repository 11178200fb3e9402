/*
 * Blocks deletion of records flagged as system-initialized by adding an error-level message to
 * each such entity.
 */
package kd.fi.fcc.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

public class CheckoutIntegrationDeleteValidator extends AbstractValidator {

    @Override
    public void validate(){
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The builder collects text for one entity, and a message is added only when something
            // was appended.
            StringBuilder errorMsg = new StringBuilder();
            Boolean sysInitialize = (Boolean) dataEntity.getValue("sysinitialize");
            if (sysInitialize){
                errorMsg.append(String.format(ResManager.loadKDString("系统预置数据不可删除。"
                        ,"CheckoutIntegrationDeleteValidator_1", "fi-fcc-opplugin", new Object[0])));
            }
            if (errorMsg.length() > 0) {
                addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
            }
        }
    }
}
