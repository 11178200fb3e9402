/*
 * Exercises the checkout flow, task and template operations through the shared test base. Each
 * test seeds rows as quoted-key strings, runs an operation by entity and operation name, then
 * reloads stored rows and compares compact string or id renderings with expected values. The
 * builders at the end produce those strings. Every flow row they build belongs to org 101 and book
 * type 400, so the duplicate check turns on the task and the business org alone. Validator tests
 * save several objects in one call and expect one message list in save order, with only the
 * objects that raised no message stored.
 */
package kd.fi.fcc.opplugin;

import static java.util.Arrays.asList;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

/**
 * Jobs 8-14: flow save, can-confirm and confirm, task save, delete, enable and disable, template
 * save, and the validators and normalisations they rest on. Plan 900 is month-end (2026-11), plan
 * 901 day-end; a flow's rows are a set row of task set 600 and rows of its tasks 601 and 602.
 */
class FlowTaskTemplateOperationsTest extends OperationTestBase {

    /**
     * Entity names passed to run, load and newRow; PRE holds pre-task records keyed by a flow id
     * and one of its row ids.
     */
    private static final String FLOW = "fcc_checkout_flow_detail";
    private static final String PRE = "fcc_checkout_pretasks";
    private static final String TASK = "fcc_checkout_task";
    private static final String TPL = "fcc_checkout_template";

    /**
     * Shared rows of flows 950 and 971: SET is task-set row 9501 with pid 0 and no times, and A
     * and B are child rows under it on month-end days 2 to 3 and 3 to 4, so A ends as B starts.
     */
    private static final String SET = row(9501, 600, 0, "");
    private static final String A = row(9502, 601, 9501, me(2, 3));
    private static final String B = row(9503, 602, 9501, me(3, 4));

    @BeforeEach
    void moreData() {
        // Adds a month-end plan 900 and a day-end plan 901 with start and end dates, a business
        // system 301 that differs from 300, integration service 502, and a second set 610 with
        // child 611 that the delete and enable tests expect to stay untouched.
        data("{'fcc_checkout_plan':[{'id':900,'number':'P1','method':'1','month':'2026-11-01','planstatus':'A'},"
                + "{'id':901,'number':'P2','method':'2','startdate':'2026-11-01','enddate':'2026-11-30','planstatus':'A'}],"
                + "'fcc_sourcesys':[{'id':2,'number':'SS02','name':'外部系统'}],"
                + "'fcc_bizsystem':[{'id':301,'type':'bd_accountbookstype','status':'C','localsys':'1','bizapp':1}],"
                + "'fcc_checkout_integration':[{'id':502,'name':'报表检查','servicetype':'1'}],"
                + "'fcc_checkout_task':[{'id':610,'name':'报表结账','tasktype':'1','enable':'1','group':1,'bizsystem':300},"
                + "{'id':611,'name':'报表出具','tasktype':'2','enable':'1','virtualtask':610,'group':1,'bizsystem':300}]}");
    }

    // ---- the jobs

    @Test
    void flowSaveDeletesThePreTaskRecordsOfRowsNoLongerInTheFlow() {
        // Row 9504 repeats task 601; pre-task records exist for 9503 (predecessors 9502 and 9504),
        // for 9504, and for row 9512 of flow 951, which must survive every save of 950.
        data("{'fcc_checkout_flow_detail':[" + flow(950, 900, "1", SET, A, B, row(9504, 601, 9501, me(2, 3))) + "],"
                + "'fcc_checkout_pretasks':[" + pre(950, 9503, 9502, 601, 9504, 601) + "," + pre(950, 9504, 9502, 601)
                + "," + pre(951, 9512, 9511, 601) + "]}");
        DynamicObject flow = load(FLOW, 950);
        // Dropping 9504 before the save means its own record must go and 9503's list must lose
        // 9504, leaving 9503>[9502].
        flow.getDynamicObjectCollection("taskentry").removeIf(r -> r.getLong("id") == 9504L);

        OperationResult result = run(FLOW, "save", new DynamicObject[]{flow});

        assertTrue(result.isSuccess(), messages(result));
        assertEquals(asList(9501L, 9502L, 9503L), ids(load(FLOW, 950).getDynamicObjectCollection("taskentry")));
        assertEquals(asList("9503>[9502]", "9512>[9511]"), preRecords());

        flow = load(FLOW, 950);
        // Clearing every row is the empty case: all records of flow 950 go, while flow 951's
        // record stays.
        flow.getDynamicObjectCollection("taskentry").clear();
        assertTrue(run(FLOW, "save", new DynamicObject[]{flow}).isSuccess());
        assertEquals(asList("9512>[9511]"), preRecords(), "a flow with no rows left keeps no records");
    }

