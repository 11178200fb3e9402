/*
 * Before save, requires a developer identifier on each record whose service type is "2", adding an
 * error-level message when it is missing.
 */
package kd.fi.fcc.opplugin.validator;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

public class CheckoutIntegrationSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            StringBuilder errorMsg = new StringBuilder();
            String serviceType = (String)dataEntity.getValue("servicetype");
            String isvId = (String)dataEntity.getValue("isvid");
            // StringUtils.isBlank treats null, empty and whitespace-only values alike as missing.
            // Other service types need no identifier.
            if (StringUtils.equals("2",serviceType) && StringUtils.isBlank(isvId)){
                errorMsg.append(String.format(ResManager.loadKDString("开发商标识不可为空，请检查修改。"
                        ,"CheckoutIntegrationSaveValidator_1", "fi-fcc-opplugin", new Object[0])));
            }
            if (errorMsg.length() > 0) {
                addMessage(dataEntity, errorMsg.toString(), ErrorLevel.Error);
            }
        }
    }

}
