/*
 * Rebuilds the check tasks of unconfirmed checkout flows from a checkout template, then
 * regenerates the flows' predecessor-task records. The operation options carry a JSON list of org
 * ids, a plan id and a template id. The flows of those orgs under that plan are loaded, and each
 * flow's task entry is cleared and refilled from the template rows, with times taken from the
 * plan's month or day settings and an executor looked up per org and business system. Template
 * rows of the set type open groups whose following rows inherit an accounting org and book type.
 * Each group is then copied for further org and book-type pairs, found in the org's account-org
 * configuration or, failing that, in its enabled books. After saving, the flows are reloaded to
 * link child rows to their set row through pid, and the pretask records of every loaded flow are
 * deleted and rewritten.
 */
package kd.fi.fcc.opplugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.fcc.common.constant.FCCField;
import kd.fi.fcc.common.enums.CheckoutCycleEnum;
import kd.fi.fcc.common.enums.CheckoutFlowStatusEnum;
import kd.fi.fcc.common.enums.DelayStatusEnum;
import kd.fi.fcc.common.enums.TaskStatusEnum;
import kd.fi.fcc.common.enums.TaskTypeEnum;
import kd.fi.fcc.common.utils.FccUtil;

/**
 * An operation plugin whose work all happens in beginOperationTransaction; of its three instance
 * fields, the business-system map is filled when the instance is built and the other two during
 * the call.
 */