    @Test
    void canConfirmReopensAConfirmedFlowAndRefusesAnUnconfirmedOne() {
        data("{'fcc_checkout_flow_detail':[" + flow(950, 900, "2", SET, A, B) + "]}");
        // The current user becomes the can-confirm user, so switching to user 2 later shows
        // whether a refused call overwrote it.
        RequestContext.get().setCurrUserId(3L);

        OperationResult result = run(FLOW, "canconfirm", 950);

        assertTrue(result.isSuccess(), messages(result));
        DynamicObject flow = load(FLOW, 950);
        assertEquals("1", flow.getString("flowstatus"));
        assertEquals(3L, flow.getLong("canconfirmuser_id"));
        Date time = flow.getDate("canconfirmtime");
        assertNotNull(time);

        RequestContext.get().setCurrUserId(2L);
        OperationResult again = run(FLOW, "canconfirm", 950);

        // A second call on a flow already at status 1 must fail and leave user 3 and the first
        // timestamp unchanged.
        assertFalse(again.isSuccess());
        assertEquals("核算组织”北京公司“已是未确认状态。", messages(again));
        assertEquals(3L, load(FLOW, 950).getLong("canconfirmuser_id"));
        assertEquals(time, load(FLOW, 950).getDate("canconfirmtime"));
    }

    @Test
    void confirmConfirmsAValidFlowOnceAndRefusesOneItsSaveRefuses() {
        // Flow 951 holds only set row 9511 with no children, which the save validator refuses.
        // Confirm is expected to reject it with the same message and leave status 1 and confirm
        // user 0.
        data("{'fcc_checkout_flow_detail':[" + flow(950, 900, "1", SET, A, B) + "," + flow(951, 900, "1", row(9511, 600, 0, "")) + "]}");
        RequestContext.get().setCurrUserId(3L);

        OperationResult result = run(FLOW, "confirm", 950);

        assertTrue(result.isSuccess(), messages(result));
        DynamicObject flow = load(FLOW, 950);
        assertEquals("2", flow.getString("flowstatus"));
        assertEquals(3L, flow.getLong("confirmuser_id"));
        assertNotNull(flow.getDate("confirmtime"));

        RequestContext.get().setCurrUserId(2L);
        OperationResult again = run(FLOW, "confirm", 950);
        assertFalse(again.isSuccess());
        assertEquals("核算组织”北京公司“已是已确认状态。", messages(again));
        assertEquals(3L, load(FLOW, 950).getLong("confirmuser_id"));

        OperationResult invalid = run(FLOW, "confirm", 951);
        assertFalse(invalid.isSuccess());
        assertEquals("任务集“总账结账”没有子任务，请检查修改。", messages(invalid));
        assertEquals("1", load(FLOW, 951).getString("flowstatus"));
        assertEquals(0L, load(FLOW, 951).getLong("confirmuser_id"));
    }

    @Test
    void taskSaveKeepsOnlyPreServicesAmongTheTasksServices() {
        // Row 501 lists 500 and 502 as pre-services, but 502 is not a service of this task, so
        // only 500 remains; row 500 keeps an empty list.
        OperationResult result = save(TASK, task(620, ",'entryentity':[{'service':500},{'service':501,'preservice':[500,502]}]"));

        assertTrue(result.isSuccess(), messages(result));
        assertEquals(asList("500>[]", "501>[500]"), services(620));
    }

