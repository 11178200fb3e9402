/*
 * Checks checkout organization view numbers on save. The viewschemanumber and rootnode options
 * must both be set, or the whole operation stops with an exception before any record is checked.
 * Each record's number must not already be used by another fcc_checkout_view, by a
 * bos_org_viewschema record, or by an earlier record in the same batch.
 */
package kd.fi.fcc.opplugin.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.ext.fi.util.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 结账组织视图保存
 */
public class CheckOutViewSaveValidator extends AbstractValidator {

    private static final String BOS_ORG_VIEWSCHEMA = "bos_org_viewschema";

    @Override
    public void validate() {
        String viewschemanumber = getOption().getVariableValue("viewschemanumber",null);
        if(StringUtils.isEmpty(viewschemanumber)){
            throw new KDBizException(ResManager.loadKDString("组织视图方案编码不能为空。",
                "CheckOutViewSaveValidator_0", "fi-fcc-opplugin", new Object[0]));
        }

        String rootnode = getOption().getVariableValue("rootnode",null);
        if(StringUtils.isEmpty(rootnode)){
            throw new KDBizException(ResManager.loadKDString("组织视图根节点不能为空。",
                "CheckOutViewSaveValidator_1", "fi-fcc-opplugin", new Object[0]));
        }

        List<QFilter> qFilters = new ArrayList<>(3);
        // The numbers of the records before this one, so two records of one save can't share one.
        Set<String> numbers = new HashSet<>();

        for (ExtendedDataEntity dataEntity : dataEntities) {
            String number = dataEntity.getBillNo();
            Long primaryKey = (Long) dataEntity.getValue("id");

            // The filter list is reused across records, so it is cleared before each record's
            // filters are added.
            qFilters.clear();
            qFilters.add(new QFilter("number", "=", number));
            // A new record has id 0 and is compared with every stored view; an existing record is
            // excluded, so keeping its own number passes.
            if(!primaryKey.equals(0L)){
                qFilters.add(new QFilter("id", "!=", primaryKey));
            }

            // 检查编码是否在结账组织视图中已重复
            boolean isExistCurrent = QueryServiceHelper.exists("fcc_checkout_view", qFilters.toArray(new QFilter[0]));
            // Example: two new records both numbered V01 that are not yet stored; the first passes
            // and adds V01 to the set, and the second fails the add and gets the same error. When
            // the stored check is true, short-circuiting skips the add.
            if(isExistCurrent || !numbers.add(number)){
                this.addMessage(dataEntity, ResManager.loadKDString("编码不允许重复。", "CheckOutViewSaveValidator_2",
                    "fi-fcc-opplugin", new Object[0]), ErrorLevel.Error);
            }else{
                // 检查编码是否在业务单元视图中已重复
                boolean isExistOrgView = QueryServiceHelper.exists(BOS_ORG_VIEWSCHEMA, qFilters.toArray(new QFilter[0]));
                if(isExistOrgView){
                    this.addMessage(dataEntity, ResManager.loadKDString("编码和业务单元视图重复。",
                        "CheckOutViewSaveValidator_3","fi-fcc-opplugin", new Object[0]), ErrorLevel.Error);
                }
            }
        }
    }
}
