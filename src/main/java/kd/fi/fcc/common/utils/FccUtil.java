/*
 * Date helpers for checkout flows: finding a plan's newest flow date and the last day of a month.
 */
package kd.fi.fcc.common.utils;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 结账通用工具
 */
public class FccUtil {

    /**
     * 计划下流程的最新流程日期，没有流程时返回null
     */
    public static Date getLatestFlowDate(long planId) {
        // At most one flow is loaded, ordered by flowdate descending, so only the newest date is
        // read. CheckOutViewUtil falls back to the plan's startdate when this returns null.
        DynamicObject[] flows = BusinessDataServiceHelper.load("fcc_checkout_flow_detail", "id,flowdate",
                new QFilter[]{new QFilter("plan", QCP.equals, planId)}, "flowdate desc", 1);
        return flows.length > 0 ? flows[0].getDate("flowdate") : null;
    }

    /**
     * 所在月份的最后一天（0点）
     */
    public static Date getTDate(Date month) {
        // Uses the default time zone: for example, any moment in February 2026 gives 2026-02-28
        // 00:00:00.
        Calendar cal = Calendar.getInstance();
        cal.setTime(month);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