    @Test
    void taskDeleteDeletesTheTasksOfTheTaskSet() {
        // Deleting set 600 also removes its children 601 and 602, leaving only 610 and 611.
        OperationResult result = run(TASK, "delete", 600);

        assertTrue(result.isSuccess(), messages(result));
        assertEquals(asList(610L, 611L), ids(asList(load(TASK, (QFilter) null))));
    }

    @Test
    void theTasksOfATaskSetFollowItWhenDisabledAndEnabled() {
        // Disable and enable cascade from set 600 to 601 and 602 alone, with 610 and 611 staying
        // at 1; disabling child 601 by itself touches neither its set nor its sibling.
        assertTrue(run(TASK, "disable", 600).isSuccess());
        assertEquals("600:0 601:0 602:0 610:1 611:1", enables());

        assertTrue(run(TASK, "enable", 600).isSuccess());
        assertEquals("600:1 601:1 602:1 610:1 611:1", enables());

        assertTrue(run(TASK, "disable", 601).isSuccess());
        assertEquals("600:1 601:0 602:1 610:1 611:1", enables());
    }

    @Test
    void templateSaveStoresAValidTemplate() {
        // The arguments of t are row id, task, parent row, start day offset, start seconds, end
        // day offset, end seconds, then pre-task ids, with 32400 and 64800 being 09:00 and 18:00.
        // Row 7103 starts at day -1, 64800, exactly when its predecessor 7102 ends, and an equal
        // time passes.
        OperationResult result = save(TPL, tpl(710, t(7101, 600, 0, null, -1, null, -1),
                t(7102, 601, 7101, -2, 32400, -1, 64800), t(7103, 602, 7101, -1, 64800, 0, 64800, 601)));

        assertTrue(result.isSuccess(), messages(result));
        assertEquals(asList("7101:600:0:null:-1:null:-1:[]", "7102:601:7101:-2:32400:-1:64800:[]",
                "7103:602:7101:-1:64800:0:64800:[601]"), templateRows(710));
    }

    // ---- the flow validator

    @Test
    void flowValidatorRefusesMissingAndMisorderedTimes() {
        // 959's row without an executor is passed over, not the rows and flows after it
        OperationResult result = save(FLOW,
                flow(959, 900, "1", row(9591, 600, 0, ""), row(9592, 601, 9591, me(2, 3)).replace("'executor':2,", ""),
                        row(9593, 602, 9591, me(4, 3))),
                flow(960, 900, "1", row(9601, 600, 0, ""), row(9602, 601, 9601, me(0, 3))),
                flow(961, 900, "1", row(9611, 600, 0, ""), row(9612, 601, 9611, me(2, 0))),
                flow(962, 900, "1", row(9621, 600, 0, ""), row(9622, 601, 9621, me(4, 3))),
                flow(963, 901, "1", row(9631, 600, 0, ""), row(9632, 601, 9631, de(-1, 3))),
                flow(964, 901, "1", row(9641, 600, 0, ""), row(9642, 601, 9641, de(5, 3))));

        // Messages traced flow by flow. 959: row 9593 starts on day 4 and ends on day 3. 960: no
        // start. 961: no end. 962: end before start. 963: a day-end start of -1 is reported as
        // missing. 964: start 5 after end 3 gets the strict start-before-end wording.
        assertEquals(asList("结账任务“期末结账”的计划结束时间应不早于计划开始时间，请检查修改。",
                "结账任务“凭证过账”的计划开始时间不可为空。", "结账任务“凭证过账”的计划结束时间不可为空。",
                "结账任务“凭证过账”的计划结束时间应不早于计划开始时间，请检查修改。", "结账任务“凭证过账”的计划开始时间不可为空。",
                "结账任务“凭证过账”的计划开始时间应早于计划结束时间，请检查修改。"), msgs(result));
        // Every flow raised a message, so none is stored.
        assertEquals(0, load(FLOW, (QFilter) null).length);
    }

