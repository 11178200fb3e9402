/*
 * Drives the check-out view, member, integration and business-system operations through the
 * operation host, and checks their outcomes by reading the store back afterwards. Each test first
 * adds its own rows with data() and then runs operations. View saves go through saveView or
 * saveViews, which pass the schema number, the root and the node maps as operation variables.
 * structure(), flowOrgs() and executors() flatten stored rows into one string each, so a single
 * assertEquals compares a whole tree, set or entry list. The base class reloads base.json before
 * every test, so rows added in one test never reach another.
 */
package kd.fi.fcc.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

/**
 * Jobs 15-21: the check-out view (save, enable, delete), members, integrations and business
 * systems, run through the operation host on base.json.
 */
class ViewMemberIntegrationOperationsTest extends OperationTestBase {

    private static final String VIEW = "fcc_checkout_view";
    private static final String SCHEMA = "bos_org_viewschema";
    private static final String NODE = "bos_org_structure";
    private static final String FLOW = "fcc_checkout_flow_detail";
    /**
     * The rootnode variable is a JSON array of strings: root org 100 first, then an empty second
     * element.
     */
    private static final String ROOT = "[\"100\",\"\"]";
    /**
     * View 20's nodes in base.json, in structure()'s org:parent:longnumber:isleaf form. Root 100
     * shows parent 0 because an unset reference reads 0 through its _id name. Several tests expect
     * view 10 to keep this same tree.
     */
    private static final String BASE_TREE_20 = "100:0:G01:false 101:100:G01!G0101:true 102:100:G01!G0102:true";

    /** Orgs 103 and 104, in no view; plan 900 (month-end, not released) and 901 (released). */
    private static void orgsAndPlans() {
        // Tests that create flows expect them under plan 900 only; plan 901, with status B, never
        // gets one.
        data("{\"bos_org\":[{\"id\":103,\"number\":\"G0103\",\"name\":\"广州公司\",\"enable\":\"1\"},"
                + "{\"id\":104,\"number\":\"G0104\",\"name\":\"深圳公司\",\"enable\":\"1\"}],"
                + "\"fcc_checkout_plan\":[{\"id\":900,\"number\":\"P2026-11\",\"name\":\"2026-11\",\"method\":\"1\","
                + "\"month\":\"2026-11-01\",\"planstatus\":\"A\"},{\"id\":901,\"number\":\"P2026-10\",\"name\":\"2026-10\","
                + "\"method\":\"1\",\"month\":\"2026-10-01\",\"planstatus\":\"B\"}]}");
    }

    /** An empty flow of plan 900 for the org. */
    private static void emptyFlow(long id, long org) {
        // A flow with tasknum 0 and no task entries. It marks an org that already has a flow of
        // plan 900, so tests can check that no second flow is made for it.
        data("{\"fcc_checkout_flow_detail\":[{\"id\":" + id + ",\"plan\":900,\"org\":" + org
                + ",\"flowstatus\":\"1\",\"billstatus\":\"A\",\"tasknum\":0,\"flowdate\":\"2026-11-01\"}]}");
    }

    /**
     * The name is 视图 followed by the number, which the first test expects to be copied onto the
     * schema.
     */
    private static DynamicObject newView(String number, String enable) {
        return newRow(VIEW, "{\"number\":\"" + number + "\",\"name\":\"视图" + number + "\",\"enable\":\"" + enable + "\"}");
    }

    private static OperationResult saveView(DynamicObject view, String save, String delete) {
        return saveViews(new DynamicObject[]{view}, save, delete);
    }

    /**
     * One set of variables serves every view of the save, and viewschemanumber comes from the
     * first view only. savenode is a JSON object mapping each child org id to its parent org id.
     * deletenode is a JSON array of org ids.
     */
    private static OperationResult saveViews(DynamicObject[] views, String save, String delete) {
        return run(VIEW, "save", views, "viewschemanumber=" + views[0].getString("number"), "rootnode=" + ROOT,
                "savenode=" + save, "deletenode=" + delete);
    }

    /**
     * Every stored view with this number; after a successful save the tests expect exactly one.
     */
    private static DynamicObject[] views(String number) {
        return load(VIEW, new QFilter("number", "=", number));
    }

