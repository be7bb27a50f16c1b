/*
 * Exercises the task trace page of the tasktrace scenario: its current-task list in container
 * tabpageapcur, its tree of all tasks in tabpageapall, and the actions taken from them. These
 * actions are view, send back, urge, sum and save a summary. Several tests copy the scenario JSON,
 * change one field of the seeded data or the user, and rerun it to reach another branch. The
 * helpers pick the list container and read one cell out of a spreadsheet workbook JSON.
 * ReminderMessageService.SENT and RptTplFormPluginTest.out are static state shared with other
 * tests, so message counts start with a clear.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.ScenarioHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soebs.business.domain.message.ReminderMessageService;
import kd.sihc.soehrr.business.queryservice.RepulseRecordQueryService;
import kd.sihc.soehrr.formplugin.web.rpttpl.RptTplFormPluginTest;

class TaskTracePluginTest {

    /**
     * A step that switches the tab control to the all-tasks page. It ends with a comma and a space
     * so it can prefix more steps, and those two characters are cut off when it is used alone.
     */
    private static final String TREE = "{\"tab\": \"tabap\", \"page\": \"tabpageapall\"}, ";

    private static FormView run(String steps) throws IOException {
        return RptTplFormPluginTest.run(CollectTaskPluginTest.scenario("tasktrace.json"), steps);
    }

    /**
     * The current-task list is reached as a container of the page, keyed by its page name, not as
     * a shown form.
     */
    private static FormView list(FormView view) {
        return view.containers.get("tabpageapcur");
    }

    /**
     * Walks sheets > sheet > data > dataTable > row > column and returns the cell's value. Row and
     * column keys are the string forms of the indexes, and a missing key makes fastjson return
     * null, so the next chained call throws.
     */
    private static Object cell(JSONObject workbook, String sheet, int row, int col) {
        return workbook.getJSONObject("sheets").getJSONObject(sheet).getJSONObject("data").getJSONObject("dataTable")
                .getJSONObject(String.valueOf(row)).getJSONObject(String.valueOf(col)).get("value");
    }

    @Test
    void theTracePageListsTheTasksFillTasksAndTheTreeHangsIssuedTasksUnderTheirFillTask() throws IOException {
        FormView view = run(TREE.substring(0, TREE.length() - 2));
        assertEquals(List.of(201L, 202L, 203L), list(view).listed);
        // The tree's pid column puts three rows at root and hangs the fourth under fill task 201.
        assertEquals(List.of("root", "root", "root", "201"), view.containers.get("tabpageapall").getModel()
                .getEntryEntity("treeentryentity").stream().map(row -> row.getString("pid")).toList());
        JSONObject scenario = CollectTaskPluginTest.scenario("tasktrace.json");
        // With hatchsolution set to 0 on the first fill task, the tree page shows the
        // traceallblank placeholder.
        scenario.getJSONObject("data").getJSONArray("soehrr_filltask").getJSONObject(0).put("hatchsolution", 0);
        view = RptTplFormPluginTest.run(scenario, TREE.substring(0, TREE.length() - 2));
        assertEquals(Boolean.TRUE, view.containers.get("tabpageapall").visible.get("traceallblank"));
    }

    @Test
    void aFillTaskNotYetInEffectHidesTheTraceListsToolbar() throws IOException {
        // With the seeded data the toolbar baritemap1 is visible; setting the third fill task's
        // taskstatus to E hides it.
        assertEquals(Boolean.TRUE, list(run("")).visible.get("baritemap1"));
        JSONObject scenario = CollectTaskPluginTest.scenario("tasktrace.json");
        scenario.getJSONObject("data").getJSONArray("soehrr_filltask").getJSONObject(2).put("taskstatus", "E");
        assertEquals(Boolean.FALSE, list(RptTplFormPluginTest.run(scenario, "")).visible.get("baritemap1"));
    }

    @Test
    void theTraceListShowsRowButtonsByStatusAndNeedsTheCollectTasksUnits() throws IOException {
        run("");
        // Row buttons are read from the trace output: a status A row carries urgent, and a status
        // B row carries traceview and repulsebox.
        assertTrue(RptTplFormPluginTest.out.contains("exeunit=西北公司 taskstatus=A reporttime=null [urgent]"));
        assertTrue(RptTplFormPluginTest.out.contains("taskstatus=B reporttime=") && RptTplFormPluginTest.out.contains("[traceview] [repulsebox]"));
        JSONObject scenario = CollectTaskPluginTest.scenario("tasktrace.json");
        // This user's dims grant only disunit 200 and org 100, so sumreport on 201 is refused with
        // the permission message.
        scenario.put("user", JSON.parseObject("{\"id\": 1, \"dims\": {\"disunit\": [\"200\"], \"org\": [\"100\"]}}"));
        FormView view = RptTplFormPluginTest.run(scenario, "{\"in\": \"tabpageapcur\", \"selectList\": [201]}, {\"in\": \"tabpageapcur\", \"op\": \"sumreport\"}");
        assertEquals(List.of("无“数据采集任务”的“汇总”权限，请联系管理员。"), list(view).messages);
    }

    @Test
    void sendBackRepulsesOnlyAReportedTaskWithAReasonAndKeepsTheRecord() throws IOException {
        ReminderMessageService.SENT.clear();
        // traceview on 201 opens a form. repulsebox on 203 is refused, and on 202 it opens the
        // send dialog. There, send without a reason is refused, and send after setting
        // rejectreason goes through.
        FormView view = run("""
            {"in": "tabpageapcur", "selectList": [201]}, {"in": "tabpageapcur", "op": "traceview"},
            {"in": "tabpageapcur", "selectList": [203]}, {"in": "tabpageapcur", "op": "repulsebox"},
            {"in": "tabpageapcur", "selectList": [202]}, {"in": "tabpageapcur", "op": "repulsebox"},
            {"in": "tabpageapcur/soehrr_msgsendview", "op": "send"},
            {"in": "tabpageapcur/soehrr_msgsendview", "set": "rejectreason", "value": "人数与上月不符"},
            {"in": "tabpageapcur/soehrr_msgsendview", "op": "send"}""");
        assertEquals("EDIT", list(view).shown.get(0).getFormShowParameter().getStatus().name());
        assertEquals(List.of("仅“已上报”的填报任务允许“打回”。"), list(view).messages);
        assertEquals(List.of("请按要求填写“打回原因”。"), ScenarioHost.shownForm(view, "soehrr_msgsendview").messages);
        DynamicObject task = DataStore.load("soehrr_filltask", 202L);
        // After the send back, fill task 202 holds taskstatus C and billstatus F, and a repulse
        // record keeps the reason.
        assertEquals("C", task.getString("taskstatus"));
        assertEquals("F", task.getString("billstatus"));
        assertEquals("人数与上月不符", RepulseRecordQueryService.getByTaskId(List.of(202L))[0].getString("reason"));
        // The system text of the single sent message names the user, the task and the reason.
        assertEquals("张三：2027年一季度人力资源统计已打回，原因：人数与上月不符。", ReminderMessageService.SENT.get(0).getSysContent());
    }

    @Test
    void urgeMessagesTheTasksStillToReportOnceInFiveMinutes() throws IOException {
        ReminderMessageService.SENT.clear();
        // Urging tree row 3 sends one message, and urgentall in the same run is refused as too
        // frequent. Urgent on 201 and 203 from the list then opens the dialog.
        FormView view = run(TREE + """
            {"in": "tabpageapall", "select": "treeentryentity", "rows": [3]}, {"in": "tabpageapall", "op": "urgent"},
            {"in": "tabpageapall/soehrr_msgsendview_inh", "op": "send"},
            {"in": "tabpageapall", "op": "urgentall"}, {"in": "tabpageapall/soehrr_msgsendview_inh", "op": "send"},
            {"in": "tabpageapcur", "selectList": [201, 203]}, {"in": "tabpageapcur", "op": "urgent"}""");
        // Only the first send reached SENT, addressed to 502.
        assertEquals(1, ReminderMessageService.SENT.size());
        assertEquals(List.of(502L), ReminderMessageService.SENT.get(0).getReceiverIds());
        assertEquals(List.of("操作太频繁，请五分钟后再试。"), ScenarioHost.shownForm(view.containers.get("tabpageapall"), "soehrr_msgsendview_inh").messages);
        // Of the selected 201 and 203, only 203 is passed to the dialog's id param.
        assertEquals(List.of(203L), ScenarioHost.shownForm(list(view), "soehrr_msgsendview_inh").getFormShowParameter().getCustomParam("id"));
    }

    @Test
    void summingTheReportedTasksAddsTheirFiguresAndListsTheirRows() throws IOException {
        // The pair 201 and 203 is refused because not all are reported; 201 and 202 open the
        // summary whose spreadsheet holds the sums.
        FormView view = run("""
            {"in": "tabpageapcur", "selectList": [201, 203]}, {"in": "tabpageapcur", "op": "sumreport"},
            {"in": "tabpageapcur", "selectList": [201, 202]}, {"in": "tabpageapcur", "op": "sumreport"}""");
        assertEquals(List.of("仅“已上报”的填报任务允许汇总。"), list(view).messages);
        JSONObject workbook = ScenarioHost.shownForm(view, "soehrr_sumreports").client().getWorkbook("spreadap");
        // Sheet T01 holds 20 at row 1, column 1 and 5 at row 2, column 1. Sheet T02 lists both
        // tasks' rows in rows 1 to 6 of column 0, ending with the remark row.
        assertEquals(List.of(20, 5), List.of(cell(workbook, "T01", 1, 1), cell(workbook, "T01", 2, 1)));
        assertEquals(List.of("张三", "李四", "王五", "赵六", "钱七", "备注"),
                List.of(1, 2, 3, 4, 5, 6).stream().map(row -> cell(workbook, "T02", row, 0)).toList());
        JSONObject scenario = CollectTaskPluginTest.scenario("tasktrace.json");
        // With reporttype "1" on the collect task, the same selection opens soehrr_sumlargedetail
        // rather than the spreadsheet summary.
        scenario.getJSONObject("data").getJSONArray("soehrr_collecttask").getJSONObject(0).put("reporttype", "1");
        view = RptTplFormPluginTest.run(scenario, "{\"in\": \"tabpageapcur\", \"selectList\": [201, 202]}, {\"in\": \"tabpageapcur\", \"op\": \"sumreport\"}");
        assertEquals("soehrr_sumlargedetail", list(view).shown.get(0).getEntityId());
    }

    @Test
    void aTaskOfAClassificationWithoutPeriodsOpensAndSumsWithoutThePeriodLabel() throws IOException {
        FormView view = CollectTaskPluginTest.run("tasktrace-noncyc.json");
        // The noncyc scenario opens a fill task with labelap hidden, then a summary whose T01 cell
        // at row 1, column 1 holds 20.
        assertEquals(List.of("soehrr_filltask", "soehrr_sumreports"), list(view).shown.stream().map(FormView::getEntityId).toList());
        assertEquals(Boolean.FALSE, list(view).shown.get(0).visible.get("labelap"));
        assertEquals(20, cell(list(view).shown.get(1).client().getWorkbook("spreadap"), "T01", 1, 1));
    }

    @Test
    void savingTheSummaryStoresItsCleanedWorkbookAndGoesBackToTheTracePage() throws IOException {
        // beforesave on the summary stores a soehrr_sumreports record with one entry row per fill
        // task and the name 汇总版本-1, then refreshes the trace view.
        run("""
            {"in": "tabpageapcur", "selectList": [201, 202]}, {"in": "tabpageapcur", "op": "sumreport"},
            {"in": "tabpageapcur/soehrr_sumreports", "op": "beforesave"}""");
        DynamicObject sum = DataStore.loadAll("soehrr_sumreports").get(0);
        assertEquals(List.of(201L, 202L), sum.getDynamicObjectCollection("entryentity").stream().map(row -> row.getLong("filltask")).toList());
        assertEquals("汇总版本-1", sum.getString("name"));
        // The workbook is kept gzip-compressed in trepcontent_tag; decompressed, the summed cell
        // has neither a hyperlink nor a textDecoration in its style.
        JSONObject stored = JSON.parseObject(GzipTools.uncompressJson(sum.getString("trepcontent_tag")))
                .getJSONObject("sheets").getJSONObject("T01").getJSONObject("data").getJSONObject("dataTable").getJSONObject("1").getJSONObject("1");
        assertFalse(stored.containsKey("hyperlink") || stored.getJSONObject("style").containsKey("textDecoration"));
        assertTrue(RptTplFormPluginTest.out.contains("[soehrr_tasktraceview] operation refresh done"));

        // a second statistics sheet, not shown before saving: its summed cells have no style of their own
        JSONObject scenario = CollectTaskPluginTest.scenario("tasktrace.json");
        // fluentPut returns the object so the second put chains. Giving the second template
        // rpttype 0 and collecttype 0 adds the second statistics sheet.
        scenario.getJSONObject("data").getJSONArray("soehrr_rpttpl").getJSONObject(1).fluentPut("rpttype", "0").put("collecttype", "0");
        RptTplFormPluginTest.run(scenario, """
            {"in": "tabpageapcur", "selectList": [201, 202]}, {"in": "tabpageapcur", "op": "sumreport"},
            {"in": "tabpageapcur/soehrr_sumreports", "op": "beforesave"}""");
        // Its summed cell at T02 row 1, column 1 is stored as 0.
        assertEquals(0, cell(JSON.parseObject(GzipTools.uncompressJson(DataStore.loadAll("soehrr_sumreports").get(0).getString("trepcontent_tag"))), "T02", 1, 1));
    }
}
