/*
 * Unreleases checkout plans in three stages of one operation. At transaction begin, for the
 * unrelease key only, each plan whose flow details have no task past not-started has its org
 * structure deleted through CheckOutViewUtil. Every plan then gets status A, the current user as
 * unpublisher and the current time, and all plans are saved in one batch. At transaction end the
 * top-level tasks on the plan's current flow date are reset. After the transaction, flows are
 * created again for the org ids taken from the plan's view.
 */
package kd.fi.fcc.opplugin;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.utils.CheckOutViewUtil;
import kd.fi.fcc.common.utils.FccUtil;
import kd.fi.fcc.opplugin.validator.CheckoutPlanUnReleaseValidator;

/**
 * 结账方案 - 反发布
 */
public class CheckoutPlanUnReleaseOpPlugin extends AbstractOperationServicePlugIn {
    private final static String FCC_CHECKOUT_PLAN = "fcc_checkout_plan";
    private static final String FLOW_DETAIL_ENTITY = "fcc_checkout_flow_detail";
    /**
     * Entity key of the flow detail records that are queried, reset and checked here.
     */
    private static final String FCC_CHECKOUT_FLOW_DETAIL = "fcc_checkout_flow_detail";




    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CheckoutPlanUnReleaseValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if(!"unrelease".equals(operationKey)){
            return;
        }
        for (DynamicObject dataEntity : dataEntities) {
            //删除结构
            QFilter qFilter = new QFilter("plan", "=", dataEntity.getPkValue());
            // exists is true once any task row of any flow of this plan has a status other than
            // not started.
            qFilter.and("taskentry.taskstatus","!=",TaskStatusEnum.NOT_START.getType());
            boolean exists =  QueryServiceHelper.exists(FCC_CHECKOUT_FLOW_DETAIL,new QFilter[]{qFilter});
            if(!exists){
                //有结账流水的话我们不用删除结构和视图
                OperationResult operationResult = CheckOutViewUtil.deleteFccOrgStrcuture(dataEntity);
                if(!operationResult.isSuccess()){
                    ValidationErrorInfo info = new ValidationErrorInfo("", dataEntity.getPkValue(), 0, 0, "errorcode_002", "",operationResult.getMessage(), ErrorLevel.Error);
                    this.operationResult.addErrorInfo(info);
                    // Cancelling and returning skips the batch save below, so plans already
                    // changed in memory earlier in the loop are not saved either.
                    e.setCancelOperation(true);
                    return;
                }
            }
            dataEntity.set("planstatus","A");
            dataEntity.set("unpublisher",this.getCurrentUser());
            dataEntity.set("unreleasetime",new Date());
        }
        // One save for the whole batch, reached only when no structure deletion failed.
        SaveServiceHelper.save(dataEntities);
    }



    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject plan : dataEntities) {
            // Month-end plans reset starttime and endtime on the flows dated at the plan's month.
            // Other plans reset the day-time fields on the latest flow date from FccUtil and are
            // skipped when that date is null.
            if(CheckoutCycleEnum.MONTH_END.getValue().equals(plan.getString("method"))){
                setStartAndEndTime(plan,plan.getDate("month"),"starttime","endtime");
            }else{
                //期末日
                Date latestFlowDate = FccUtil.getLatestFlowDate(plan.getLong("id"));
                if(latestFlowDate != null){
                    setStartAndEndTime(plan,latestFlowDate,"startdaytime","enddaytime");
                }
            }
        }
    }
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
       super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Runs for every data entity without checking the operation key; the view id comes from
        // the plan id, and createFlows gets the org ids that getAllLeaveOrgs returns for that
        // view.
        for (DynamicObject plan : dataEntities) {
            long view = CheckOutViewUtil.getView(plan.getLong("id"));
            List<Long> orgIdsByCurrView = CheckOutViewUtil.getAllLeaveOrgs(view);
            CheckOutViewUtil.createFlows(plan,orgIdsByCurrView);
        }
    }

    /**
     * 重置指定日期流水记录中顶层任务的开始结束时间
     */
    private void setStartAndEndTime(DynamicObject plan,Date flowdate,String starttime,String endtime){
        QFilter qFilter = new QFilter("plan","=",plan.getPkValue());
        qFilter.and("flowdate","=",flowdate);
        // Only the flow header and the task fields touched below are loaded before the objects are
        // saved back.
        DynamicObject[] flows = BusinessDataServiceHelper.load(FCC_CHECKOUT_FLOW_DETAIL, "id,plan,org,flowstatus,flowdate,taskentry.tasknumber,taskentry.pid,taskentry.starttime,taskentry.endtime,taskentry.startdaytime,taskentry.enddaytime", new QFilter[]{
                qFilter
        });
        if(flows.length > 0){
            for (DynamicObject flow : flows) {
                DynamicObjectCollection taskentry = flow.getDynamicObjectCollection("taskentry");
                if(taskentry.size() > 0){
                    for (DynamicObject task : taskentry) {
                        long pid = task.getLong("pid");
                        // Only rows with pid 0, the top-level tasks, are reset; child rows keep
                        // their times.
                        if(pid == 0){
                            // The branch follows the field names passed in: starttime and endtime
                            // are set to null, while startdaytime and enddaytime from the
                            // period-end caller get -1.
                            if("starttime".equals(starttime) && "endtime".equals(endtime)){
                                task.set(starttime,null);
                                task.set(endtime,null);
                            }else {
                                task.set(starttime,-1);
                                task.set(endtime,-1);
                            }

                        }
                    }
                }
            }
        }
        // Save runs even when no flows match, and an empty array is passed in that case.
        SaveServiceHelper.save(flows);
    }


    private DynamicObject getCurrentUser() {
        long currUserId = UserServiceHelper.getCurrentUserId();
        // Loads the full bos_user record for the current user id; it is called once per plan in
        // the unrelease loop.
        return BusinessDataServiceHelper.loadSingle(currUserId, "bos_user");
    }
}