    /** The nodes of a view schema, "org:parent:longnumber:isleaf", sorted. */
    private static String structure(long viewId) {
        // Reads org_id and parent_id, so the values come back as ids rather than loaded org rows.
        // Sorting makes the string independent of storage order, and a view with no nodes gives an
        // empty string.
        return Arrays.stream(load(NODE, new QFilter("view", "=", viewId)))
                .map(n -> n.getLong("org_id") + ":" + n.getLong("parent_id") + ":" + n.getString("longnumber") + ":" + n.getBoolean("isleaf"))
                .sorted().collect(Collectors.joining(" "));
    }

    /** The org of each flow of the plan, sorted. */
    private static String flowOrgs(long planId) {
        // An empty string means the plan has no flow, as asserted for plan 901.
        return Arrays.stream(load(FLOW, new QFilter("plan", "=", planId)))
                .map(f -> String.valueOf(f.getLong("org_id"))).sorted().collect(Collectors.joining(","));
    }

    /**
     * The executors are left in entry order, unsorted, so each position stays tied to its row. For
     * example, "3,3,3,1" for flow 920 means the rows of task set 600 and tasks 601 and 602
     * changed, while the added task 603 row kept user 1.
     */
    private static String executors(long flowId) {
        return load(FLOW, flowId).getDynamicObjectCollection("taskentry").stream()
                .map(r -> String.valueOf(r.getLong("executor_id"))).collect(Collectors.joining(","));
    }

    /**
     * Counts every row of the entity through an unfiltered load.
     */
    private static int count(String entity) {
        return load(entity, (QFilter) null).length;
    }

    // ---- one test per job

    @Test
    void viewSaveNewMirrorsTheViewAsASchemaOfTheSameIdWithItsNodes() {
        // savenode puts 101 and 102 under root 100, which is the same tree as view 20.
        OperationResult r = saveView(newView("FCCV02", "0"), "{\"101\":\"100\",\"102\":\"100\"}", "[]");

        assertTrue(r.isSuccess(), messages(r));
        DynamicObject[] saved = views("FCCV02");
        assertEquals(1, saved.length);
        long id = saved[0].getLong("id");
        // The schema is looked up by the view's own id, so the save must create it under that id.
        DynamicObject schema = load(SCHEMA, id);
        assertNotNull(schema, "the schema has the view's id");
        assertEquals("FCCV02", schema.getString("number"));
        assertEquals("视图FCCV02", schema.getString("name"));
        assertEquals(BASE_TREE_20, structure(id));
        // View 20 is checked as well, so the save must not have touched another schema's nodes.
        assertEquals(BASE_TREE_20, structure(20));
    }

    @Test
    void viewEnableRefusesTwoViewsOrASecondEnabledViewThenEnablesAndCreatesFlows() {
        orgsAndPlans();
        // Org 101 already has a flow of plan 900.
        emptyFlow(910, 101);
        // View 30 and its schema 30 have root 100 with leaves 101 and 103. Org 103 is in no other
        // view and has no flow yet.
        data("{\"fcc_checkout_view\":[{\"id\":30,\"number\":\"FCCV02\",\"name\":\"新视图\",\"enable\":\"0\"}],"
                + "\"bos_org_viewschema\":[{\"id\":30,\"number\":\"FCCV02\",\"name\":\"新视图\",\"viewtype\":\"10\"}],"
                + "\"bos_org_structure\":[{\"id\":31,\"view\":30,\"org\":100,\"isleaf\":false,\"longnumber\":\"G01\",\"enable\":true},"
                + "{\"id\":32,\"view\":30,\"org\":101,\"parent\":100,\"isleaf\":true,\"longnumber\":\"G01!G0101\",\"enable\":true},"
                + "{\"id\":33,\"view\":30,\"org\":103,\"parent\":100,\"isleaf\":true,\"longnumber\":\"G01!G0103\",\"enable\":true}]}");

        // Enabling two ids at once gives one error per view, two in all. The joined text starts
        // with the one-enabled-view refusal.
        OperationResult two = run(VIEW, "enable", new long[]{20, 30});
        assertFalse(two.isSuccess());
        assertEquals(2, two.getAllErrorOrValidateInfo().size());
        assertTrue(messages(two).startsWith("只允许有一个“已启用”的结账组织视图，请重新选择数据。"), messages(two));

        // View 20 is enabled in base.json, so enabling 30 alone is refused. The asserts that
        // follow check that nothing changed and no flow was made.
        OperationResult second = run(VIEW, "enable", 30);
        assertFalse(second.isSuccess());
        assertEquals("系统已存在可用的结账组织视图，不允许启用。", messages(second));
        assertEquals("0", load(VIEW, 30).getString("enable"));
        assertEquals("101", flowOrgs(900));

        // Stores view 20 again with enable 0, so the next enable has no enabled rival.
        data("{\"fcc_checkout_view\":[{\"id\":20,\"number\":\"FCCV01\",\"name\":\"结账组织视图\",\"enable\":\"0\"}]}");
        OperationResult r = run(VIEW, "enable", 30);

        assertTrue(r.isSuccess(), messages(r));
        assertEquals("1", load(VIEW, 30).getString("enable"));
        assertEquals("101,103", flowOrgs(900), "a flow for the leaf without one, none twice");
        assertEquals("", flowOrgs(901), "a released plan gets none");
        // The flow made for 103 is expected to start like emptyFlow's rows: status 1, bill status
        // A, no tasks, and a flow date equal to plan 900's month.
        DynamicObject flow = load(FLOW, new QFilter("org", "=", 103L))[0];
        assertEquals("1", flow.getString("flowstatus"));
        assertEquals("A", flow.getString("billstatus"));
        assertEquals(0, flow.getInt("tasknum"));
        assertEquals("2026-11-01", new SimpleDateFormat("yyyy-MM-dd").format(flow.getDate("flowdate")));
    }