    @Test
    void flowValidatorRefusesATaskSetWithoutTasksAndATaskTwiceForOneOrgAndBookType() {
        // Flow 970's set 600 has no child, while its own set 610 does. Flow 971 runs task 601
        // twice for one business org and book type. Flow 972 repeats 601 but under business org
        // 102, so it is no duplicate and is the only flow stored.
        OperationResult result = save(FLOW,
                flow(970, 900, "1", row(9701, 600, 0, ""), row(9702, 610, 0, ""), row(9703, 611, 9702, me(2, 3))),
                flow(971, 900, "1", SET, A, row(9713, 601, 9501, me(3, 4))),
                flow(972, 900, "1", row(9721, 600, 0, ""), row(9722, 601, 9721, me(2, 3)),
                        row(9723, 601, 9721, me(2, 3)).replace("'ebizorg':101", "'ebizorg':102")));

        assertEquals(asList("任务集“总账结账”没有子任务，请检查修改。", "业务组织“北京公司”类型“主账簿”的“凭证过账”任务重复，请检查修改。"), msgs(result));
        assertEquals(asList(972L), ids(asList(load(FLOW, (QFilter) null))));
    }

    @Test
    void flowValidatorChecksPredecessorsAndCyclesFromPreTaskRecords() {
        // The pre arguments are flow, row, then predecessor row and task pairs. 9803 follows 9802
        // and 9813 follows 9812, while 9822 and 9823 name each other and form a cycle.
        data("{'fcc_checkout_pretasks':[" + pre(980, 9803, 9802, 601) + "," + pre(981, 9813, 9812, 601) + ","
                + pre(982, 9822, 9823, 602) + "," + pre(982, 9823, 9822, 601) + "]}");

        // In 980, 9802 ends on day 3 but 9803 starts on day 2. In 981, the day-end values 3 and 2
        // clash the same way, so both give the late-start message. In 982 the mutual records give
        // one cycle message per row.
        OperationResult result = save(FLOW,
                flow(980, 900, "1", row(9801, 600, 0, ""), row(9802, 601, 9801, me(2, 3)), row(9803, 602, 9801, me(2, 4))),
                flow(981, 901, "1", row(9811, 600, 0, ""), row(9812, 601, 9811, de(1, 3)), row(9813, 602, 9811, de(2, 4))),
                flow(982, 900, "1", row(9821, 600, 0, ""), row(9822, 601, 9821, me(3, 3)), row(9823, 602, 9821, me(3, 3))));

        String late = "结账任务“期末结账”的计划开始时间应不早于前置任务“凭证过账”的计划结束时间，请检查修改。";
        assertEquals(asList(late, late, "结账任务“凭证过账”任务存在循环依赖，请检查修改。", "结账任务“期末结账”任务存在循环依赖，请检查修改。"),
                msgs(result));
        assertEquals(0, load(FLOW, (QFilter) null).length);
    }

    // ---- the task validator and the task save

    @Test
    void taskValidatorRefusesMisorderedTimesAServiceTwiceAndPreServiceCycles() {
        // Tasks 630 and 631 put the start after the end, by day and by time; 632 lists service 500
        // twice; 633 makes 500 and 501 each other's pre-service. Both of 633's cycle messages
        // arrive in one entry, each ending in a newline.
        OperationResult result = save(TASK,
                task(630, ",'startdate':1,'enddate':0"),
                task(631, ",'starttime':7200,'endtime':3600"),
                task(632, ",'entryentity':[{'service':500},{'service':500}]"),
                task(633, ",'entryentity':[{'service':500,'preservice':[501]},{'service':501,'preservice':[500]}]"));

        assertEquals(asList("计划开始日期应早于计划结束日期，请检查修改。\n", "计划开始时间应早于计划结束时间，请检查修改。\n",
                "结账集成服务”期末结转“重复，请检查修改。\n",
                "结账集成服务”期末结转“与前置集成服务存在循环依赖，请检查修改。\n结账集成服务”结账检查“与前置集成服务存在循环依赖，请检查修改。\n"),
                msgs(result));
        assertEquals(asList(600L, 601L, 602L, 610L, 611L), ids(asList(load(TASK, (QFilter) null))));
    }

