/*
 * Drives checkout plan operations from start to finish against the stub data store from
 * OperationTestBase. Each test seeds plans, flows and related records as JSON, runs an operation
 * through run or save, then reads back records, sent messages and result text. The static builders
 * produce flows of one fixed shape, a task set 600 with tasks 601 and 602, whose row ids come from
 * the flow id, so assertions find rows by task number. Any record a test reads without putting,
 * such as template 700 or orgs 100 to 102 of the enabled view, must already exist when the test
 * starts.
 */
package kd.fi.fcc.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.fi.util.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.stub.Store;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/** Plan jobs: save, copy, delete, release, unrelease, close, template assign. */
class CheckoutPlanOperationsTest extends OperationTestBase {

    private static final String PLAN = "fcc_checkout_plan";
    private static final String FLOW = "fcc_checkout_flow_detail";
    private static final String PRE = "fcc_checkout_pretasks";
    private static final String SCHEMA = "bos_org_viewschema";
    /**
     * An enabled org 103 that tests put when they need an org that the starting view does not
     * hold.
     */
    private static final String ORG103 = "{'id':103,'number':'G0103','name':'广州公司','enable':'1','masterid':103}";

    /**
     * Builds a plan as single-quoted JSON. month is written only when given, and startdate with
     * enddate only when start is given, so month-end plans pass nulls for the range and day-end
     * plans pass null for month; for example, plan(960, "D1", "2", null, "2026-12-01",
     * "2026-12-31", "A").
     */
    static String plan(long id, String number, String method, String month, String start, String end, String status) {
        return "{'id':" + id + ",'number':'" + number + "','name':'" + number + "','method':'" + method + "'"
                + (month == null ? "" : ",'month':'" + month + "'")
                + (start == null ? "" : ",'startdate':'" + start + "','enddate':'" + end + "'")
                + ",'planstatus':'" + status + "'}";
    }

    /**
     * For example, monthPlan(900, "2026-11", "A") gives number and name P2026-11, method 1 and
     * month 2026-11-01.
     */
    static String monthPlan(long id, String month, String status) {
        return plan(id, "P" + month, "1", month + "-01", null, null, status);
    }

    /**
     * One task entry row. seq is the id's last digit, the business org equals the org, and the
     * book type is 400. more is spliced in raw, so it must begin with a comma. For example,
     * row(9101, 600, 0, 101, 2, s) has seq 1 and pid 0, making it a root set row.
     */
    static String row(long id, long task, long pid, long org, long executor, String more) {
        return "{'id':" + id + ",'seq':" + id % 10 + ",'tasknumber':" + task + ",'pid':" + pid + ",'eorg':" + org
                + ",'ebizorg':" + org + ",'type':'bd_accountbookstype','bizbooktype':400,'executor':" + executor + more + "}";
    }

    /**
     * A month-end flow: task set 600 (row id*10+1), then 602 (row +3) and 601 (row +2) under it;
     * 601 runs d1 09:00 to d2 18:00, 602 runs d3 09:00 to 18:00.
     */
    static String monthFlow(long id, long plan, long org, String date, String st, String ts, long executor,
                            String d1, String d2, String d3) {
        // For flow 910 the rows are 9101 (the set, pid 0), 9103 (602) and 9102 (601), both
        // children with pid 9101, and 602 comes before 601 in the entry. Every row shares task
        // status ts, and tasknum is 2 because only the two tasks count.
        String s = ",'taskstatus':'" + ts + "'";
        return "{'id':" + id + ",'plan':" + plan + ",'org':" + org + ",'flowdate':'" + date + "','flowstatus':'" + st
                + "','billstatus':'A','tasknum':2,'taskentry':[" + row(id * 10 + 1, 600, 0, org, executor, s) + ","
                + row(id * 10 + 3, 602, id * 10 + 1, org, executor, s + ",'starttime':'" + d3 + " 09:00:00','endtime':'" + d3 + " 18:00:00'") + ","
                + row(id * 10 + 2, 601, id * 10 + 1, org, executor, s + ",'starttime':'" + d1 + " 09:00:00','endtime':'" + d2 + " 18:00:00'") + "]}";
    }

    static String octFlow(long id, long org) {
        // October flow of plan 800, confirmed, with every task at status c and executor 3; the
        // copy tests use it as their source.
        return monthFlow(id, 800, org, "2026-10-01", "2", "c", 3, "2026-10-29", "2026-10-30", "2026-10-31");
    }

    static String novFlow(long id, long plan, long org, String st, String ts, long executor) {
        // November form of monthFlow for any plan; tests vary the flow status st, the task status
        // ts and the executor.
        return monthFlow(id, plan, org, "2026-11-01", st, ts, executor, "2026-11-28", "2026-11-29", "2026-11-30");
    }