    @Test
    void viewDeleteDeletesItsSchemaAndNodesOnly() {
        // Deleting view 20 must remove its schema and nodes, while schema 10 and its identical
        // tree stay.
        OperationResult r = run(VIEW, "delete", 20);

        assertTrue(r.isSuccess(), messages(r));
        assertNull(load(VIEW, 20));
        assertNull(load(SCHEMA, 20));
        assertEquals("", structure(20));
        assertNotNull(load(SCHEMA, 10));
        assertEquals(BASE_TREE_20, structure(10));
    }

    @Test
    void membersSaveSetsTheExecutorsOfTheOrgsFlowsThroughTheFlowSaveOrRefusesANonLeafOrg() {
        // The data below appends task row 9204 to flow 920 by replacing the only "]}" in
        // taskFlow's text, the one that closes its entry list. Flow 921, for org 102, keeps the
        // plain three rows.
        orgsAndPlans();
        // flow 920 also holds a row of task 603, of business system 301, which has no member in the bill
        data("{\"fcc_bizsystem\":[{\"id\":301,\"type\":\"bd_accountbookstype\",\"status\":\"C\",\"masterid\":301}],"
                + "\"fcc_checkout_task\":[{\"id\":603,\"name\":\"报表出具\",\"tasktype\":\"2\",\"virtualtask\":600,\"bizsystem\":301}],"
                + "\"fcc_checkout_flow_detail\":[" + taskFlow(920, 101).replace("]}", "," + row(9204, 603, 9201, 101) + "]}") + ","
                + taskFlow(921, 102) + "],\"fcc_checkout_pretasks\":[{\"id\":930,\"flowid\":920,\"taskrowid\":9999}]}");

        // Root org 100 is not a leaf, so this bill must be refused. Nothing is saved, and flow
        // 920's executors stay as they were.
        DynamicObject refused = newRow("fcc_checkout_user", "{\"org\":100,\"createorg\":100,"
                + "\"fcc_checkout_members\":[{\"businesssystem\":300,\"member\":3}]}");
        OperationResult no = run("fcc_checkout_user", "save", new DynamicObject[]{refused});
        assertFalse(no.isSuccess());
        assertEquals("只有叶子节点的组织才能保存。", messages(no));
        // Bill 800 from base.json is the only member bill.
        assertEquals(1, count("fcc_checkout_user"));
        assertEquals("1,1,1,1", executors(920));

        DynamicObject member = load("fcc_checkout_user", 800);
        // Sets user 3 on the first member row of bill 800, org 101's bill. The executors of org
        // 101's flow rows are expected to follow this change.
        member.getDynamicObjectCollection("fcc_checkout_members").get(0).set("member", 3L);
        OperationResult r = run("fcc_checkout_user", "save", new DynamicObject[]{member});

        assertTrue(r.isSuccess(), messages(r));
        assertEquals(3L, load("fcc_checkout_user", 800).getDynamicObjectCollection("fcc_checkout_members").get(0).getLong("member_id"));
        assertEquals("3,3,3,1", executors(920), "the row of business system 301 keeps its executor");
        assertEquals("1,1,1", executors(921), "another org's flow is left alone");
        // Pre-task record 930 points at task row 9999, which no flow row has. Its removal shows
        // that the flow save operation itself ran.
        assertNull(load("fcc_checkout_pretasks", 930), "the flow save operation ran: stale pre-task record gone");
    }