    @Test
    void taskValidatorRefusesAChildTaskWithoutItsSetOrUnlikeIt() {
        // Task 640 clears its set; 641 and 642 differ from set 600 in group and in business
        // system. Task 643 is itself a set (tasktype 1, no parent) with group 2, so it passes and
        // is stored.
        OperationResult result = save(TASK,
                task(640, ",'virtualtask':0"),
                task(641, ",'group':2"),
                task(642, ",'bizsystem':301"),
                task(643, ",'tasktype':'1','virtualtask':0,'group':2"));

        assertEquals(asList("子任务的任务集不可为空，请检查修改。\n", "当前任务的来源系统与所属任务集的来源系统不一致，请检查修改。\n",
                "当前任务的业务应用与所属任务集的业务应用不一致，请检查修改。\n"), msgs(result));
        assertNull(load(TASK, 640));
        assertNotNull(load(TASK, 643));
    }

    @Test
    void taskSaveDropsTheServiceRowsOfAManualTask() {
        // Saving seeded task 601 unchanged is expected to leave it with no service rows.
        OperationResult result = run(TASK, "save", 601);

        assertTrue(result.isSuccess(), messages(result));
        assertEquals(asList(), services(601));
    }

    // ---- the template validator and the template save

    @Test
    void templateValidatorRefusesATaskTwiceATaskWithoutItsSetAndCycles() {
        // Template 720 holds task 601 twice; 721 holds child 611 with no row for its set; 722
        // makes 601 and 602 each other's predecessors. Only template 700, present before the save,
        // remains.
        OperationResult result = save(TPL,
                tpl(720, t(7201, 600, 0, null, -1, null, -1), t(7202, 601, 7201, 0, 32400, 0, 64800),
                        t(7203, 601, 7201, 0, 32400, 0, 64800)),
                tpl(721, t(7211, 611, 0, 0, 32400, 0, 64800)),
                tpl(722, t(7221, 600, 0, null, -1, null, -1), t(7222, 601, 7221, 0, 32400, 0, 32400, 602),
                        t(7223, 602, 7221, 0, 32400, 0, 32400, 601)));

        assertEquals(asList("结账任务”凭证过账“重复，请检查修改。\n", "结账任务”报表出具“的任务集不存在，请检查修改。\n",
                "结账任务“凭证过账”与前置任务存在循环依赖，请检查修改。\n结账任务“期末结账”与前置任务存在循环依赖，请检查修改。\n"),
                msgs(result));
        assertEquals(asList(700L), ids(asList(load(TPL, (QFilter) null))));
    }

    @Test
    void templateValidatorRefusesMissingAndMisorderedDatesAndTimes() {
        String set = t(7301, 600, 0, null, -1, null, -1);
        // In 730 the child has every date and time empty, giving four messages that name it as row
        // 2. In 731 it ends on day -1 after starting on day 0. In 732 it ends at 32400 after
        // starting at 64800 on the same day. In 733, 602 starts at day 0, 32400, before its
        // predecessor 601 ends at day 0, 64800.
        OperationResult result = save(TPL,
                tpl(730, set, t(7302, 601, 7301, null, -1, null, -1)),
                tpl(731, set, t(7312, 601, 7301, 0, 32400, -1, 64800)),
                tpl(732, set, t(7322, 601, 7301, 0, 64800, 0, 32400)),
                tpl(733, set, t(7332, 601, 7301, -1, 32400, 0, 64800), t(7333, 602, 7301, 0, 32400, 0, 64800, 601)));

        assertEquals(asList("任务明细第2行计划开始日期不可为空。\n任务明细第2行计划开始时间不可为空。\n"
                        + "任务明细第2行计划结束日期不可为空。\n任务明细第2行计划结束时间不可为空。\n",
                "结账任务“凭证过账”的计划开始日期应早于计划结束日期，请检查修改。\n",
                "结账任务“凭证过账”的计划开始时间应早于计划结束时间，请检查修改。\n",
                "结账任务“期末结账”的计划开始时间应不早于前置任务“凭证过账”的计划结束时间，请检查修改。\n"), msgs(result));
        assertEquals(asList(700L), ids(asList(load(TPL, (QFilter) null))));
    }

