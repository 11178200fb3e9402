/*
 * Rejects saved checkout-organization members whose organization is not a leaf in organization
 * structure view 10. For each record it queries bos_org_structure for that view and builds a map
 * from org id to isleaf that holds only enabled organizations. It then looks up the record's org
 * id in that map, and a missing entry fails the same way a non-leaf does.
 */
package kd.fi.fcc.opplugin.validator;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 结账组织成员-批量保存校验（仅允许叶子节点组织）
 */
public class CheckOutMemberBatchValidator extends AbstractValidator {

    private static final String FLOW_DETAIL_ENTITY = "fcc_checkout_flow_detail";

    @Override
    public void validate() {

        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            StringBuilder errorMsg = new StringBuilder();

            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObject org = dataEntity.getDynamicObject("org");
            long orgId = org.getLong("id");

            // 获取组织是否为末级
            Map<Long, Boolean> orgInfoByViewId = getOrgInfoByViewId(10L);
            Boolean isLeaf = orgInfoByViewId.get(orgId);

            // Boolean.TRUE.equals treats a null lookup the same as false, so an org that is
            // disabled or absent from the view gets the same error as one whose isleaf is false.
            if (!Boolean.TRUE.equals(isLeaf)) {
                errorMsg.append(String.format(ResManager.loadKDString("只有叶子节点的组织才能保存。",
                        "CheckOutMemberBatchValidator_2", "fi-fcc-opplugin", new Object[0])));
            }

            if (errorMsg.length() > 0) {
                this.addMessage(extendedDataEntity, errorMsg.toString(), ErrorLevel.Error);
            }
        }
    }

    private Map<Long, Boolean> getOrgInfoByViewId(Long viewId) {
        DynamicObjectCollection orgDyn = QueryServiceHelper.query("bos_org_structure", "org,isleaf,org.enable",
                new QFilter("view", "=", viewId).toArray());
        Map<Long, Boolean> orgInfos = new HashMap<Long, Boolean>(orgDyn.size());

        orgDyn.forEach(dyo -> {
            String enable = dyo.getString("org.enable");
            // Only rows whose org.enable is "1" enter the map.
            if ("1".equals(enable)) {
                Long orgId = dyo.getLong("org");
                Boolean isLeaf = dyo.getBoolean("isleaf");
                orgInfos.put(orgId, isLeaf);
            }
        });
        return orgInfos;
    }
}