    /** A flow of plan 900 for the org: task set 600 with tasks 601 and 602, executor user 1. */
    private static String taskFlow(long id, long org) {
        // Row ids come from the flow id. For flow 920 they are 9201 (task set 600, pid 0), then
        // 9202 (task 601) and 9203 (task 602), both children of 9201. tasknum 2 counts the two
        // task rows.
        return "{\"id\":" + id + ",\"plan\":900,\"org\":" + org + ",\"flowstatus\":\"1\",\"billstatus\":\"A\",\"tasknum\":2,"
                + "\"flowdate\":\"2026-11-01\",\"taskentry\":[" + row(id * 10 + 1, 600, 0, org) + ","
                + row(id * 10 + 2, 601, id * 10 + 1, org) + "," + row(id * 10 + 3, 602, id * 10 + 1, org) + "]}";
    }

    private static String row(long id, long task, long pid, long org) {
        // Every row starts with executor user 1 and status a. Only child rows (pid not 0) get a
        // start and end time; the task set row has neither.
        return "{\"id\":" + id + ",\"tasknumber\":" + task + ",\"pid\":" + pid + ",\"eorg\":" + org + ",\"ebizorg\":" + org
                + ",\"executor\":1,\"taskstatus\":\"a\""
                + (pid == 0 ? "" : ",\"starttime\":\"2026-11-28 09:00:00\",\"endtime\":\"2026-11-30 18:00:00\"") + "}";
    }

    @Test
    void integrationSaveRequiresAnIsvIdForServiceType2() {
        // An isvid of spaces counts as missing. So "blank" is expected to be refused, while
        // "given" and "local" are saved.
        DynamicObject blank = newRow("fcc_checkout_integration", "{\"name\":\"B\",\"servicetype\":\"2\",\"isvid\":\"  \"}");
        DynamicObject given = newRow("fcc_checkout_integration", "{\"name\":\"C\",\"servicetype\":\"2\",\"isvid\":\"isv01\"}");
        DynamicObject local = newRow("fcc_checkout_integration", "{\"name\":\"D\",\"servicetype\":\"1\"}");

        OperationResult r = run("fcc_checkout_integration", "save", new DynamicObject[]{blank, given, local});

        assertFalse(r.isSuccess());
        assertEquals("开发商标识不可为空，请检查修改。", messages(r));
        // The other two names belong to rows already in base.json. Only B is absent, so the
        // refusal affects the bad row alone.
        assertEquals("C,D,期末结转,结账检查", Arrays.stream(load("fcc_checkout_integration", (QFilter) null))
                .map(i -> i.getString("name")).sorted().collect(Collectors.joining(",")));
    }

    @Test
    void integrationDeleteRefusesASystemPresetRow() {
        // Row 502 is marked sysinitialize; row 500 is a base.json row without that mark.
        data("{\"fcc_checkout_integration\":[{\"id\":502,\"name\":\"预置\",\"servicetype\":\"1\",\"sysinitialize\":true}]}");

        // In one delete over both ids, only the preset row is refused; the other is still deleted.
        OperationResult r = run("fcc_checkout_integration", "delete", new long[]{500, 502});

        assertFalse(r.isSuccess());
        assertEquals("系统预置数据不可删除。", messages(r));
        assertNotNull(load("fcc_checkout_integration", 502));
        assertNull(load("fcc_checkout_integration", 500), "the other row is deleted");
    }