    /**
     * A day-end flow: per business org (the org itself when none is given), task set 600 (-1/-1),
     * 602 at 36000-64800 and 601 at 32400-50400 under it.
     */
    static String dayFlow(long id, long plan, long org, String date, String ts, long... bizOrgs) {
        String s = ",'taskstatus':'" + ts + "'";
        List<String> rows = new ArrayList<>();
        // With no bizOrgs the loop runs once, for the org itself.
        for (long bizOrg : bizOrgs.length == 0 ? new long[]{org} : bizOrgs) {
            // rows holds one string per group, so set ids step by three. For flow 961 with
            // business orgs 101 and 102, the sets are 9611 and 9614, with children 9612/9613 and
            // 9615/9616.
            long set = id * 10 + 3 * rows.size() + 1;
            // row writes ebizorg equal to the org, so the replace swaps the business org into all
            // three rows while eorg stays the flow's org.
            rows.add((row(set, 600, 0, org, 2, s + ",'startdaytime':-1,'enddaytime':-1") + ","
                    + row(set + 2, 602, set, org, 2, s + ",'startdaytime':36000,'enddaytime':64800") + ","
                    + row(set + 1, 601, set, org, 2, s + ",'startdaytime':32400,'enddaytime':50400"))
                    .replace("'ebizorg':" + org + ",", "'ebizorg':" + bizOrg + ","));
        }
        // tasknum counts two tasks per group, so two business orgs give 4. flowstatus is always
        // written as 2.
        return "{'id':" + id + ",'plan':" + plan + ",'org':" + org + ",'flowdate':'" + date
                + "','flowstatus':'2','billstatus':'A','tasknum':" + 2 * rows.size() + ",'taskentry':[" + String.join(",", rows) + "]}";
    }

    static void put(String entity, String... rows) {
        // Wraps the rows as {'entity':[...]} and hands them to data. Putting an id again replaces
        // the stored record, which the tests use to change a task's status between runs.
        data("{'" + entity + "':[" + String.join(",", rows) + "]}");
    }

