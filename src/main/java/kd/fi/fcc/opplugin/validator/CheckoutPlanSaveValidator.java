/*
 * Checks checkout plans before they are saved so that periods never collide. With more than one
 * record in the batch, uniqueValidate first compares the records with each other. Each record is
 * then compared with stored plans: a month-end plan must not share its month with another stored
 * month-end plan, and a day-end plan's date range must not overlap a stored day-end plan's range.
 * Stored plans with status "C" and the plan with the record's own bill number are ignored.
 */
package kd.fi.fcc.opplugin.validator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;

/**
 * 描述：结账计划保存验证器
 */
public class CheckoutPlanSaveValidator extends AbstractValidator {
    private static final String FCC_CHECKOUT_PLAN = "fcc_checkout_plan";

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Batch comparison is only needed when there are at least two records; a single record is
        // checked against stored plans only.
        if (dataEntities.length > 1) {
            uniqueValidate();
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String method = (String) dataEntity.getValue("method");

            if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
                //判断计划中是否存在同一个月的计划
                Object month = dataEntity.getValue("month");
                QFilter qFilter = new QFilter("month", "=", month);
                // Stored plans with status "C" never conflict.
                qFilter.and("planstatus", "!=", "C");
                qFilter.and("method", "=", CheckoutCycleEnum.MONTH_END.getValue());
                // Excluding the record's own bill number lets an existing plan be saved again
                // without matching itself.
                qFilter.and("number", "!=", dataEntity.getBillNo());
                boolean exists = QueryServiceHelper.exists(FCC_CHECKOUT_PLAN, qFilter.toArray());
                if (exists) {
                    // The month pattern is loaded as a localised resource, so the message shows
                    // the month in the user's language.
                    DateFormat dateFormat = new SimpleDateFormat(ResManager.loadKDString("yyyy年MM月", "CheckoutPlanSaveValidator_3", "fi-fcc-opplugin", new Object[0]));
                    String format = dateFormat.format(month);
                    addMessage(dataEntity, String.format(ResManager.loadKDString("%1$s已存在结账计划。", "CheckoutPlanSaveValidator_1", "fi-fcc-opplugin", new Object[0]), format), ErrorLevel.Error);
                }
            } else if (CheckoutCycleEnum.DAY_END.getValue().equals(method)) {
                //判断日期范围是否有结账计划存在
                Object startdate = dataEntity.getValue("startdate");
                Object enddate = dataEntity.getValue("enddate");
                // With inclusive bounds these three cases cover every overlap: a stored plan that
                // contains the new start, one that contains the new end, or one lying wholly
                // inside the new range. For example, stored 5 to 10 against new 1 to 20 matches
                // neither of the first two and is caught only by the third.
                QFilter qFilter1 = new QFilter("startdate", "<=", startdate);
                qFilter1.and("enddate", ">=", startdate);
                QFilter qFilter2 = new QFilter("startdate", "<=", enddate);
                qFilter2.and("enddate", ">=", enddate);
                QFilter qFilter3 = new QFilter("startdate", ">=", startdate);
                qFilter3.and("enddate", "<=", enddate);
                QFilter qFilter = new QFilter("method", "=", CheckoutCycleEnum.DAY_END.getValue());
                qFilter.and("number", "!=", dataEntity.getBillNo());
                qFilter.and("planstatus", "!=", "C");
                // Only one conflicting plan is fetched, so when several overlap, the message names
                // just one of them.
                DynamicObject dynamicObject = QueryServiceHelper.queryOne(FCC_CHECKOUT_PLAN, "number,name",
                        qFilter.and(qFilter1.or(qFilter2).or(qFilter3)).toArray());
                if (dynamicObject != null) {
                    String format = dynamicObject.getString("number") + "-" + dynamicObject.getString("name");
                    addMessage(dataEntity, String.format(ResManager.loadKDString("日期范围与结账计划“%1$s”日期重叠，请调整日期范围。", "CheckoutPlanSaveValidator_4", "fi-fcc-opplugin", new Object[0]), format), ErrorLevel.Error);
                }
            }
        }
    }

    /**
     * Formats a date as eight digits: four for the year, then two each for month and day.
     */
    public String dateFormat(Date date) {
        DateFormat df = new SimpleDateFormat("yyyyMMdd");
        return df.format(date);
    }

    /**
     * Compares the records of one batch with each other, since none of them is stored yet and the
     * stored-plan queries cannot see them. Month-end records are grouped by month. Every other
     * record, whatever its method, takes part in the date-range check.
     */
    public void uniqueValidate() {
        List<ExtendedDataEntity> dataEntityList = new ArrayList<>();
        Map<Object, ExtendedDataEntity> monthMap = new HashMap<>();

        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            String method = (String) dataEntity.getValue("method");
            if (CheckoutCycleEnum.MONTH_END.getValue().equals(method)) {
                Object month = dataEntity.getValue("month");
                // The first record for a month is kept, and each later record with an equal month
                // value gets the error.
                if (monthMap.containsKey(month)) {
                    DateFormat dateFormat = new SimpleDateFormat(ResManager.loadKDString("yyyy年MM月", "CheckoutPlanSaveValidator_3", "fi-fcc-opplugin", new Object[0]));
                    String format = dateFormat.format(month);
                    addMessage(dataEntity, String.format(ResManager.loadKDString("%1$s已存在结账计划。", "CheckoutPlanSaveValidator_1", "fi-fcc-opplugin", new Object[0]), format), ErrorLevel.Error);
                } else {
                    monthMap.put(month, dataEntity);
                }
            } else {
                dataEntityList.add(dataEntity);
            }
        }

        //判断日期范围是否有结账计划存在
        if (dataEntityList.size() > 1) {
            // Records are sorted by start date, and each range is then compared with the earlier
            // one that ends last. A null startdate makes the sort throw.
            List<ExtendedDataEntity> sortedEntities = dataEntityList.stream().sorted(new Comparator<ExtendedDataEntity>() {
                @Override
                public int compare(ExtendedDataEntity o1, ExtendedDataEntity o2) {
                    Date startdate1 = o1.getDataEntity().getDate("startdate");
                    Date startdate2 = o2.getDataEntity().getDate("startdate");
                    return startdate1.compareTo(startdate2);
                }
            }).collect(Collectors.toList());

            for (int i = 1; i < sortedEntities.size(); i++) {
                ExtendedDataEntity current = sortedEntities.get(i);
                // Because the list is sorted by start date, the current record overlaps some
                // earlier record exactly when its start is not after the latest end among all
                // earlier records. For example, with A 1 to 10, B 3 to 5 and C 8 to 12, C is
                // compared with A (end 10) and flagged, while a comparison with B alone would miss
                // it.
                ExtendedDataEntity previous = sortedEntities.subList(0, i).stream()
                        .max(Comparator.comparing(o -> (Date) o.getValue("enddate"))).get();
                Date currentStartDate = (Date) current.getValue("startdate");
                Date previousEndDate = (Date) previous.getValue("enddate");
                // Bounds are inclusive, as in the stored-plan check above, so a range that starts
                // on the previous range's end date overlaps it. The error is attached to the later
                // record.
                if (!currentStartDate.after(previousEndDate)) {
                    DynamicObject dynamicObject = previous.getDataEntity();
                    String format = dynamicObject.getString("number") + "-" + dynamicObject.getString("name");
                    addMessage(current, String.format(ResManager.loadKDString("日期范围与的%1$s日期重叠，请调整日期范围。", "CheckoutPlanSaveValidator_2", "fi-fcc-opplugin", new Object[0]), format), ErrorLevel.Error);
                }
            }
        }
    }
}