    @Test
    void bizSystemSaveRequiresABizAppForALocalSystem() {
        DynamicObject missing = newRow("fcc_bizsystem", "{\"type\":\"bd_accountbookstype\",\"localsys\":\"1\"}");
        DynamicObject given = newRow("fcc_bizsystem", "{\"type\":\"bd_accountbookstype\",\"localsys\":\"1\",\"bizapp\":1}");
        DynamicObject remote = newRow("fcc_bizsystem", "{\"type\":\"bd_accountbookstype\",\"localsys\":\"0\"}");

        OperationResult r = run("fcc_bizsystem", "save", new DynamicObject[]{missing, given, remote});

        assertFalse(r.isSuccess());
        assertEquals("当前业务应用不能为空。", messages(r).trim());
        DynamicObject[] all = load("fcc_bizsystem", (QFilter) null);
        // Three rows in all means both valid new rows were saved beside the stored business system
        // 300. The next line checks that no local system is left without a bizapp.
        assertEquals(3, all.length);
        assertTrue(Arrays.stream(all).noneMatch(b -> "1".equals(b.getString("localsys")) && b.getDynamicObject("bizapp") == null));
    }

    // ---- the rules the jobs rest on

    @Test
    void viewSaveEditMovesAddsAndDeletesNodesOfTheSameSchema() {
        orgsAndPlans();
        DynamicObject view = load(VIEW, 20);
        view.set("number", "FCCV09");
        view.set("name", "改名视图");

        // savenode adds 103 under 100 and moves 102 under 103, and deletenode removes 101. So
        // 102's long number becomes G01!G0103!G0102, and 103 stops being a leaf.
        OperationResult r = saveView(view, "{\"103\":\"100\",\"102\":\"103\"}", "[\"101\"]");

        assertTrue(r.isSuccess(), messages(r));
        assertEquals("改名视图", load(VIEW, 20).getString("name"));
        assertEquals("FCCV09", load(SCHEMA, 20).getString("number"), "the edit renames its own schema");
        // Still two schemas: the edit updates schema 20 instead of adding a new one.
        assertEquals(2, count(SCHEMA));
        assertEquals("100:0:G01:false 102:103:G01!G0103!G0102:true 103:100:G01!G0103:false", structure(20));
        assertEquals(BASE_TREE_20, structure(10));
        // The only new leaf is 102, which was already a leaf before the edit, so no flow is made.
        assertEquals("", flowOrgs(900), "no org is newly a leaf");
    }

    @Test
    void viewSaveOfAnEnabledViewCreatesFlowsOnlyForOrgsNewlyInIt() {
        orgsAndPlans();
        emptyFlow(910, 101);
        emptyFlow(911, 104);

        // View 20 is enabled in base.json, and 103 and 104 are newly in it.
        OperationResult edit = saveView(load(VIEW, 20), "{\"101\":\"100\",\"102\":\"100\",\"103\":\"100\",\"104\":\"100\"}", "[]");

        assertTrue(edit.isSuccess(), messages(edit));
        assertEquals("101,103,104", flowOrgs(900), "103 gets one; 102 was in the view; 104 has one");
        assertEquals("", flowOrgs(901));

        // a new view saved enabled: all its leaves are new to it
        data("{\"fcc_checkout_view\":[{\"id\":20,\"number\":\"FCCV01\",\"name\":\"结账组织视图\",\"enable\":\"0\"}]}");
        // View 20 was just disabled. The new enabled view's leaves 101 and 102 are all new to it:
        // 102 now gets a flow, and 101 keeps its single one.
        OperationResult created = saveView(newView("FCCV02", "1"), "{\"101\":\"100\",\"102\":\"100\"}", "[]");

        assertTrue(created.isSuccess(), messages(created));
        assertEquals("101,102,103,104", flowOrgs(900));

        // a disabled view's new orgs get none
        data("{\"bos_org\":[{\"id\":105,\"number\":\"G0105\",\"name\":\"杭州公司\",\"enable\":\"1\"}]}");
        // View 20 is disabled at this point, so adding 105 creates no flow.
        OperationResult disabled = saveView(load(VIEW, 20), "{\"105\":\"100\"}", "[]");
        assertTrue(disabled.isSuccess(), messages(disabled));
        assertEquals("101,102,103,104", flowOrgs(900));

        // one save of the disabled view, then the enabled one: the enabled one's new org still gets one
        data("{\"bos_org\":[{\"id\":106,\"number\":\"G0106\",\"name\":\"南京公司\",\"enable\":\"1\"}]}");
        // The shared savenode adds 106 to both views, with the disabled one saved first. The
        // enabled view's addition must still create exactly one flow for 106.
        OperationResult both = saveViews(new DynamicObject[]{load(VIEW, 20), views("FCCV02")[0]}, "{\"106\":\"100\"}", "[]");
        assertTrue(both.isSuccess(), messages(both));
        assertEquals("101,102,103,104,106", flowOrgs(900));
    }