    @Test
    void templateSaveNormalisesTheTaskTree() {
        // The save is expected to rewrite the tree: set row 7111 loses its days, times and
        // pre-task; row 7112 with pid 0 is hung under 7111; 7113 drops pre-task 611, which has no
        // row here; and row 7114 of set 610, having no children, is removed.
        OperationResult result = save(TPL, tpl(711, t(7111, 600, 0, 1, 100, 2, 200, 610),
                t(7112, 601, 0, -2, 32400, -1, 64800), t(7113, 602, 7111, 0, 32400, 0, 64800, 601, 611),
                t(7114, 610, 0, null, -1, null, -1)));

        assertTrue(result.isSuccess(), messages(result));
        assertEquals(asList("7111:600:0:null:-1:null:-1:[]", "7112:601:7111:-2:32400:-1:64800:[]",
                "7113:602:7111:0:32400:0:64800:[601]"), templateRows(711));

        // one save of two templates: 713 has no row of set 600, so its 602 takes no row of 712's
        OperationResult two = save(TPL, tpl(712, t(7121, 600, 0, null, -1, null, -1), t(7122, 601, 7121, -2, 32400, -1, 64800)),
                tpl(713, t(7131, 602, 0, 0, 32400, 0, 64800)));
        // Template 713's only row is child 602 with pid 0. Its parent is looked up only within
        // 713, not in 712 of the same save, so 713 is refused while 712 is stored as given.
        assertEquals(asList("结账任务”期末结账“的任务集不存在，请检查修改。\n"), msgs(two));
        assertNull(load(TPL, 713));
        assertEquals(asList("7121:600:0:null:-1:null:-1:[]", "7122:601:7121:-2:32400:-1:64800:[]"), templateRows(712));
    }

    // ---- helpers

    /** A flow of org 101 in plan 900 (month-end) or 901 (day-end). */
    private static String flow(long id, long plan, String status, String... rows) {
        return "{'id':" + id + ",'plan':" + plan + ",'org':101,'flowstatus':'" + status
                + "','flowdate':'2026-11-01','taskentry':[" + String.join(",", rows) + "]}";
    }

    /** A task row of org 101 and book type 400, executor 2; times from me(...) or de(...). */
    private static String row(long id, long task, long pid, String times) {
        // Here pid 0 marks a top-level row; times is appended raw, so it must be empty or begin
        // with a comma.
        return "{'id':" + id + ",'tasknumber':" + task + ",'pid':" + pid + ",'eorg':101,'ebizorg':101,'executor':2,"
                + "'type':'bd_accountbookstype','bizbooktype':400" + times + "}";
    }

    /** Month-end times: start and end on those days of 2026-11, 0 for none. */
    private static String me(int start, int end) {
        // Days are appended after a fixed 0, so only single-digit days work: me(2, 3) gives days
        // 02 and 03. A zero omits the key, which the validator reports as missing.
        return (start > 0 ? ",'starttime':'2026-11-0" + start + "'" : "") + (end > 0 ? ",'endtime':'2026-11-0" + end + "'" : "");
    }

    private static String de(int start, int end) {
        // Both keys are always written as raw numbers; as flow 963 shows, -1 is reported as a
        // missing start.
        return ",'startdaytime':" + start + ",'enddaytime':" + end;
    }