    /** Today plus days, as yyyy-MM-dd. */
    static String day(int days) {
        // Built from DateUtils.getCurrentDate, so the day-end ranges made with it hold for
        // whatever date the test runs on; for example, day(-2) is two days before the current
        // date.
        Calendar c = Calendar.getInstance();
        c.setTime(DateUtils.getCurrentDate());
        c.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    static Date date(String s) {
        // Parses both plain dates and the yyyy-MM-dd HH:mm:ss strings these tests compare with
        // stored dates and times.
        return Store.parseDate(s);
    }

    static DynamicObject[] flows(long plan) {
        return load(FLOW, new QFilter("plan", "=", plan));
    }

    static DynamicObject flow(long plan, long org) {
        // Fails the test here when the plan has no flow or several flows for the org, before
        // anything else is checked.
        DynamicObject[] f = load(FLOW, new QFilter("plan", "=", plan).and("org", "=", org));
        assertEquals(1, f.length, "flows of org " + org);
        return f[0];
    }

    static List<DynamicObject> rows(DynamicObject flow) {
        return rows(flow, "taskentry");
    }

    static List<DynamicObject> rows(DynamicObject o, String entry) {
        return o.getDynamicObjectCollection(entry);
    }

    static DynamicObject row(DynamicObject flow, long task) {
        // Matches on tasknumber_id and returns the first match, so in a flow with several business
        // orgs it gives the first group's row, and null when the task is absent.
        return rows(flow).stream().filter(r -> r.getLong("tasknumber_id") == task).findFirst().orElse(null);
    }

    static Set<Long> orgs(DynamicObject[] flows) {
        // Reads org_id, the id property of the org field, into a set so that order and duplicates
        // do not matter.
        return Arrays.stream(flows).map(f -> f.getLong("org_id")).collect(Collectors.toSet());
    }

    static Set<Long> ids(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    static DynamicObject planByNumber(String number) {
        // Returns null both when no plan matches and when more than one does, so assertNull also
        // catches duplicates.
        DynamicObject[] p = load(PLAN, new QFilter("number", "=", number));
        return p.length == 1 ? p[0] : null;
    }

    static DynamicObject schemaOf(long plan) {
        // null means the plan has no structure copy: release has not made one, or unrelease has
        // removed it.
        DynamicObject[] s = load(SCHEMA, new QFilter("number", "=", "fcc_plan_" + plan));
        return s.length == 1 ? s[0] : null;
    }

    /** 602 and 601 under the flow's own task set row; 601 at 11-28 09:00 to 11-29 18:00, 602 from 11-30 09:00. */
    static void assertNovRows(DynamicObject f) {
        // The set is found first so its id can be compared with both children's pid, which shows
        // the children point at this flow's own set row rather than at an id taken from elsewhere.
        long set = row(f, 600).getLong("id");
        assertEquals(0L, row(f, 600).getLong("pid"));
        assertEquals(set, row(f, 601).getLong("pid"));
        assertEquals(set, row(f, 602).getLong("pid"));
        assertEquals(date("2026-11-28 09:00:00"), row(f, 601).getDate("starttime"));
        assertEquals(date("2026-11-29 18:00:00"), row(f, 601).getDate("endtime"));
        assertEquals(date("2026-11-30 09:00:00"), row(f, 602).getDate("starttime"));
    }

    static OperationResult save(String planJson, String... variables) {
        // Runs save on one new plan row; the variables are option strings such as
        // OperationStatus=ADDNEW or sourcePk=800.
        return run(PLAN, "save", new DynamicObject[]{newRow(PLAN, planJson)}, variables);
    }

    @Test
    void saveNewPlanGivesAnEmptyFlowPerLeafOrgAndRefusesAMonthAlreadyPlanned() {
        // Adding P2026-11 should give one empty flow for each leaf org of the enabled view, 101
        // and 102.
        OperationResult r = save(monthPlan(0, "2026-11", "A"), "OperationStatus=ADDNEW");
        assertTrue(r.isSuccess(), messages(r));
        DynamicObject plan = planByNumber("P2026-11");
        assertEquals("C", plan.getString("status"));
        DynamicObject[] flows = flows(plan.getLong("id"));
        assertEquals(ids(101L, 102L), orgs(flows));
        for (DynamicObject f : flows) {
            assertEquals("1", f.getString("flowstatus"));
            assertEquals("A", f.getString("billstatus"));
            assertEquals(0, f.getInt("tasknum"));
            assertEquals(date("2026-11-01"), f.getDate("flowdate"));
        }

        // A second plan for the same month is refused with the month's message, and the flow count
        // stays at the two made above.
        r = save(plan(0, "P2026-11B", "1", "2026-11-01", null, null, "A"), "OperationStatus=ADDNEW");
        assertFalse(r.isSuccess());
        assertEquals("2026年11月已存在结账计划。", messages(r));
        assertNull(planByNumber("P2026-11B"));
        assertEquals(2, load(FLOW, (QFilter) null).length);
    }

    @Test
    void deleteIsRefusedWhileATaskStartedElseDeletesThePlanAndItsFlows() {
        put(PLAN, monthPlan(900, "2026-11", "A"), monthPlan(800, "2026-10", "C"));
        // Flow 920 has a started task (b), which blocks deleting plan 900; flow 810 belongs to
        // plan 800 and must survive the later delete.
        put(FLOW, novFlow(910, 900, 101, "1", "a", 2), novFlow(920, 900, 102, "1", "b", 3), octFlow(810, 101));
        OperationResult r = run(PLAN, "delete", 900);
        assertFalse(r.isSuccess());
        assertEquals("结账计划已有组织任务执行，不允许删除。", messages(r));
        assertNotNull(load(PLAN, 900));
        assertEquals(2, flows(900).length);

        // Putting 920 again with status a replaces it, so no task of plan 900 has started and the
        // delete goes through.
        put(FLOW, novFlow(920, 900, 102, "1", "a", 3));
        r = run(PLAN, "delete", 900);
        assertTrue(r.isSuccess(), messages(r));
        assertNull(load(PLAN, 900));
        assertEquals(0, flows(900).length);
        assertNotNull(load(FLOW, 810));
    }

    @Test
    void releaseIsRefusedWhileAFlowIsUnconfirmedElseCopiesTheViewAndPublishes() {
        put(PLAN, monthPlan(900, "2026-11", "A"));
        // Org 102's flow is unconfirmed, so release must fail without copying the view or sending
        // any message.
        put(FLOW, novFlow(910, 900, 101, "2", "a", 2), novFlow(920, 900, 102, "1", "a", 3));
        OperationResult r = run(PLAN, "release", 900);
        assertFalse(r.isSuccess());
        assertEquals("所有核算组织是“已确认”状态，才可以发布结账计划。", messages(r));
        assertEquals("A", load(PLAN, 900).getString("planstatus"));
        assertNull(schemaOf(900));
        assertTrue(MessageCenterServiceHelper.getSentMessages().isEmpty());

        // The flow is confirmed through its own confirm operation. The release that follows gives
        // planstatus B, publisher id 1 and a copy holding the whole view tree, root 100 included.
        r = run(FLOW, "confirm", 920);
        assertTrue(r.isSuccess(), messages(r));
        r = run(PLAN, "release", 900);
        assertTrue(r.isSuccess(), messages(r));
        DynamicObject plan = load(PLAN, 900);
        assertEquals("B", plan.getString("planstatus"));
        assertEquals(1L, plan.getLong("publisher_id"));
        assertNotNull(plan.getDate("releasetime"));
        long schema = schemaOf(900).getLong("id");
        assertEquals(ids(100L, 101L, 102L), Arrays.stream(load("bos_org_structure", new QFilter("view", "=", schema)))
                .map(n -> n.getLong("org_id")).collect(Collectors.toSet()));
        assertEquals(1, MessageCenterServiceHelper.getSentMessages().size());
    }

    @Test
    void unreleaseIsRefusedForAStartedMonthEndTaskElseReturnsThePlanToDraft() {
        put(PLAN, monthPlan(900, "2026-11", "A"));
        put(FLOW, novFlow(910, 900, 101, "2", "a", 2), novFlow(920, 900, 102, "2", "a", 3));
        assertTrue(run(PLAN, "release", 900).isSuccess());
        // Flow 920 now has a started month-end task, which blocks unrelease and keeps the plan's
        // copy.
        put(FLOW, novFlow(920, 900, 102, "2", "b", 3));
        OperationResult r = run(PLAN, "unrelease", 900);
        assertFalse(r.isSuccess());
        assertEquals("结账计划已有组织任务执行，不允许取消发布。", messages(r));
        assertEquals("B", load(PLAN, 900).getString("planstatus"));
        assertNotNull(schemaOf(900));

        // With the task back at status a, unrelease returns planstatus to A, records the
        // unpublisher and deletes the copy.
        put(FLOW, novFlow(920, 900, 102, "2", "a", 3));
        r = run(PLAN, "unrelease", 900);
        assertTrue(r.isSuccess(), messages(r));
        DynamicObject plan = load(PLAN, 900);
        assertEquals("A", plan.getString("planstatus"));
        assertEquals(1L, plan.getLong("unpublisher_id"));
        assertNotNull(plan.getDate("unreleasetime"));
        assertNull(schemaOf(900));
    }

    @Test
    void closeIsRefusedUnlessReleasedAndDoneElseClosesThePlan() {
        // Each plan meets a different rule: 900 is not released, 901 has an unfinished task (b),
        // 902 is released with every task at c, and day-end plan 903 ends tomorrow.
        put(PLAN, monthPlan(900, "2026-11", "A"), monthPlan(901, "2026-12", "B"), monthPlan(902, "2027-01", "B"),
                plan(903, "D1", "2", null, day(-5), day(1), "B"));
        put(FLOW, monthFlow(930, 901, 101, "2026-12-01", "2", "b", 2, "2026-12-29", "2026-12-30", "2026-12-31"),
                monthFlow(940, 902, 101, "2027-01-01", "2", "c", 2, "2027-01-29", "2027-01-30", "2027-01-31"));
        // One message line per refused plan, in plan order; only 902 is closed.
        OperationResult r = run(PLAN, "close", new long[]{900, 901, 902, 903});
        assertEquals(Arrays.asList("结账计划状态是“已发布”才能关闭。", "核算组织“北京公司”有未完成的任务，请到结账工作台完成结账任务。",
                "没有到达日结计划的“结束日期”，不允许关闭结账计划。"), Arrays.asList(messages(r).split("\n")));
        assertEquals("A", load(PLAN, 900).getString("planstatus"));
        assertEquals("B", load(PLAN, 901).getString("planstatus"));
        assertEquals("C", load(PLAN, 902).getString("planstatus"));
        assertEquals("B", load(PLAN, 903).getString("planstatus"));
    }

    @Test
    void templateAssignGivesUnconfirmedFlowsTheTemplatesTasks() {
        put(PLAN, monthPlan(900, "2026-11", "A"));
        // 911: a second unconfirmed flow of org 101, whose rows the pre-task records of 910 must not take
        put(FLOW, "{'id':910,'plan':900,'org':101,'flowdate':'2026-11-01','flowstatus':'1','tasknum':0}",
                "{'id':920,'plan':900,'org':102,'flowdate':'2026-11-01','flowstatus':'2','tasknum':0}",
                "{'id':911,'plan':900,'org':101,'flowdate':'2026-10-01','flowstatus':'1','tasknum':0}");
        // Without a template variable the run fails and adds no rows.
        OperationResult r = run(PLAN, "templateassign", 900, "org=[101,102]", "plan=900");
        assertFalse(r.isSuccess());
        assertTrue(rows(load(FLOW, 910)).isEmpty());

        // With template 700, unconfirmed flow 910 gets a set and two tasks, and every row takes
        // executor 2, business org 101, book type 400 and status a.
        r = run(PLAN, "templateassign", 900, "org=[101,102]", "plan=900", "template=700");
        assertTrue(r.isSuccess(), messages(r));
        DynamicObject f = load(FLOW, 910);
        assertEquals(3, rows(f).size());
        assertEquals(2, f.getInt("tasknum"));
        assertNovRows(f);
        for (DynamicObject t : rows(f)) {
            assertEquals(2L, t.getLong("executor_id"));
            assertEquals(101L, t.getLong("ebizorg_id"));
            assertEquals(400L, t.getLong("bizbooktype_id"));
            assertEquals("a", t.getString("taskstatus"));
        }
        // Flow 910 gets one pre-task record in which 602's row waits on 601's row. Flow 911 gets
        // its own record pointing at its own 601 row, not at 910's.
        DynamicObject[] pre = load(PRE, new QFilter("flowid", "=", 910L));
        assertEquals(1, pre.length);
        assertEquals(row(f, 602).getLong("id"), pre[0].getLong("taskrowid"));
        assertEquals(row(f, 601).getLong("id"), rows(pre[0], "entryentity").get(0).getLong("othertaskid"));
        pre = load(PRE, new QFilter("flowid", "=", 911L));
        assertEquals(row(load(FLOW, 911), 601).getLong("id"), rows(pre[0], "entryentity").get(0).getLong("othertaskid"));
        assertTrue(rows(load(FLOW, 920)).isEmpty(), "a confirmed flow keeps its tasks");

        // day-end: times are seconds of the day, copied into the pre-task records; a rerun replaces them
        put(PLAN, plan(960, "D1", "2", null, "2026-12-01", "2026-12-31", "A"));
        put(FLOW, "{'id':961,'plan':960,'org':101,'flowdate':'2026-12-01','flowstatus':'1','tasknum':0}");
        // Template 710 uses checkouttype 2. Its times are seconds of the day: 32400 to 50400 is
        // 09:00 to 14:00, and 54000 to 64800 is 15:00 to 18:00.
        put("fcc_checkout_template", "{'id':710,'checkouttype':'2','taskentry':[{'id':7101,'task':600,'pid':0,'starttime':-1,'endtime':-1},"
                + "{'id':7102,'task':601,'pid':7101,'starttime':32400,'endtime':50400},"
                + "{'id':7103,'task':602,'pid':7101,'starttime':54000,'endtime':64800,'pretasks':[601]}]}");
        for (int i = 0; i < 2; i++) {
            r = run(PLAN, "templateassign", 960, "org=[101]", "plan=960", "template=710");
            assertTrue(r.isSuccess(), messages(r));
        }
        f = load(FLOW, 961);
        // 602 takes the template's start of 54000, 15:00, because flow 961 began with no rows.
        assertEquals(54000, row(f, 602).getInt("startdaytime"));
        pre = load(PRE, new QFilter("flowid", "=", 961L));
        assertEquals(1, pre.length, "the first run's records are deleted");
        DynamicObject entry = rows(pre[0], "entryentity").get(0);
        assertEquals(row(f, 601).getLong("id"), entry.getLong("othertaskid"));
        // The pre-task entry copies 601's day times, 32400 and 50400, from the flow's row.
        assertEquals(32400, entry.getInt("startdaytime"));
        assertEquals(50400, entry.getInt("enddaytime"));
    }

    @Test
    void saveValidatorRefusesClashesWithStoredPlansAndWithinTheBatch() {
        // Stored plans: day-end D2026-12 from Dec 1 to Dec 10, and closed month plan 951 for
        // 2026-10.
        put(PLAN, plan(950, "D2026-12", "2", null, "2026-12-01", "2026-12-10", "A"), monthPlan(951, "2026-10", "C"));
        // M10 shares its month with closed plan 951 and is still saved, so a closed plan does not
        // block its month. D12 starts on the stored D2026-12's last day, and M01B repeats M01's
        // month.
        DynamicObject[] batch = {
            newRow(PLAN, plan(0, "M10", "1", "2026-10-01", null, null, "A")),
            newRow(PLAN, plan(0, "D12", "2", null, "2026-12-10", "2026-12-15", "A")),
            newRow(PLAN, plan(0, "M01", "1", "2027-01-01", null, null, "A")),
            newRow(PLAN, plan(0, "M01B", "1", "2027-01-01", null, null, "A")),
            newRow(PLAN, plan(0, "D02", "2", null, "2027-02-01", "2027-02-10", "A")),
            newRow(PLAN, plan(0, "D02B", "2", null, "2027-02-05", "2027-02-20", "A")),
            // D03C is inside D03 though not D03B; D04B starts on D04's last day
            newRow(PLAN, plan(0, "D03", "2", null, "2027-03-01", "2027-03-31", "A")),
            newRow(PLAN, plan(0, "D03B", "2", null, "2027-03-05", "2027-03-10", "A")),
            newRow(PLAN, plan(0, "D03C", "2", null, "2027-03-15", "2027-03-20", "A")),
            newRow(PLAN, plan(0, "D04", "2", null, "2027-04-01", "2027-04-10", "A")),
            newRow(PLAN, plan(0, "D04B", "2", null, "2027-04-10", "2027-04-15", "A"))};
        // Six message lines, one per refused plan. D03B and D03C both name D03, and the contains
        // check sees that text only once. Clashes within the batch name the earlier plan without
        // quotes; clashes with stored plans quote it.
        OperationResult r = run(PLAN, "save", batch, "OperationStatus=ADDNEW");
        String m = messages(r);
        assertTrue(m.contains("2027年01月已存在结账计划。"), m);
        assertTrue(m.contains("日期范围与结账计划“D2026-12-D2026-12”日期重叠，请调整日期范围。"), m);
        assertTrue(m.contains("日期范围与的D02-D02日期重叠，请调整日期范围。"), m);
        assertTrue(m.contains("日期范围与的D03-D03日期重叠，请调整日期范围。"), m);
        assertTrue(m.contains("日期范围与的D04-D04日期重叠，请调整日期范围。"), m);
        assertEquals(6, m.split("\n").length, m);
        for (String n : "M10 M01 D02 D03 D04".split(" ")) {
            assertNotNull(planByNumber(n), n);
        }
        for (String n : "D12 M01B D02B D03B D03C D04B".split(" ")) {
            assertNull(planByNumber(n), n);
        }
    }

    @Test
    void releaseOfAMonthEndPlanDropsFlowsOfOrgsOutOfTheViewRollsUpTaskSetsAndTellsTheExecutors() {
        put("bos_org", ORG103);
        put(PLAN, monthPlan(900, "2026-11", "A"));
        // Flow 930 is unconfirmed, yet the release succeeds: org 103 is outside the view, so its
        // November flow is deleted rather than counted.
        put(FLOW, novFlow(910, 900, 101, "2", "a", 2), novFlow(920, 900, 102, "2", "a", 3), novFlow(930, 900, 103, "1", "a", 3),
                monthFlow(940, 900, 103, "2026-10-01", "2", "a", 3, "2026-10-29", "2026-10-30", "2026-10-31"));
        OperationResult r = run(PLAN, "release", 900);
        assertTrue(r.isSuccess(), messages(r));
        assertNull(load(FLOW, 930), "org 103 is not in the view");
        assertNotNull(load(FLOW, 940), "another month is left alone");
        // Set 600 rolls up its children: it starts with 601 at 11-28 09:00, the earliest start,
        // and ends with 602 at 11-30 18:00, the latest end.
        for (long id : new long[]{910, 920}) {
            DynamicObject f = load(FLOW, id);
            assertEquals(date("2026-11-28 09:00:00"), row(f, 600).getDate("starttime"));
            assertEquals(date("2026-11-30 18:00:00"), row(f, 600).getDate("endtime"));
            assertEquals(date("2026-11-30 09:00:00"), row(f, 602).getDate("starttime"));
        }
        // One message goes to all the executors: users 2 and 3 from flows 910 and 920, linking to
        // plan 900's month check for 2026-11.
        List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
        assertEquals(1, sent.size());
        assertEquals(ids(2L, 3L), new HashSet<>(sent.get(0).getUserIds()));
        assertEquals(900L, (long) sent.get(0).getBizDataId());
        assertTrue(sent.get(0).getContentUrl().endsWith("checkmethod=month_check&month=2026-11-01 00:00:00"), sent.get(0).getContentUrl());

        // the set's second child has no start: the set starts with its other child
        put(PLAN, monthPlan(901, "2026-12", "A"));
        // The set's end still comes from the latest end, 602's 12-31 18:00, while 601 keeps its
        // own end of 12-30.
        put(FLOW, monthFlow(950, 901, 101, "2026-12-01", "2", "a", 2, "2026-12-29", "2026-12-30", "2026-12-31")
                .replace("'starttime':'2026-12-29 09:00:00',", ""));
        r = run(PLAN, "release", 901);
        assertTrue(r.isSuccess(), messages(r));
        assertEquals(date("2026-12-31 09:00:00"), row(load(FLOW, 950), 600).getDate("starttime"));
        assertEquals(date("2026-12-31 18:00:00"), row(load(FLOW, 950), 600).getDate("endtime"));
    }

    @Test
    void releaseOfTwoDayEndPlansTellsEachOnlyItsOwnViewChangesAndLeavesAChildlessSetAlone() {
        put("fcc_checkout_task", "{'id':610,'name':'报表结账','tasktype':'1','enable':'1','group':1,'bizsystem':300}");
        put(PLAN, plan(960, "DA", "2", null, day(-10), day(10), "A"), plan(970, "DB", "2", null, day(-10), day(10), "A"));
        // DA: org 101's flow of two days ago is copied to today, and org 102 is told as new; DB's flows are dated today
        String childless = row(9714, 610, 0, 101, 2, ",'startdaytime':-1,'enddaytime':-1");
        // The childless set row 9714 is added to flow 971's entry. DB has flows dated today for
        // both of its orgs, so only DA reports a view change.
        put(FLOW, dayFlow(961, 960, 101, day(-2), "a"), dayFlow(971, 970, 101, day(0), "a").replace("]}", "," + childless + "]}"),
                dayFlow(972, 970, 102, day(0), "a"));
        OperationResult r = run(PLAN, "release", new long[]{960, 970});
        assertTrue(r.isSuccess(), messages(r));
        // Exactly one message, DA's note on the new org 102; DB adds none.
        assertEquals(1, r.getAllErrorOrValidateInfo().size(), messages(r));
        assertEquals("结账视图变动：\n结账组织视图下新增核算组织上海公司,请在计划下设置结账任务。", messages(r));
        DynamicObject f = load(FLOW, 971);
        // Set 600 of flow 971 rolls up to 32400 to 64800, the earliest child start and latest
        // child end, while childless set 610 keeps -1 for both.
        assertEquals(32400, row(f, 600).getInt("startdaytime"));
        assertEquals(64800, row(f, 600).getInt("enddaytime"));
        assertEquals(-1, row(f, 610).getInt("startdaytime"));
        assertEquals(-1, row(f, 610).getInt("enddaytime"));
    }

    @Test
    void releaseOfADayEndPlanCopiesTheLatestFlowsToTodayOnlyWhenNoneIsDatedTodayOrLater() {
        put(PLAN, plan(960, "D1", "2", null, day(-10), day(10), "A"));
        // org 101 closes for business orgs 101 and 102, on the same book type
        put(FLOW, dayFlow(961, 960, 101, day(-2), "c", 101, 102), dayFlow(962, 960, 102, day(-2), "c"), dayFlow(963, 960, 101, day(-5), "c"));
        OperationResult r = run(PLAN, "release", 960);
        assertTrue(r.isSuccess(), messages(r));
        // Five flows: the three seeded, plus one copy dated today each for orgs 101 and 102, taken
        // from their day(-2) flows; 963, at day(-5), is older and is not copied.
        assertEquals(5, flows(960).length);
        DynamicObject[] today = load(FLOW, new QFilter("plan", "=", 960L).and("flowdate", "=", date(day(0))));
        assertEquals(ids(101L, 102L), orgs(today));
        for (DynamicObject f : today) {
            List<DynamicObject> rows = rows(f);
            assertEquals(f.getLong("org_id") == 101L ? 6 : 3, rows.size());
            for (DynamicObject t : rows) {
                // Copied rows get new ids of at least 10000, above every id the builders write,
                // and restart at status a.
                assertTrue(t.getLong("id") >= 10000, "not a row written here");
                assertEquals("a", t.getString("taskstatus"));
                if (t.getLong("tasknumber_id") != 600L) {
                    assertUnderItsSet(rows, t);
                }
            }
            // 601's start of 32400 carries over from the source row.
            assertEquals(32400, row(f, 601).getInt("startdaytime"));
        }
        // The source flow 961 keeps its six rows.
        assertEquals(6, rows(load(FLOW, 961)).size());

        // a started task: a day-end plan still unreleases, keeps its structure copy, task sets reset
        long flow101 = Arrays.stream(today).filter(f -> f.getLong("org_id") == 101L).findFirst().get().getLong("id");
        DynamicObject started = load(FLOW, flow101);
        row(started, 601).set("taskstatus", "b");
        row(started, 600).set("startdaytime", 100);
        // Store.save writes the edited flow straight to the stub store without running an
        // operation.
        Store.save(started);
        r = run(PLAN, "unrelease", 960);
        assertTrue(r.isSuccess(), messages(r));
        assertEquals("A", load(PLAN, 960).getString("planstatus"));
        assertNotNull(schemaOf(960));
        assertEquals(-1, row(load(FLOW, flow101), 600).getInt("startdaytime"));

        // After unrelease reset set 600, the new release rolls it up again from its children to
        // 32400 to 64800.
        r = run(PLAN, "release", 960);
        assertTrue(r.isSuccess(), messages(r));
        assertEquals(5, flows(960).length, "flows dated today exist: nothing copied");
        assertEquals(32400, row(load(FLOW, flow101), 600).getInt("startdaytime"));
        assertEquals(64800, row(load(FLOW, flow101), 600).getInt("enddaytime"));
    }

    @Test
    void unreleaseOfAMonthEndPlanClearsTaskSetTimesAndGivesOrgsWithoutAFlowAnEmptyOne() {
        put(PLAN, monthPlan(900, "2026-11", "A"));
        put(FLOW, novFlow(910, 900, 101, "2", "a", 2), novFlow(920, 900, 102, "2", "a", 3));
        assertTrue(run(PLAN, "release", 900).isSuccess());
        // The schema id is read before unrelease, because schemaOf gives null once the copy is
        // gone; the node query below then shows the copy's nodes were deleted as well.
        long schema = schemaOf(900).getLong("id");
        // Removing org 102's flow after release shows that unrelease gives any view org left
        // without a flow an empty, unconfirmed flow dated to the plan's month.
        DeleteServiceHelper.delete(FLOW, new QFilter("id", "=", 920L).toArray());
        OperationResult r = run(PLAN, "unrelease", 900);
        assertTrue(r.isSuccess(), messages(r));
        assertEquals(0, load("bos_org_structure", new QFilter("view", "=", schema)).length);
        DynamicObject f = load(FLOW, 910);
        // Unrelease clears the set's times, while task times such as 601's stay.
        assertNull(row(f, 600).getDate("starttime"));
        assertNull(row(f, 600).getDate("endtime"));
        assertEquals(date("2026-11-28 09:00:00"), row(f, 601).getDate("starttime"));
        DynamicObject added = flow(900, 102);
        assertEquals("1", added.getString("flowstatus"));
        assertEquals(date("2026-11-01"), added.getDate("flowdate"));
        assertTrue(rows(added).isEmpty());
    }

    @Test
    void copyTakesExecutorsFromMembersRebuildsParentsAndPreTasksAndMovesTimesToTheNewMonth() {
        put(PLAN, monthPlan(800, "2026-10", "C"));
        put(FLOW, octFlow(810, 101), octFlow(820, 102));
        // A pre-task record of flow 810, in which row 8103 (602) waits on row 8102 (601).
        put(PRE, "{'id':850,'flowid':810,'taskrowid':8103,'entryentity':[{'id':8501,'tasknumber':601,'ebizorg':101,"
                + "'type':'bd_accountbookstype','bizbooktype':400,'othertaskid':8102}]}");
        // The copy operation on plan 800, followed by the save with sourcePk=800, produces the
        // November plan with copied flows.
        OperationResult r = run(PLAN, "copy", 800, "afterconfirm=6");
        assertTrue(r.isSuccess(), messages(r));
        r = save(monthPlan(0, "2026-11", "A"), "OperationStatus=ADDNEW", "sourcePk=800", "afterCopyConfirm=6");
        assertTrue(r.isSuccess(), messages(r));
        long plan = planByNumber("P2026-11").getLong("id");
        for (DynamicObject copy : flows(plan)) {
            assertEquals(3, rows(copy).size());
            assertTrue(rows(copy).stream().allMatch(t -> t.getLong("id") >= 10000), "not a row written here");
            assertTrue(rows(copy).stream().allMatch(t -> "a".equals(t.getString("taskstatus"))));
            assertEquals(2, copy.getInt("tasknum"));
            assertEquals("1", copy.getString("flowstatus"));
            assertEquals(date("2026-11-01"), copy.getDate("flowdate"));
        }
        // The source flow's task status stays c; only the copy is reset to a.
        assertEquals("c", row(load(FLOW, 810), 601).getString("taskstatus"));
        DynamicObject f = flow(plan, 101);
        assertNovRows(f);
        assertTrue(rows(f).stream().allMatch(t -> t.getLong("executor_id") == 2L), "the member of org 101");
        assertTrue(rows(flow(plan, 102)).stream().allMatch(t -> t.getLong("executor_id") == 3L), "no member: kept");
        // The pre-task record is rebuilt on the copy's new row ids, and the task and book type are
        // carried over; source record 850 remains.
        DynamicObject[] pre = load(PRE, new QFilter("flowid", "=", f.getLong("id")));
        assertEquals(1, pre.length);
        assertEquals(row(f, 602).getLong("id"), pre[0].getLong("taskrowid"));
        DynamicObject entry = rows(pre[0], "entryentity").get(0);
        assertEquals(row(f, 601).getLong("id"), entry.getLong("othertaskid"));
        assertEquals(601L, entry.getLong("tasknumber_id"));
        assertEquals(400L, entry.getLong("bizbooktype_id"));
        assertNotNull(load(PRE, 850));
    }

    @Test
    void copyReportsDroppedTasksAndOrgsAndGivesOrgsNewToTheViewAnEmptyFlow() {
        put("bos_org", ORG103);
        // Node 23 places org 102 in view 10 and node 24 places org 103 in view 20; the result
        // below shows 102 dropped from the new plan and 103 added.
        put("bos_org_structure", "{'id':23,'view':10,'org':102,'parent':100,'isleaf':true,'longnumber':'G01!G0102','enable':true}",
                "{'id':24,'view':20,'org':103,'parent':100,'isleaf':true,'longnumber':'G01!G0103','enable':true}");
        // Task 602 is put as a disabled manual task, so the copy drops it and reports it in
        // deleteTaskMessage.
        put("fcc_checkout_task", "{'id':602,'name':'期末结账','tasktype':'2','enable':'0','virtualtask':600,'group':1,'bizsystem':300}");
        put(PLAN, monthPlan(800, "2026-10", "C"));
        put(FLOW, octFlow(810, 101), octFlow(820, 102));
        // With the plan's fcc_checkout_user record deleted there are no member rows, so executors
        // are kept from the source.
        DeleteServiceHelper.delete("fcc_checkout_user", new QFilter("id", "=", 800L).toArray());
        // The option is kept so that the messages the save writes back into its variables can be
        // read after the run.
        OperateOption option = option("sourcePk=800", "afterCopyConfirm=6");
        OperationResult r = run(PLAN, "save", new DynamicObject[]{newRow(PLAN, monthPlan(0, "2026-11", "A"))}, option);
        assertTrue(r.isSuccess(), messages(r));
        long plan = planByNumber("P2026-11").getLong("id");
        assertEquals(ids(101L, 103L), orgs(flows(plan)));
        DynamicObject f = flow(plan, 101);
        assertEquals(ids(600L, 601L), rows(f).stream().map(t -> t.getLong("tasknumber_id")).collect(Collectors.toSet()));
        // Only 601 is left as a task, so tasknum drops to 1.
        assertEquals(1, f.getInt("tasknum"));
        assertTrue(rows(f).stream().allMatch(t -> t.getLong("executor_id") == 3L), "no member rows at all: kept");
        assertTrue(rows(flow(plan, 103)).isEmpty());
        assertEquals("1", flow(plan, 103).getString("flowstatus"));
        String deleted = option.getVariableValue("deleteTaskMessage");
        assertTrue(deleted.contains("核算组织北京公司无权限使用结账任务期末结账，已自动删除。"), deleted);
        String changed = option.getVariableValue("changeViewMessage");
        assertTrue(changed.contains("原结账计划中的核算组织上海公司已删除。"), changed);
        assertTrue(changed.contains("结账组织视图下新增核算组织广州公司,请在计划下设置结账任务。"), changed);
    }

    @Test
    void templateAssignAddsRowsPerConfiguredBizOrgAndBookTypeElsePerBookOfTheOrg() {
        // Book type 403 has accounttype 1 and org 102 has an enabled book of it; type 400 has
        // accounttype 2.
        put("bd_accountbookstype", "{'id':400,'name':'旧账簿','accounttype':'2'}", "{'id':403,'name':'主账簿','accounttype':'1'}");
        put("gl_accountbook", "{'id':404,'org':102,'bookstype':403,'enable':'1'}");
        // Org 101 has a config listing three pairs of business org and book type, so its flow gets
        // one group per pair. Org 102 has none and gets a group for each book type of its own,
        // with 403 first.
        put("fcc_accountorg_config", "{'id':1000,'org':101,'sourcesys':1,'bizapp':300,'entryentity':["
                + "{'id':1001,'bizorg':101,'type':'bd_accountbookstype','bizbooktype':400},"
                + "{'id':1002,'bizorg':102,'type':'bd_accountbookstype','bizbooktype':400},"
                + "{'id':1003,'bizorg':101,'type':'bd_accountbookstype','bizbooktype':403}]}");
        put(PLAN, monthPlan(900, "2026-11", "A"));
        put(FLOW, "{'id':910,'plan':900,'org':101,'flowdate':'2026-11-01','flowstatus':'1','tasknum':0}",
                "{'id':920,'plan':900,'org':102,'flowdate':'2026-11-01','flowstatus':'1','tasknum':0}");
        OperationResult r = run(PLAN, "templateassign", 900, "org=[101,102]", "plan=900", "template=700");
        assertTrue(r.isSuccess(), messages(r));
        assertGroups(load(FLOW, 910), "101-400", "102-400", "101-403");
        assertGroups(load(FLOW, 920), "102-400", "102-403");
        assertEquals(403L, rows(load(FLOW, 920)).get(0).getLong("bizbooktype_id"), "the main book's type first");
    }

    /** The row's parent is a task set row of the same business org and book type. */
    static void assertUnderItsSet(List<DynamicObject> rows, DynamicObject t) {
        // get() throws when no row has the parent id, which also fails the test.
        DynamicObject set = rows.stream().filter(p -> p.getLong("id") == t.getLong("pid")).findFirst().get();
        assertEquals(600L, set.getLong("tasknumber_id"));
        assertEquals(t.getLong("ebizorg_id"), set.getLong("ebizorg_id"), "under its own business org's set");
        assertEquals(t.getLong("bizbooktype_id"), set.getLong("bizbooktype_id"));
    }

    /** One set, 601 and 602 row per business org-book type pair; children under their pair's set; 602 waits on every 601. */
    static void assertGroups(DynamicObject f, String... pairs) {
        List<DynamicObject> rows = rows(f);
        // Three rows and two counted tasks per pair; for example, three pairs need 9 rows and a
        // tasknum of 6.
        assertEquals(3 * pairs.length, rows.size());
        assertEquals(2 * pairs.length, f.getInt("tasknum"));
        // Keys such as 601:101-400 join the task number, business org and book type.
        Set<String> keys = rows.stream().map(t -> t.getLong("tasknumber_id") + ":" + t.getLong("ebizorg_id") + "-"
                + t.getLong("bizbooktype_id")).collect(Collectors.toSet());
        for (String pair : pairs) {
            for (long task : new long[]{600, 601, 602}) {
                assertTrue(keys.contains(task + ":" + pair), task + ":" + pair + " in " + keys);
            }
        }
        for (DynamicObject t : rows) {
            if (t.getLong("tasknumber_id") != 600L) {
                assertUnderItsSet(rows, t);
                // Org 101's child rows carry executor 2, and org 102's carry 0.
                assertEquals(101L == f.getLong("org_id") ? 2L : 0L, t.getLong("executor_id"));
            }
        }
        DynamicObject[] pre = load(PRE, new QFilter("flowid", "=", f.getLong("id")));
        // One pre-task record per pair, each listing every 601 row of the flow, not only its own
        // pair's.
        assertEquals(pairs.length, pre.length);
        Set<Long> rows601 = rows.stream().filter(t -> t.getLong("tasknumber_id") == 601L).map(t -> t.getLong("id")).collect(Collectors.toSet());
        for (DynamicObject p : pre) {
            assertEquals(rows601, rows(p, "entryentity").stream().map(e -> e.getLong("othertaskid")).collect(Collectors.toSet()));
        }
    }
}