    @Test
    void viewSaveValidatorNeedsTheVariablesAndAUniqueNumber() {
        DynamicObject[] two = {newView("FCCV03", "0"), newView("FCCV04", "0")};
        // Without viewschemanumber the save is refused with the number message. The next save
        // lacks rootnode instead.
        OperationResult noNumber = run(VIEW, "save", two, "rootnode=" + ROOT, "savenode={}", "deletenode=[]");
        assertFalse(noNumber.isSuccess());
        assertEquals("组织视图方案编码不能为空。", messages(noNumber));
        OperationResult noRoot = run(VIEW, "save", two, "viewschemanumber=FCCV03", "savenode={}", "deletenode=[]");
        assertFalse(noRoot.isSuccess());
        assertEquals("组织视图根节点不能为空。", messages(noRoot));
        // Neither refused save wrote anything: the one view and two schemas of base.json remain.
        assertEquals(1, count(VIEW));
        assertEquals(2, count(SCHEMA));

        // the fresh number first, so a check that kept the previous record's filter would pass the others
        OperationResult r = saveViews(new DynamicObject[]{newView("FCCV03", "0"), newView("FCCV01", "0"), newView("10", "0")},
                "{\"101\":\"100\"}", "[]");

        // FCCV01 repeats view 20's number, and "10" draws the clash with the business-unit view.
        // This gives one message each, in that order. Only FCCV03 is saved.
        assertFalse(r.isSuccess());
        assertEquals("编码不允许重复。\n编码和业务单元视图重复。", messages(r));
        assertEquals(2, count(VIEW));
        long id = views("FCCV03")[0].getLong("id");
        // savenode {101:100} gives FCCV03's schema just root 100 and leaf 101.
        assertEquals("100:0:G01:false 101:100:G01!G0101:true", structure(id));
        assertEquals(3, count(SCHEMA));
    }

    @Test
    void aPlatformRefusalRollsTheWholeViewSaveBack() {
        orgsAndPlans();
        DynamicObject view = load(VIEW, 20);
        view.set("name", "改名视图");
        // deletenode removes root 100 while 103 is added under it. The expected refusal undoes
        // everything, including the rename.
        OperationResult edit = saveView(view, "{\"103\":\"100\"}", "[\"100\"]");
        assertFalse(edit.isSuccess());
        assertEquals("结账组织视图", load(VIEW, 20).getString("name"));
        assertEquals(BASE_TREE_20, structure(20), "103 added before the refusal is gone");
        assertEquals("", flowOrgs(900));
    }

    @Test
    void membersValidatorNeedsAnEnabledOrgThatIsALeafOfOrgView10() {
        // 103 is a leaf of the check-out view only; 102 is a leaf of view 10 but disabled
        data("{\"bos_org_structure\":[{\"id\":24,\"view\":20,\"org\":103,\"parent\":100,\"isleaf\":true,"
                + "\"longnumber\":\"G01!G0103\",\"enable\":true}],"
                + "\"bos_org\":[{\"id\":102,\"number\":\"G0102\",\"name\":\"上海公司\",\"enable\":\"0\"},"
                + "{\"id\":103,\"number\":\"G0103\",\"name\":\"广州公司\",\"enable\":\"1\"}]}");
        // Both orgs are expected to be refused with the leaf message. 103 is a leaf only of view
        // 20, and 102 is a leaf of view 10 but was just stored as disabled.
        for (long org : new long[]{103, 102}) {
            DynamicObject member = newRow("fcc_checkout_user", "{\"org\":" + org + ",\"createorg\":" + org
                    + ",\"fcc_checkout_members\":[{\"businesssystem\":300,\"member\":3}]}");
            OperationResult r = run("fcc_checkout_user", "save", new DynamicObject[]{member});
            assertFalse(r.isSuccess(), "org " + org);
            assertEquals("只有叶子节点的组织才能保存。", messages(r));
        }
        // Only bill 800 from base.json remains.
        assertEquals(1, count("fcc_checkout_user"));
    }
}