    /** A pre-task record of a flow's row: pairs of a predecessor's row id and task. */
    private static String pre(long flow, long row, long... others) {
        // The others array is read in pairs, so its length must be even; an odd length throws
        // ArrayIndexOutOfBoundsException at others[i + 1].
        StringBuilder s = new StringBuilder("{'flowid':" + flow + ",'taskrowid':" + row + ",'entryentity':[");
        for (int i = 0; i < others.length; i += 2) {
            s.append(i > 0 ? "," : "").append("{'othertaskid':").append(others[i]).append(",'tasknumber':").append(others[i + 1]).append('}');
        }
        return s.append("]}").toString();
    }

    /** A child task of set 600 (source system 1, business system 300), 01:00 to 02:00; extra overrides. */
    private static String task(long id, String extra) {
        // Defaults run from day 0 at 3600 to day 0 at 7200. The tests rely on a key repeated in
        // extra, which comes later in the text, overriding the default.
        return "{'id':" + id + ",'name':'任务" + id + "','tasktype':'3','enable':'1','virtualtask':600,'group':1,'bizsystem':300,"
                + "'startdate':0,'starttime':3600,'enddate':0,'endtime':7200" + extra + "}";
    }

    private static String tpl(long id, String... rows) {
        return "{'id':" + id + ",'checkouttype':'1','taskentry':[" + String.join(",", rows) + "]}";
    }

    private static String t(long id, long task, long pid, Integer sd, int st, Integer ed, int et, long... pre) {
        // A null sd or ed prints as null. The pre ids go through Arrays.toString, so 601, 611
        // becomes [601, 611] and no ids give [].
        return "{'id':" + id + ",'task':" + task + ",'pid':" + pid + ",'startdate':" + sd + ",'starttime':" + st
                + ",'enddate':" + ed + ",'endtime':" + et + ",'pretasks':" + Arrays.toString(pre) + "}";
    }

    private static OperationResult save(String entity, String... rows) {
        // Every object goes through one save call, which is why the validator tests read messages
        // of several objects from one result.
        return run(entity, "save", Arrays.stream(rows).map(r -> newRow(entity, r)).toArray(DynamicObject[]::new));
    }

    private static List<String> msgs(OperationResult result) {
        // Each info entry yields one string, so several messages about one object can share an
        // entry, joined by newlines.
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(toList());
    }

    private static List<Long> ids(List<DynamicObject> rows) {
        // Ids are sorted so the assertions do not depend on load order.
        return rows.stream().map(r -> r.getLong("id")).sorted().collect(toList());
    }

    private static List<String> preRecords() {
        // Each record renders as row id, then > and the predecessor row ids; records are sorted as
        // strings.
        return Arrays.stream(load(PRE, (QFilter) null)).map(p -> p.getLong("taskrowid") + ">" + p.getDynamicObjectCollection("entryentity")
                .stream().map(e -> e.getLong("othertaskid")).collect(toList())).sorted().collect(toList());
    }

    private static List<String> services(long task) {
        // Service rows keep their stored order, unsorted, so the expected lists follow the order
        // in which they were saved.
        return load(TASK, task).getDynamicObjectCollection("entryentity").stream().map(s -> s.getLong("service_id") + ">"
                + s.getDynamicObjectCollection("preservice").stream().map(p -> p.getLong("fbasedataid_id")).collect(toList()))
                .collect(toList());
    }

    private static String enables() {
        // Sorting as strings gives numeric order here only because every seeded id has three
        // digits.
        return Arrays.stream(load(TASK, (QFilter) null)).map(t -> t.getLong("id") + ":" + t.getString("enable")).sorted()
                .collect(joining(" "));
    }

    private static List<String> templateRows(long id) {
        // Here r.get is used rather than getLong so that unset day offsets print as null instead
        // of 0.
        return load(TPL, id).getDynamicObjectCollection("taskentry").stream().map(r -> r.getLong("id") + ":" + r.getLong("task_id")
                + ":" + r.getLong("pid") + ":" + r.get("startdate") + ":" + r.get("starttime") + ":" + r.get("enddate") + ":"
                + r.get("endtime") + ":" + r.getDynamicObjectCollection("pretasks").stream().map(p -> p.getLong("fbasedataid_id"))
                .collect(toList())).collect(toList());
    }
}