public class TemplateAssignOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Maps a business-system type name to the entity that holds its books; filled at the start of
     * each call and read to pick the entity for the book fallback lookup.
     */
    private Map<String, String> typeMap = new HashMap<>(4);

    /**
     * Built by getBizSystem when the plugin instance is created and keyed by business system id;
     * each template task's bizsystem id is looked up here to get its type, so that business system
     * must be among the loaded ones.
     */
    private Map<Object, DynamicObject> bizSystemMap = getBizSystem();

    //组织Id-》appId-》业务系统人员Id，不是账簿负责人Id
    Map<Long, Map<Long, Long>> orgPersionMap = new HashMap<>(16);

    /**
     * Steps run in a fixed order: task rows are built and saved first, then reloaded to set pid,
     * and only then are pretask records rebuilt from the reloaded rows, because those records
     * store the entry-row ids.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        //业务系统类型 -> 账簿实体
        typeMap.put("bd_accountbookstype", "gl_accountbook");
        typeMap.put("fa_depreuse", "fa_assetbook");
        typeMap.put("ar_policytype", "ar_policy");
        typeMap.put("cal_bd_costaccounttype", "cal_bd_costaccount");
        //参数
        String orgStr = null;
        String planStr = null;
        String templateStr = null;
        if (this.operateOption.containsVariable("org")) {
            orgStr = this.operateOption.getVariableValue("org");
        }
        if (this.operateOption.containsVariable("plan")) {
            planStr = this.operateOption.getVariableValue("plan");
        }
        if (this.operateOption.containsVariable("template")) {
            templateStr = this.operateOption.getVariableValue("template");
        }
        // All three options are required; a null here means the option was not passed, and the
        // operation is cancelled before any query or write.
        if (orgStr == null || planStr == null || templateStr == null) {
            e.setCancelOperation(true);
            return;
        }
        // The org option is JSON text for a list of org ids; the same list feeds both the executor
        // map and the flow filter.
        List<Long> orgList = SerializationUtils.fromJsonString(orgStr, List.class);
        //初始化组织-应用-业务系统负责人
        initPersionMap(orgList);
        long planId = Long.parseLong(planStr);
        long templateId = Long.parseLong(templateStr);
        //模板
        Map<Object, DynamicObject> templates = BusinessDataServiceHelper.loadFromCache(new Object[]{templateId}, "fcc_checkout_template");
        DynamicObject templateDyn = templates.get(templateId);
        Map<Object, DynamicObject> plans = BusinessDataServiceHelper.loadFromCache(new Object[]{planId}, "fcc_checkout_plan");
        DynamicObject plan = plans.get(planId);
        List<Long> flowIds = new ArrayList<>(orgList.size());
        QFilter orgFilter = new QFilter("org", "in", orgList);
        QFilter planFilter = new QFilter("plan", "=", planId);
        // Only flows still in unconfirmed status are rebuilt; confirmed flows keep their task
        // rows.
        QFilter statusFilter = new QFilter("flowstatus", "=", CheckoutFlowStatusEnum.unconfirm.getType());
        QFilter[] filters;
        // The template's check-out type decides whether flow date is filtered: for day-end
        // templates only flows dated at the date FccUtil.getLatestFlowDate gives for the plan are
        // rebuilt, otherwise every unconfirmed flow of the plan and orgs is. The times set further
        // down are chosen by the plan's method, not by this field.
        if (CheckoutCycleEnum.DAY_END.getValue().equals(templateDyn.getString("checkouttype"))) {
            QFilter dayFilter = new QFilter("flowdate", "=", FccUtil.getLatestFlowDate(planId));
            filters = new QFilter[]{orgFilter, planFilter, statusFilter, dayFilter};
        } else {
            filters = new QFilter[]{orgFilter, planFilter, statusFilter};
        }
        // Only ids are queried here; the full flows with their entries are loaded next by id. The
        // data set is closed in finally so it is released even when reading a row throws.
        DataSet ds = QueryServiceHelper.queryDataSet("kd.fi.fcc.opplugin.TemplateAssignOpPlugin",
                "fcc_checkout_flow_detail", "id", filters, null);
        try {
            for (Row row : ds) {
                flowIds.add(row.getLong("id"));
            }
        } finally {
            ds.close();
        }
        // Loaded with load rather than loadFromCache; these are the objects modified and saved
        // below.
        DynamicObject[] flowDatas = BusinessDataServiceHelper.load(flowIds.toArray(), MetadataServiceHelper.getDataEntityType("fcc_checkout_flow_detail"));
        //1.初始化流程检查任务
        for (DynamicObject flow : flowDatas) {
            // tasknum counts the flow's non-set rows, both those from the template and the copies
            // added by expansion; set rows are never counted.
            int tasknum = 0;
            DynamicObject org = flow.getDynamicObject("org");
            // Business system id to executor for this flow's org; null when the org has no
            // checkout user record, and then no executor is set.
            Map<Long, Long> app2Persion = orgPersionMap.get(org.getLong("id"));
            // Key: template task id of each set row; value: that set row followed by the rows that
            // joined its group, set row first.
            Map<Long, List<DynamicObject>> pTask2allTasks = new HashMap<>(16);
            // Book types found by the fallback lookups, keyed "orgId-typeName"; shared by every
            // set group of this flow, so expansion filters its entries by row type.
            Map<String, Set<Long>> bizOrg2BizbookType = new HashMap<>(1);
            DynamicObjectCollection taskEntry = flow.getDynamicObjectCollection("taskentry");
            // Clearing first makes a re-run replace the flow's previous task rows instead of
            // appending to them.
            taskEntry.clear();
            // seq keeps counting through the expansion step, so copies are numbered after the last
            // template row.
            int seq = 1;
            //边读模板边处理
            Map<String, Map<Long, Set<Long>>> configMap = new HashMap<>(16);
            // pType, pBizOrg and flowRows describe the group opened by the latest set row; non-set
            // rows read them, so each non-set row joins the group of the nearest set row above it
            // in the template.
            Long pType = null;
            Long pBizOrg = null;
            List<DynamicObject> flowRows = null;
            for (DynamicObject templateTaskRow : templateDyn.getDynamicObjectCollection("taskentry")) {
                //创建检查任务行
                DynamicObject flowTaskRow = taskEntry.addNew();
                DynamicObject templateTask = templateTaskRow.getDynamicObject("task");
                flowTaskRow.set("tasknumber", templateTask);
                flowTaskRow.set("eorg", org);
                // The business system's type string both fills the row's type and selects which
                // branch below assigns org and book type.
                String typeBiz = bizSystemMap.get(templateTask.getLong(FCCField.id_("bizsystem"))).getString("type");
                flowTaskRow.set("type", typeBiz);
                flowTaskRow.set("seq", seq++);
                //初始化业务时间,独立任务不初始化
                String taskType = templateTask.getString("tasktype");
                // Only non-set rows get times. Month-end plans turn the template's day offset and
                // its starttime/endtime ints into dates relative to the last day of the plan
                // month; day-end plans copy the starttime/endtime ints as they are.
                if (!TaskTypeEnum.TASK_SET.getType().equals(taskType)) {
                    if (CheckoutCycleEnum.MONTH_END.getValue().equals(plan.getString("method"))) {
                        Object startDate = templateTaskRow.get("startdate");
                        Object endDate = templateTaskRow.get("enddate");
                        Date date = plan.getDate("month");
                        // A missing start or end day leaves that time unset; startdate is held as
                        // a value whose text parses as an int, e.g. -2 for two days before month
                        // end.
                        if(startDate != null) {
                            int startDateInt = Integer.parseInt(startDate.toString());
                            int startTime = templateTaskRow.getInt("starttime");
                            flowTaskRow.set("starttime",getDate(date, startDateInt, startTime));
                        }
                        if(endDate != null) {
                            int endDateInt = Integer.parseInt(endDate.toString());
                            int endTime = templateTaskRow.getInt("endtime");
                            flowTaskRow.set("endtime",getDate(date, endDateInt, endTime));
                        }
                    } else if (CheckoutCycleEnum.DAY_END.getValue().equals(plan.getString("method"))) {
                        flowTaskRow.set("startdaytime", templateTaskRow.getInt("starttime"));
                        flowTaskRow.set("enddaytime", templateTaskRow.getInt("endtime"));
                    }
                }else{
                    // Set rows carry no times: both dates null and -1 in both day-time fields.
                    flowTaskRow.set("starttime",null);
                    flowTaskRow.set("endtime",null);
                    flowTaskRow.set("startdaytime",-1);
                    flowTaskRow.set("enddaytime",-1);
                }
                // Every new row starts as not started and not delayed.
                flowTaskRow.set("taskstatus", TaskStatusEnum.NOT_START.getType());
                flowTaskRow.set("isdelay", DelayStatusEnum.NORMAL.getType());
                //获取账簿类型
                String bizBookTypeStr = typeMap.get(typeBiz);
                //配置的核算组织+账簿类型（核算组织可能不是同一个）
                long srcSys = templateTask.getLong(FCCField.id_("group"));
                long bizApp = templateTask.getLong(FCCField.id_("bizsystem"));
                if (app2Persion != null) {
                    flowTaskRow.set("executor", app2Persion.get(bizApp));
                }
                // The four typed branches share one shape: a set row opens a group and resolves
                // the group's accounting org and book type, and a non-set row copies them. They
                // differ in the entity, fields and flag used for the book fallback.
                if ("bd_accountbookstype".equals(typeBiz)) {
                    if (TaskTypeEnum.TASK_SET.getType().equals(taskType)) {
                        flowRows = new ArrayList<>(16);
                        flowRows.add(flowTaskRow);
                        pTask2allTasks.put(templateTask.getLong("id"), flowRows);
                        // Reset so that the first config row, or the fallback, sets the new
                        // group's values instead of those left by the previous group.
                        pType = null;
                        pBizOrg = null;
                        //如果是独立的任务，则需要获取所有子任务配置的核算组织+账簿类型,遍历取得全部
                        DynamicObjectCollection configCollection = getAccountOrgConfig(org.getLong("id"), srcSys, bizApp);
                        // Same key format that the expansion step rebuilds from the set row's
                        // task.
                        String key = srcSys + "-" + bizApp;
                        Map<Long, Set<Long>> bizOrg2Types = configMap.get(key);
                        if (bizOrg2Types == null) {
                            bizOrg2Types = new HashMap<>(8);
                            configMap.put(key, bizOrg2Types);
                        }
                        // A null or empty result takes the book fallback in the else branch.
                        if (configCollection != null && configCollection.size() > 0) {
                            for (DynamicObject configRow : configCollection) {
                                long bizOrgId = configRow.getLong("entryentity.bizorg");
                                long typeId = configRow.getLong("entryentity.bizbooktype");
                                // Only the first config row sets the group's values; rows
                                // (A,t1),(B,t2) make the set row A/t1 and leave {A:{t1}, B:{t2}}
                                // for expansion.
                                if (pBizOrg == null) {
                                    pBizOrg = bizOrgId;
                                    pType = typeId;
                                }
                                // compute collects several book types per org into one set;
                                // duplicate types collapse.
                                bizOrg2Types.compute(bizOrgId, (k, v) -> {
                                    if (v == null) {
                                        v = new HashSet<>(2);
                                    }
                                    v.add(typeId);
                                    return v;
                                });
                            }
                            // Both the reference and its id field are written with the config org
                            // id and type id.
                            flowTaskRow.set("ebizorg", pBizOrg);
                            flowTaskRow.set(FCCField.id_("ebizorg"), pBizOrg);
                            flowTaskRow.set("bizbooktype", pType);
                            flowTaskRow.set(FCCField.id_("bizbooktype"), pType);
                        } else {
                            // Without configuration the group uses the flow's own org and that
                            // org's enabled books of the mapped entity.
                            Map<Object, DynamicObject> bizBookTypes = BusinessDataServiceHelper.loadFromCache(bizBookTypeStr,
                                "id,bookstype.accounttype",
                                new QFilter[]{new QFilter("org", "=", org.getLong("id")),new QFilter("enable","=",true)});
                            for (Entry<Object, DynamicObject> bizBookTypeEntry : bizBookTypes.entrySet()) {
                                DynamicObject book = bizBookTypeEntry.getValue();
                                // A book whose books type has accounttype "1" supplies pType; if
                                // several match, the last one read wins.
                                if ("1".equals(book.getDynamicObject("bookstype").getString("accounttype"))) {
                                    pType = book.getLong("bookstype_id");
                                }
                                // All book types of the org are gathered under
                                // "orgId-bd_accountbookstype" for expansion, including the one
                                // chosen here; the key uses the flow org id, which the filter
                                // makes equal to the books' org.
                                bizOrg2BizbookType.compute(org.getLong("id") + "-" + typeBiz, (k, v) -> {
                                    if (v == null) {
                                        v = new HashSet<>(1);
                                    }
                                    v.add(book.getLong("bookstype_id"));
                                    return v;
                                });
                            }
                            // When no book is flagged, any type from the gathered set is taken;
                            // with no books at all pType stays null.
                            if (pType == null) {
                                Set<Long> typeList = bizOrg2BizbookType.get(org.getLong("id") + "-" + typeBiz);
                                if (!CollectionUtils.isEmpty(typeList)) {
                                    pType = typeList.iterator().next();
                                }
                            }
                            // pBizOrg becomes the flow org id, so the group's non-set rows also
                            // get the flow org.
                            pBizOrg = org.getLong("id");
                            flowTaskRow.set("ebizorg", org);
                            flowTaskRow.set("bizbooktype", pType);
                            flowTaskRow.set(FCCField.id_("bizbooktype"), pType);
                        }
                    } else {
                        // A non-set row takes the group's org and book type and is added to the
                        // group opened by the latest set row above it.
                        flowTaskRow.set("ebizorg", pBizOrg);
                        flowTaskRow.set(FCCField.id_("ebizorg"), pBizOrg);
                        flowTaskRow.set("bizbooktype", pType);
                        flowTaskRow.set(FCCField.id_("bizbooktype"), pType);
                        flowRows.add(flowTaskRow);
                        tasknum++;
                    }
                } else if ("fa_depreuse".equals(typeBiz)) {
                    if (TaskTypeEnum.TASK_SET.getType().equals(taskType)) {
                        flowRows = new ArrayList<>(16);
                        flowRows.add(flowTaskRow);
                        pTask2allTasks.put(templateTask.getLong("id"), flowRows);
                        pType = null;
                        pBizOrg = null;
                        //如果是独立的任务，则需要获取所有子任务配置的核算组织+账簿类型,遍历取得全部
                        DynamicObjectCollection configCollection = getAccountOrgConfig(org.getLong("id"), srcSys, bizApp);
                        String key = srcSys + "-" + bizApp;
                        Map<Long, Set<Long>> bizOrg2Types = configMap.get(key);
                        if (bizOrg2Types == null) {
                            bizOrg2Types = new HashMap<>(8);
                            configMap.put(key, bizOrg2Types);
                        }
                        if (configCollection != null && configCollection.size() > 0) {
                            for (DynamicObject configRow : configCollection) {
                                long bizOrgId = configRow.getLong("entryentity.bizorg");
                                long typeId = configRow.getLong("entryentity.bizbooktype");
                                if (pBizOrg == null) {
                                    pBizOrg = bizOrgId;
                                    pType = typeId;
                                }
                                bizOrg2Types.compute(bizOrgId, (k, v) -> {
                                    if (v == null) {
                                        v = new HashSet<>(2);
                                    }
                                    v.add(typeId);
                                    return v;
                                });
                            }
                            flowTaskRow.set("ebizorg", pBizOrg);
                            flowTaskRow.set(FCCField.id_("ebizorg"), pBizOrg);
                            flowTaskRow.set("bizbooktype", pType);
                            flowTaskRow.set(FCCField.id_("bizbooktype"), pType);
                        } else {
                            Map<Object, DynamicObject> bizBookTypes = BusinessDataServiceHelper.loadFromCache(bizBookTypeStr,
                                "id,org,depreuse.default",
                                new QFilter[]{new QFilter("org", "in", org.getLong("id")),new QFilter("enable","=",true)});
                            for (Entry<Object, DynamicObject> bizBookTypeEntry : bizBookTypes.entrySet()) {
                                DynamicObject book = bizBookTypeEntry.getValue();
                                // The depreciation use whose default flag is set supplies pType;
                                // later matches overwrite earlier ones.
                                if (book.getDynamicObject("depreuse").getBoolean("default")) {
                                    pType = book.getLong("depreuse_id");
                                }
                                // Key built from each book's own org id; with the org filter it
                                // equals the flow org, so the lookup by flow org below finds it.
                                bizOrg2BizbookType.compute(book.getLong(FCCField.id_("org")) + "-" + typeBiz, (k, v) -> {
                                    if (v == null) {
                                        v = new HashSet<>(1);
                                    }
                                    v.add(book.getLong("depreuse_id"));
                                    return v;
                                });
                            }
                            if (pType == null) {
                                Set<Long> typeList = bizOrg2BizbookType.get(org.getLong("id") + "-" + typeBiz);
                                if (!CollectionUtils.isEmpty(typeList)) {
                                    pType = typeList.iterator().next();
                                }
                            }
                            pBizOrg = org.getLong("id");
                            flowTaskRow.set("ebizorg", org);
                            flowTaskRow.set("bizbooktype", pType);
                            flowTaskRow.set(FCCField.id_("bizbooktype"), pType);
                        }
                    } else {
                        flowTaskRow.set("ebizorg", pBizOrg);
                        flowTaskRow.set(FCCField.id_("ebizorg"), pBizOrg);
                        flowTaskRow.set("bizbooktype", pType);
                        flowTaskRow.set(FCCField.id_("bizbooktype"), pType);
                        flowRows.add(flowTaskRow);
                        tasknum++;
                    }
                } else if ("ar_policytype".equals(typeBiz)) {
                    if (TaskTypeEnum.TASK_SET.getType().equals(taskType)) {
                        flowRows = new ArrayList<>(16);
                        flowRows.add(flowTaskRow);
                        pTask2allTasks.put(templateTask.getLong("id"), flowRows);
                        pType = null;
                        pBizOrg = null;
                        //如果是独立的任务，则需要获取所有子任务配置的核算组织+账簿类型,遍历取得全部
                        DynamicObjectCollection configCollection = getAccountOrgConfig(org.getLong("id"), srcSys, bizApp);
                        String key = srcSys + "-" + bizApp;
                        Map<Long, Set<Long>> bizOrg2Types = configMap.get(key);
                        if (bizOrg2Types == null) {
                            bizOrg2Types = new HashMap<>(8);
                            configMap.put(key, bizOrg2Types);
                        }
                        if (configCollection != null && configCollection.size() > 0) {
                            for (DynamicObject configRow : configCollection) {
                                long bizOrgId = configRow.getLong("entryentity.bizorg");
                                long typeId = configRow.getLong("entryentity.bizbooktype");
                                if (pBizOrg == null) {
                                    pBizOrg = bizOrgId;
                                    pType = typeId;
                                }
                                bizOrg2Types.compute(bizOrgId, (k, v) -> {
                                    if (v == null) {
                                        v = new HashSet<>(2);
                                    }
                                    v.add(typeId);
                                    return v;
                                });
                            }
                            flowTaskRow.set("ebizorg", pBizOrg);
                            flowTaskRow.set(FCCField.id_("ebizorg"), pBizOrg);
                            flowTaskRow.set("bizbooktype", pType);
                            flowTaskRow.set(FCCField.id_("bizbooktype"), pType);
                        } else {
                            Map<Object, DynamicObject> bizBookTypes = BusinessDataServiceHelper.loadFromCache(bizBookTypeStr,
                                "id,useorg,policytype.type",
                                new QFilter[]{new QFilter("useorg", "in", org.getLong("id")),new QFilter("enable","=",true)});
                            for (Entry<Object, DynamicObject> bizBookTypeEntry : bizBookTypes.entrySet()) {
                                DynamicObject book = bizBookTypeEntry.getValue();
                                if ("master".equals(book.getDynamicObject("policytype").getString("type"))) {
                                    pType = book.getLong("policytype_id");
                                }
                                bizOrg2BizbookType.compute(book.getLong(FCCField.id_("useorg")) + "-" + typeBiz, (k, v) -> {
                                    if (v == null) {
                                        v = new HashSet<>(1);
                                    }
                                    v.add(book.getLong("policytype_id"));
                                    return v;
                                });
                            }
                            if (pType == null) {
                                Set<Long> typeList = bizOrg2BizbookType.get(org.getLong("id") + "-" + typeBiz);
                                if (!CollectionUtils.isEmpty(typeList)) {
                                    pType = typeList.iterator().next();
                                }
                            }
                            pBizOrg = org.getLong("id");
                            flowTaskRow.set("ebizorg", org);
                            flowTaskRow.set("bizbooktype", pType);
                            flowTaskRow.set(FCCField.id_("bizbooktype"), pType);
                        }
                    } else {
                        flowTaskRow.set("ebizorg", pBizOrg);
                        flowTaskRow.set(FCCField.id_("ebizorg"), pBizOrg);
                        flowTaskRow.set("bizbooktype", pType);
                        flowTaskRow.set(FCCField.id_("bizbooktype"), pType);
                        flowRows.add(flowTaskRow);
                        tasknum++;
                    }
                }else if("cal_bd_costaccounttype".equals(typeBiz)) {
                    if(TaskTypeEnum.TASK_SET.getType().equals(taskType)) {
                        flowRows = new ArrayList<>(16);
                        flowRows.add(flowTaskRow);
                        pTask2allTasks.put(templateTask.getLong("id"), flowRows);
                        pType = null;
                        pBizOrg = null;
                        //如果是独立的任务，则需要获取所有子任务配置的核算组织+账簿类型,遍历取得全部
                        DynamicObjectCollection configCollection = getAccountOrgConfig(org.getLong("id"), srcSys, bizApp);
                        String key = srcSys + "-" + bizApp;
                        Map<Long, Set<Long>> bizOrg2Types = configMap.get(key);
                        if (bizOrg2Types == null) {
                            bizOrg2Types = new HashMap<>(8);
                            configMap.put(key, bizOrg2Types);
                        }
                        if (configCollection != null && configCollection.size() > 0) {
                            for (DynamicObject configRow : configCollection) {
                                long bizOrgId = configRow.getLong("entryentity.bizorg");
                                long typeId = configRow.getLong("entryentity.bizbooktype");
                                if (pBizOrg == null) {
                                    pBizOrg = bizOrgId;
                                    pType = typeId;
                                }
                                bizOrg2Types.compute(bizOrgId, (k, v) -> {
                                    if (v == null) {
                                        v = new HashSet<>(2);
                                    }
                                    v.add(typeId);
                                    return v;
                                });
                            }
                            flowTaskRow.set("ebizorg", pBizOrg);
                            flowTaskRow.set(FCCField.id_("ebizorg"), pBizOrg);
                            flowTaskRow.set("bizbooktype", pType);
                            flowTaskRow.set(FCCField.id_("bizbooktype"), pType);
                        } else {
                            Map<Object, DynamicObject> bizBookTypes = BusinessDataServiceHelper.loadFromCache(bizBookTypeStr,
                                "id,calorg,booktype,ismainaccount",
                                new QFilter[]{new QFilter("calorg", "in", org.getLong("id")),new QFilter("enable","=",true)});
                            for (Entry<Object, DynamicObject> bizBookTypeEntry : bizBookTypes.entrySet()) {
                                DynamicObject book = bizBookTypeEntry.getValue();
                                if (book.getBoolean("ismainaccount")) {
                                    pType = book.getLong("booktype_id");
                                }
                                bizOrg2BizbookType.compute(book.getLong(FCCField.id_("calorg")) + "-" + typeBiz, (k, v) -> {
                                    if (v == null) {
                                        v = new HashSet<>(1);
                                    }
                                    v.add(book.getLong("booktype_id"));
                                    return v;
                                });
                            }
                            if (pType == null) {
                                Set<Long> typeList = bizOrg2BizbookType.get(org.getLong("id") + "-" + typeBiz);
                                if (!CollectionUtils.isEmpty(typeList)) {
                                    pType = typeList.iterator().next();
                                }
                            }
                            pBizOrg = org.getLong("id");
                            flowTaskRow.set("ebizorg", org);
                            flowTaskRow.set("bizbooktype", pType);
                            flowTaskRow.set(FCCField.id_("bizbooktype"), pType);
                        }
                    }else {
                        flowTaskRow.set("ebizorg", pBizOrg);
                        flowTaskRow.set(FCCField.id_("ebizorg"), pBizOrg);
                        flowTaskRow.set("bizbooktype", pType);
                        flowTaskRow.set(FCCField.id_("bizbooktype"), pType);
                        flowRows.add(flowTaskRow);
                        tasknum++;
                    }
                }else {
                    //处理独立任务
                    if (TaskTypeEnum.TASK_SET.getType().equals(taskType)) {
                        flowRows = new ArrayList<>(16);
                        flowRows.add(flowTaskRow);
                        pTask2allTasks.put(templateTask.getLong("id"), flowRows);
                        pType = null;
                        pBizOrg = null;
                        //如果是独立的任务，则需要获取所有子任务配置的核算组织+账簿类型,遍历取得全部
                        DynamicObjectCollection configCollection = getAccountOrgConfig(org.getLong("id"), srcSys, bizApp);
                        String key = srcSys + "-" + bizApp;
                        Map<Long, Set<Long>> bizOrg2Types = configMap.get(key);
                        if (bizOrg2Types == null) {
                            bizOrg2Types = new HashMap<>(8);
                            configMap.put(key, bizOrg2Types);
                        }
                        if (configCollection != null && configCollection.size() > 0) {
                            for (DynamicObject configRow : configCollection) {
                                long bizOrgId = configRow.getLong("entryentity.bizorg");
                                long typeId = configRow.getLong("entryentity.bizbooktype");
                                if (pBizOrg == null) {
                                    pBizOrg = bizOrgId;
                                    pType = typeId;
                                }
                                bizOrg2Types.compute(bizOrgId, (k, v) -> {
                                    if (v == null) {
                                        v = new HashSet<>(2);
                                    }
                                    v.add(typeId);
                                    return v;
                                });
                            }
                            flowTaskRow.set("ebizorg", pBizOrg);
                            flowTaskRow.set(FCCField.id_("ebizorg"), pBizOrg);
                            flowTaskRow.set("bizbooktype", pType);
                            flowTaskRow.set(FCCField.id_("bizbooktype"), pType);
                        } else {
                            pBizOrg = org.getLong("id");
                            flowTaskRow.set("ebizorg", org);
                        }
                    } else {
                        // Unlike the typed branches, only the org is copied to non-set rows here,
                        // so they never get a book type.
                        flowTaskRow.set("ebizorg", pBizOrg);
                        flowTaskRow.set(FCCField.id_("ebizorg"), pBizOrg);
                        flowRows.add(flowTaskRow);
                        tasknum++;
                    }
                }
            }
            // Expansion: each group's rows are copied for further org and book-type pairs. Copies
            // are appended after all template rows, pair by pair, in the order of the group list,
            // whose first row is the set row.
            for (Entry<Long, List<DynamicObject>> pTask2AllTaskEntry : pTask2allTasks.entrySet()) {
                List<DynamicObject> rows = pTask2AllTaskEntry.getValue();
                DynamicObject pRow = rows.get(0);
                DynamicObject task = pRow.getDynamicObject("tasknumber");
                long srcSys = task.getLong(FCCField.id_("group"));
                long bizApp = task.getLong(FCCField.id_("bizsystem"));
                // An empty or missing configuration falls through to the book types gathered by
                // the fallback lookups.
                Map<Long, Set<Long>> bizOrg2Types = configMap.get(srcSys + "-" + bizApp);
                if (!CollectionUtils.isEmpty(bizOrg2Types)) {
                    // Example: group rows S, c1, c2 at A/t1 with config {A:{t1,t2}, B:{t1}}. A/t1
                    // matches every row and is skipped, while A/t2 and B/t1 each add copies of S,
                    // c1 and c2, so six rows are appended and tasknum rises by four.
                    for (Entry<Long, Set<Long>> entry : bizOrg2Types.entrySet()) {
                        Long bizOrgId = entry.getKey();
                        for (Long typeId : entry.getValue()) {
                            for (DynamicObject row : rows) {
                                Long rowBizOrgId = row.getLong(FCCField.id_("ebizorg"));
                                Long rowBizBookTypeId = row.getLong(FCCField.id_("bizbooktype"));
                                // A row already holding this org and book type is not copied;
                                // every other row gets a copy with this pair.
                                if (bizOrgId.equals(rowBizOrgId) && typeId.equals(rowBizBookTypeId)) {
                                    continue;
                                }
                                // Copies take task, type, executor and times from the source row,
                                // start with fresh status, and take the pair's org and book type.
                                DynamicObject flowTaskRow = taskEntry.addNew();
                                DynamicObject templateTask = row.getDynamicObject("tasknumber");
                                flowTaskRow.set("tasknumber", templateTask);
                                flowTaskRow.set("eorg", org);
                                flowTaskRow.set("ebizorg", bizOrgId);
                                flowTaskRow.set(FCCField.id_("ebizorg"), bizOrgId);
                                flowTaskRow.set("type", row.getString("type"));
                                flowTaskRow.set("seq", seq++);
                                flowTaskRow.set("executor", row.get("executor"));
                                flowTaskRow.set("starttime", row.getDate("starttime"));
                                flowTaskRow.set("endtime", row.getDate("endtime"));
                                flowTaskRow.set("startdaytime", row.get("startdaytime"));
                                flowTaskRow.set("enddaytime", row.get("enddaytime"));
                                flowTaskRow.set("taskstatus", TaskStatusEnum.NOT_START.getType());
                                flowTaskRow.set("isdelay", DelayStatusEnum.NORMAL.getType());
                                flowTaskRow.set("bizbooktype", typeId);
                                flowTaskRow.set(FCCField.id_("bizbooktype"), typeId);
                                // Copies of set rows are not counted in tasknum.
                                if (!templateTask.getString("tasktype").equals(TaskTypeEnum.TASK_SET.getType())) {
                                    tasknum++;
                                }
                            }
                        }
                    }
                } else {
                    // Fallback pairs come from each "orgId-type" key of the flow's book lookups,
                    // applied only to group rows of that type.
                    for (Entry<String, Set<Long>> bizOrg2BizbookTypeEntry : bizOrg2BizbookType.entrySet()) {
                        String key = bizOrg2BizbookTypeEntry.getKey();
                        // keys[1] is the type name; the names stored here hold no hyphen, so the
                        // split yields exactly the org id and the type.
                        String[] keys = key.split("-");
                        long bizOrgId = Long.parseLong(keys[0]);
                        String bizType = keys[1];
                        Set<Long> bizBookTypes = bizOrg2BizbookTypeEntry.getValue();
                        for (Long bizBookType : bizBookTypes) {
                            for (DynamicObject row : rows) {
                                if (!row.getString("type").equals(bizType)) {
                                    continue;
                                }
                                // The row is compared by its flow org, eorg, not by ebizorg. Books
                                // t1 (flagged) and t2 for org O make the group O/t1, so t1 adds
                                // nothing and t2 copies every row of that type in the group.
                                if (bizOrgId != row.getLong(FCCField.id_("eorg"))
                                    || !bizBookType.equals(row.getLong(FCCField.id_("bizbooktype")))) {
                                    DynamicObject flowTaskRow = taskEntry.addNew();
                                    DynamicObject templateTask = row.getDynamicObject("tasknumber");
                                    flowTaskRow.set("tasknumber", templateTask);
                                    flowTaskRow.set("eorg", org);
                                    flowTaskRow.set("ebizorg", bizOrgId);
                                    flowTaskRow.set("type", row.getString("type"));
                                    flowTaskRow.set("seq", seq++);
                                    flowTaskRow.set("executor", row.get("executor"));
                                    flowTaskRow.set("starttime", row.getDate("starttime"));
                                    flowTaskRow.set("endtime", row.getDate("endtime"));
                                    flowTaskRow.set("startdaytime", row.get("startdaytime"));
                                    flowTaskRow.set("enddaytime", row.get("enddaytime"));
                                    flowTaskRow.set("taskstatus", TaskStatusEnum.NOT_START.getType());
                                    flowTaskRow.set("isdelay", DelayStatusEnum.NORMAL.getType());
                                    flowTaskRow.set("bizbooktype", bizBookType);
                                    flowTaskRow.set(FCCField.id_("bizbooktype"), bizBookType);
                                    if (!templateTask.getString("tasktype").equals(TaskTypeEnum.TASK_SET.getType())) {
                                        tasknum++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Set before saving so the stored count matches the rebuilt entry.
            flow.set("tasknum", tasknum);
        }
        // Saved and then reloaded, so the pid pass and the pretask records below work on the
        // stored rows and their entry ids.
        SaveServiceHelper.save(flowDatas);
        //2.初始化前置任务
        DynamicObject[] flowDatas2 = BusinessDataServiceHelper.load(flowIds.toArray(), MetadataServiceHelper.getDataEntityType("fcc_checkout_flow_detail"));
        for (DynamicObject flow : flowDatas2) {
            DynamicObjectCollection taskEntry = flow.getDynamicObjectCollection("taskentry");
            // Rows before any set row get pid 0.
            long pid = 0;
            for (DynamicObject dyn : taskEntry) {
                // A set row becomes the parent of each non-set row after it until the next set
                // row. This relies on the entry order built above: template rows in template
                // order, and copies added in the order of each group list.
                if (TaskTypeEnum.TASK_SET.getType().equals(dyn.getDynamicObject("tasknumber").getString("tasktype"))) {
                    pid = dyn.getLong("id");
                } else {
                    dyn.set("pid", pid);
                }
            }
        }
        // Persists the pid links before the pretask records are built.
        SaveServiceHelper.save(flowDatas2);
        //前置任务单独表单
        //flow-taskId-rows
        Map<Long, Map<Long, List<DynamicObject>>> flow2taskIds2row = new HashMap<>(16);
        // Template task id to the ids of its predecessor tasks; if a task appears in several
        // template rows, their predecessor lists are merged into one.
        Map<Long, List<Long>> taskId2PreTaskIds = new HashMap<>(16);
        //模板任务-前置多个group-task
        for (DynamicObject taskRow : templateDyn.getDynamicObjectCollection("taskentry")) {
            // The keys match the flow rows' tasknumber ids, because flow rows were given the
            // template's task objects.
            long taskId = taskRow.getLong(FCCField.id_("task"));
            for (DynamicObject preTask : taskRow.getDynamicObjectCollection("pretasks")) {
                taskId2PreTaskIds.compute(taskId, (k, v) -> {
                    if (v == null) {
                        v = new ArrayList<>(8);
                    }
                    // Each pretasks entry holds the predecessor task id in fbasedataid_id.
                    v.add(preTask.getLong("fbasedataid_id"));
                    return v;
                });
            }
        }
        // Every loaded flow's id is listed, so old pretask records are removed even for flows that
        // get no new ones.
        List<Long> deletePretaskFlowIds = new ArrayList<>(16);
        //流程-任务-行
        for (DynamicObject flowData : flowDatas2) {
            deletePretaskFlowIds.add(flowData.getLong("id"));
            Map<Long, List<DynamicObject>> taskId2Rows = new HashMap<>(8);
            flow2taskIds2row.put(flowData.getLong("id"), taskId2Rows);
            for (DynamicObject taskRow : flowData.getDynamicObjectCollection("taskentry")) {
                // Rows are grouped by task id, so one task maps to its template row and all of its
                // copies.
                taskId2Rows.compute(taskRow.getLong(FCCField.id_("tasknumber")), (k, v) -> {
                    if (v == null) {
                        v = new ArrayList<>(8);
                    }
                    v.add(taskRow);
                    return v;
                });
            }
        }
        List<DynamicObject> savePreTasks = new ArrayList<>(16);
        for (DynamicObject flowData : flowDatas2) {
            Map<Long, List<DynamicObject>> task2Rows = flow2taskIds2row.get(flowData.getLong("id"));
            for (DynamicObject flowTaskRow : flowData.getDynamicObjectCollection("taskentry")) {
                long taskId = flowTaskRow.getLong(FCCField.id_("tasknumber"));
                List<Long> preTaskIds = taskId2PreTaskIds.get(taskId);
                // Tasks without predecessors get no pretask record.
                if (CollectionUtils.isEmpty(preTaskIds)) {
                    continue;
                }
                // One record per flow task row that has predecessors, copies included, tied to the
                // flow and to that row's entry id.
                DynamicObject preTask = new DynamicObject(MetadataServiceHelper.getDataEntityType("fcc_checkout_pretasks"));
                preTask.set("flowid", flowData.getLong("id"));
                preTask.set("taskrowid", flowTaskRow.getLong("id"));
                DynamicObjectCollection entryentity = preTask.getDynamicObjectCollection("entryentity");
                for (Long preTaskId : preTaskIds) {
                    // Every row of the predecessor task in this flow is listed, across all its
                    // orgs and book types, with that row's entry id stored as othertaskid.
                    List<DynamicObject> rows = task2Rows.get(preTaskId);
                    // Numbering restarts at 1 for each predecessor task within the record.
                    int seq = 1;
                    for (DynamicObject row : rows) {
                        DynamicObject entryRow = entryentity.addNew();
                        entryRow.set("seq", seq++);
                        entryRow.set("tasknumber", preTaskId);
                        entryRow.set("ebizorg", row.getLong(FCCField.id_("ebizorg")));
                        entryRow.set("type", row.getString("type"));
                        entryRow.set("bizbooktype", row.getLong(FCCField.id_("bizbooktype")));
                        entryRow.set("starttime", row.getDate("starttime"));
                        entryRow.set("endtime", row.getDate("endtime"));
                        entryRow.set("startdaytime", row.get("startdaytime"));
                        entryRow.set("enddaytime", row.get("enddaytime"));
                        entryRow.set("othertaskid", row.getLong("id"));
                    }
                }
                savePreTasks.add(preTask);
            }
        }
        //先删除后新增
        DeleteServiceHelper.delete("fcc_checkout_pretasks", new QFilter[]{new QFilter("flowid", "in", deletePretaskFlowIds)});
        SaveServiceHelper.save(savePreTasks.toArray(new DynamicObject[]{}));
    }

    /**
     * Reads the account-org configuration for one accounting org, source system and business app.
     * The caller reads entryentity.bizorg and entryentity.bizbooktype from each result row and
     * treats an empty result as no configuration.
     */
    private DynamicObjectCollection getAccountOrgConfig(long accountOrgId, Long sourceSys, Long bizApp) {
        QFilter accountOrgFilter = new QFilter("org", "=", accountOrgId);
        QFilter sourceSysFilter = new QFilter("sourcesys", "=", sourceSys);
        QFilter bizAppFilter = new QFilter("bizapp", "=", bizApp);
        return QueryServiceHelper.query("fcc_accountorg_config",
            "sourcesys,bizapp,org,entryentity,entryentity.bizorg,entryentity.type,entryentity.bizbooktype,entryentity.typeother",
            new QFilter[]{accountOrgFilter, sourceSysFilter, bizAppFilter});
    }

    /**
     * Called from the field initializer, once per plugin instance; returns business systems with
     * status "C", keyed by id.
     */
    private Map<Object, DynamicObject> getBizSystem() {
        return BusinessDataServiceHelper.loadFromCache("fcc_bizsystem", new QFilter[]{new QFilter("status", "=", "C")});
    }

    private String getKey(DynamicObject taskRw) {
        return taskRw.getLong(FCCField.id_("tasknumber")) + "-" + taskRw.getLong(FCCField.id_("eorg")) + taskRw.getLong(FCCField.id_("bizbooktype"));
    }

    /**
     * 取所在月份的最后一天，再偏移指定天数和秒数
     */
    private Date getDate(Date date, int day, int time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Moves to the last day of the date's month while keeping its time of day; any day of a
        // 30-day month becomes the 30th.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        // A negative day counts back from month end, and a positive one rolls into the next month:
        // -2 gives the 28th, 3 gives the 3rd of the following month.
        calendar.add(Calendar.DAY_OF_MONTH, day);
        // time is seconds added after the day shift; 3600 on a date at midnight gives 01:00 on the
        // shifted day.
        calendar.add(Calendar.SECOND, time);
        return calendar.getTime();
    }

    /**
     * Fills orgPersionMap from the checkout user records of the given orgs, mapping each record's
     * org to business system id and then member id.
     */
    private void initPersionMap(List<Long> orgIds) {
        Map<Object, DynamicObject> orgPersions = BusinessDataServiceHelper.loadFromCache("fcc_checkout_user",
            "org,fcc_checkout_members,fcc_checkout_members.businesssystem,fcc_checkout_members.member",
            new QFilter[]{new QFilter("org", "in", orgIds)});
        for (Entry<Object, DynamicObject> orgPersion : orgPersions.entrySet()) {
            DynamicObject orgPersionDyn = orgPersion.getValue();
            Map<Long, Long> app2Persion = new HashMap<>(16);
            // A later record for the same org replaces the earlier record's map.
            orgPersionMap.put(orgPersionDyn.getLong(FCCField.id_("org")), app2Persion);
            for (DynamicObject row : orgPersionDyn.getDynamicObjectCollection("fcc_checkout_members")) {
                // A later member row for the same business system replaces the earlier executor.
                app2Persion.put(row.getLong("businesssystem_id"), row.getLong("member_id"));
            }
        }
    }
}
