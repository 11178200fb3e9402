/*
 * Copies the executors set in a checkout task's member rows onto the matching task rows of
 * checkout-flow detail records. For each bill in the operation, the member rows give a map from
 * business system master id to member master id. Flow details that have task rows of the bill's
 * create org and of those business systems are loaded, and their matching rows get the mapped
 * executor. The records are then saved through the save operation. The work runs in
 * beginOperationTransaction, and CheckOutMemberBatchValidator is the validator added for the
 * operation.
 */
package kd.fi.fcc.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.fcc.opplugin.validator.CheckOutMemberBatchValidator;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * @ClassName CheckOutMemberBatchOpPlugin
 * @Description 核算组织与核算组织职员分组批量指定执行人
 */
public class CheckOutMemberBatchOpPlugin extends AbstractOperationServicePlugIn {

    private static final String SUB_ENTITY = "fcc_checkout_members";
    private static final String ENTITY_NUMBER = "fcc_checkout_task";
    /**
     * Field keys on a member row: the business system, and the member assigned to it.
     */
    private static final String BUSINESS_SYSTEM_ID = "businesssystem";
    private static final String MEMBERID  = "member";
    private static final Log log = LogFactory.getLog(CheckOutMemberBatchOpPlugin.class);


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        // All field keys are loaded, so createorg and the fcc_checkout_members rows are available
        // to batchUpdate.
        fields.addAll(this.billEntityType.getAllFields().keySet());

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CheckOutMemberBatchValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        batchUpdate(e);
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    private void batchUpdate(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // The org is taken by its master id. NumberUtils.toLong returns 0 when the text does
            // not parse, for example when the value is null and String.valueOf gives "null".
            Long orgId = NumberUtils.toLong(String.valueOf(dataEntity.getDynamicObject("createorg").get("masterid")));
            DynamicObjectCollection fcc_checkout_members = dataEntity.getDynamicObjectCollection("fcc_checkout_members");
            List<Long> bizIds = new ArrayList<>();
            Map<Long, Long> buMap = new HashMap<>();
            for (DynamicObject fcc_checkout_member : fcc_checkout_members) {
                DynamicObject dynamicObject = fcc_checkout_member.getDynamicObject(BUSINESS_SYSTEM_ID);
                Long bizsystemId = NumberUtils.toLong(String.valueOf(dynamicObject.get("masterid")));
                bizIds.add(bizsystemId);

                DynamicObject user = fcc_checkout_member.getDynamicObject(MEMBERID);
                Long userId = NumberUtils.toLong(String.valueOf(user.get("masterid")));

                // One executor per business system: if two rows share business system 10, the
                // later row's member overwrites the earlier one in the map.
                buMap.put(bizsystemId, userId);
            }

            // Selects flow details that have a task row of this org whose task's business system
            // is one of those in the member rows. The filter picks whole records, so each row is
            // checked again below.
            QFilter qFilter = new QFilter("taskentry.eorg.id","=", orgId);
            qFilter.and(new QFilter("taskentry.tasknumber.bizsystem.id","in", bizIds));
            DynamicObject[] checkoutFlows = BusinessDataServiceHelper.load("fcc_checkout_flow_detail",
                    "id,taskentry",
                    new QFilter[]{qFilter});
            // A bill whose member rows match no flow detail is skipped without a save.
            if(null == checkoutFlows || checkoutFlows.length < 1){
                continue;
            }
            for (DynamicObject checkoutFlow : checkoutFlows) {
                for (DynamicObject dynamicObject : checkoutFlow.getDynamicObjectCollection("taskentry")) {
                    // Only rows of this org whose business system has a member in the map are
                    // given that member; the other rows keep their executor.
                    Object bizSystemId = dynamicObject.get("tasknumber.bizsystem.id");
                    if (orgId == dynamicObject.getLong("eorg_id") && buMap.containsKey(bizSystemId)) {
                        dynamicObject.set("executor", buMap.get(bizSystemId));
                    }
                }
            }
            // Saved once per bill through the save operation, so that operation's own plugins and
            // validation also run on the updated records.
            OperationServiceHelper.executeOperate("save", "fcc_checkout_flow_detail",
                    checkoutFlows, OperateOption.create());
        }
    }






}
