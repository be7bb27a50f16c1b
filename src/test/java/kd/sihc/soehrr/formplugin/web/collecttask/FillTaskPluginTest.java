/*
 * Tests the fill-task form: opening and locking the workbook, switching sheets, inserting and
 * deleting detail rows, saving, reporting, rule checks, the external data check, repulse,
 * referencing summary data, maintaining detail, fast fill, export, upload, cell links, and the
 * approval and read-only views. Scenarios are run through RptTplFormPluginTest.run, sometimes
 * after withData replaces an entity's records or asUser swaps the user. Spread interaction is
 * given as steps such as "spread edit" (zero-based row r, column c) and "spread ask" or
 * "callback". The stored results are read back from the soehrr_filltask workbook (gzip JSON) and
 * from soehrr_filltaskarea records.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;
import kd.bos.stub.ListView;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.formplugin.web.rpttpl.RptTplFormPluginTest;

class FillTaskPluginTest {

    private static FormView run(String example, String steps) throws IOException {
        return RptTplFormPluginTest.run(example, steps);
    }

    private static DynamicObject task(long id) {
        return DataStore.load("soehrr_filltask", id);
    }

    /** The values kept in a sheet's fill area of a task, {"row:col": value}. */
    private static JSONObject fillArea(long taskId, String sheet) {
        // Returns the first area record whose filltask and rpttplnum match, or null if none does.
        // Its cellvalues_tag is JSON keyed "row:col" with the same zero-based indexes as the edit
        // steps, so an edit at r 1, c 1 is stored under "1:1".
        return DataStore.loadAll("soehrr_filltaskarea").stream()
                .filter(area -> area.getLong("filltask") == taskId && sheet.equals(area.getString("rpttplnum")))
                .map(area -> JSON.parseObject(area.getString("cellvalues_tag"))).findFirst().orElse(null);
    }

    private static Object storedCell(long taskId, String sheet, int row, int col) {
        // reportcontent_tag is the saved workbook, gzip-compressed. The cell is read from the
        // named sheet by zero-based row and column.
        JSONObject workbook = JSON.parseObject(GzipTools.uncompressJson(task(taskId).getString("reportcontent_tag")));
        return ExcelUtils.getCellValue(workbook.getJSONObject("sheets").getJSONObject(sheet), row, col);
    }

    private static FormView shown(FormView view, String form) {
        // reduce((a, b) -> b) keeps the last match, so a form shown several times resolves to its
        // latest instance. orElseThrow fails the test if the form never opened.
        return view.shown.stream().filter(child -> child.getEntityId().equals(form)).reduce((a, b) -> b).orElseThrow();
    }

    private static JSONObject withData(String example, String entity, String rowsJson) throws IOException {
        JSONObject scenario = CollectTaskPluginTest.scenario(example);
        // The entity's whole record array in "data" is replaced, not appended to.
        scenario.getJSONObject("data").put(entity, JSON.parseArray(rowsJson));
        return scenario;
    }

    /** An example scenario run by another user. */
    static JSONObject asUser(String example, String user) throws IOException {
        JSONObject scenario = CollectTaskPluginTest.scenario(example);
        // The "user" object, with an id and optional permission "dims", replaces the scenario's
        // user.
        scenario.put("user", JSON.parseObject(user));
        return scenario;
    }

    @Test
    void openingSendsTheWorkbookLocksAllButTheFillAreasAndAMutexLocksAll() throws IOException {
        FormView view = run("filltask-fill.json", "");
        // The workbook sent to the client contains both sheets, T01 and T02.
        assertEquals(List.of("T01", "T02"), List.copyOf(view.client().getWorkbook("spreadap").getJSONObject("sheets").keySet()));
        // Only the fill area is unlocked: sheet index 0, starting at row 1, column 1, two rows
        // tall and one column wide.
        assertTrue(RptTplFormPluginTest.out.contains("unLockCell [{\"si\":0,\"selections\":[{\"row\":1,\"col\":1,\"rowCount\":2,\"colCount\":1}]}]"));
        assertTrue(view.visible.get("bar_save") && view.visible.get("report") && !view.visible.get("importdata"));

        JSONObject locked = CollectTaskPluginTest.scenario("filltask-fill.json");
        // A data-mutex record on task 201 held by user 9 makes the form open locked. Save, report
        // and export are hidden, and both sheets are locked.
        locked.getJSONObject("data").put("bos_datamutex", JSON.parseArray("[{\"id\": 601, \"entitynumber\": \"soehrr_filltask\", \"dataobjid\": 201, \"user\": 9}]"));
        view = RptTplFormPluginTest.run(locked, "");
        assertFalse(view.visible.get("bar_save") || view.visible.get("report") || view.visible.get("export"));
        // The expected text requires the sheet lock to be logged immediately before bar_save is
        // hidden.
        assertTrue(RptTplFormPluginTest.out.contains("lockSheet [{\"si\":[0,1]}]\n  [soehrr_filltask] visible false: bar_save"));
    }

    @Test
    void theStepButtonsMoveTheSheetAndASheetWithoutTemplateAsksNothing() throws IOException {
        FormView view = run("filltask-fill.json", """
            {"click": "filltasknextstep"}, {"set": "sheetcombo", "value": "T09"}""");
        // Next step moves from T01 to T02.
        assertTrue(RptTplFormPluginTest.out.contains("setActiveSheet [\"T02\"]"));
        // Only the output after the first "T09" is inspected, so an earlier getSpreadJson call
        // does not count.
        String unknown = RptTplFormPluginTest.out.substring(RptTplFormPluginTest.out.indexOf("T09"));
        assertFalse(unknown.contains("getSpreadJson"));
        assertEquals("T09", view.getModel().getValue("sheetcombo"));

        // a task whose unit no template of its collect task lists any more opens with no sheet bound
        JSONObject unbound = CollectTaskPluginTest.scenario("filltask-fill.json");
        // Every fill-object row is given unit 120 alone, so none of the collect task's rows lists
        // the fill task's unit. The form still opens with save visible.
        unbound.getJSONObject("data").getJSONArray("soehrr_collecttask").getJSONObject(0).getJSONArray("taskfillobjs")
                .forEach(row -> ((JSONObject) row).put("fillunits", List.of(120)));
        assertTrue(RptTplFormPluginTest.run(unbound, "").visible.get("bar_save"));
    }

    @Test
    void detailSheetRowsGrowAndShrinkTheFillAreaWithinItsLimits() throws IOException {
        FormView view = run("filltask-detail.json", """
            {"click": "filltasknextstep"}, {"spread": "ask", "method": "insertRows", "data": {"count": 2}},
            {"spread": "ask", "method": "insertRows", "data": {"count": 1500}}, {"spread": "ask", "method": "deleteRows", "data": [9]},
            {"spread": "ask", "method": "deleteRows", "data": [3]}, {"click": "filltaskpreviousstep"},
            {"spread": "ask", "method": "insertRows", "data": {"count": 1}}""");
        SheetManager sheets = SheetManager.getSheetFromView(view);
        // The fill area of T02 after the accepted insert and delete, in the "row:col:row:col" form
        // that getAreaPoint returns.
        assertEquals("1:0:3:2", RepCacheService.ins().getFillOrTotalArea(sheets.getInvokerByName("T02")).getAreaPoint());
        assertEquals(List.of("单次增行最大值999。", "仅“填报区”允许操作。", "仅明细表可插入行。"), view.messages);
    }

    @Test
    void saveKeepsTheWorkbookAndFillAreaValuesThatComeBackOnRefresh() throws IOException {
        FormView view = run("filltask-fill.json", """
            {"spread": "edit", "values": [{"r": 1, "c": 1, "v": 20}, {"r": 2, "c": 1, "v": 5}]}, {"op": "save"}, {"op": "refresh"}""");
        assertEquals(20, storedCell(201, "T01", 1, 1));
        assertEquals(JSON.parseObject("{\"1:1\": 20, \"2:1\": 5}"), fillArea(201, "T01"));
        assertEquals(5, ExcelUtils.getCellValue(view.client().getWorkbook("spreadap").getJSONObject("sheets").getJSONObject("T01"), 2, 1));
        // Saving leaves two user-input records.
        assertEquals(2, DataStore.loadAll("soehrr_fillbyuserinput").size());
    }

    @Test
    void reportSubmitsTheTaskAfterItsChecks() throws IOException {
        run("filltask-fill.json", """
            {"spread": "edit", "values": [{"r": 1, "c": 1, "v": 8}]}, {"op": "beforereport"}""");
        assertEquals("B", task(201).getString("taskstatus"));
        assertEquals("B", task(201).getString("billstatus"));
        assertEquals(8, fillArea(201, "T01").get("1:1"));

        // A detail task that has not been fast filled cannot be reported.
        assertEquals(List.of("存在明细数据，请进行“快速填数”后再进行上报。"), run("filltask-detail.json", "{\"op\": \"beforereport\"}").messages);
        JSONObject scenario = CollectTaskPluginTest.scenario("filltask-detail.json");
        // With fast fill marked done ("D") but detail changed afterwards, the first report is
        // refused with the change message. After fastautofill is confirmed, the second report
        // passes, so only one message remains.
        scenario.getJSONObject("data").getJSONArray("soehrr_filltask").getJSONObject(0).fluentPut("fastfillstatus", "D").put("ismodifyafterfill", true);
        FormView view = RptTplFormPluginTest.run(scenario, """
            {"op": "beforereport"}, {"op": "fastautofill"}, {"confirm": "Yes"}, {"op": "beforereport"}""");
        assertEquals(List.of("检测到明细数据变更，请先“快速填数”后再进行上报。"), view.messages);
        assertEquals("B", task(201).getString("taskstatus"));
    }

    @Test
    void checkRulesListTheFailingRulesOrPass() throws IOException {
        FormView view = CollectTaskPluginTest.run("filltask-fill.json");
        FormView results = shown(view, "soehrr_validatorresult");
        // The first failing rule gives its cell, sheet and expression.
        DynamicObject error = results.getModel().getEntryEntity("entryentity").get(0);
        assertEquals(List.of("B3", "T01", "T01!B3<=T01!B2"), List.of(error.getString("cell"), error.getString("form"), error.getString("comparator")));
        // The scenario's steps lead to these messages in this order.
        assertEquals(List.of("数据校验通过。", "仅“暂存”、“待重新提交”、“待重新上报”的数据允许保存。",
                "仅“暂存、待重新提交、待重新上报”的数据允许上报。", "仅“暂存、待重新提交、待重新上报”的数据允许上报。",
                "仅“已提交”、“审批中”的填报任务允许撤销。"), view.messages);
    }

    @Test
    void checkRuleFormulasTakeCellsNumbersArithmeticAndComparisons() throws IOException {
        // The four rules all belong to template version 711. An unqualified reference such as B3
        // is read on the rule's own sheet.
        JSONObject scenario = withData("filltask-fill.json", "soehrr_rpttplverrule", """
            [{"id": 1, "repentryid": 711, "tarvalue": "T01!B2", "expression": "T01!B2*2-(B3+1)/2>=T01!B3+4"},
             {"id": 2, "repentryid": 711, "tarvalue": "T01!B3", "expression": "B3<>3"},
             {"id": 3, "repentryid": 711, "tarvalue": "T01!A2", "expression": "T01!A2=0"},
             {"id": 4, "repentryid": 711, "tarvalue": "T01!B2", "expression": "T01!B2-10<T01!C9"}]""");
        FormView view = RptTplFormPluginTest.run(scenario, """
            {"spread": "edit", "values": [{"r": 1, "c": 1, "v": 5}, {"r": 2, "c": 1, "v": 3}]}, {"op": "datacheck"}""");
        List<String> failed = shown(view, "soehrr_validatorresult").getModel().getEntryEntity("entryentity").stream()
                .map(row -> row.getString("comparator")).toList();
        assertEquals(List.of("B3<>3", "T01!A2=0"), failed);
    }

    @Test
    void dataCheckShowsTheServicesFailuresOfTheFiguresAndExportsThemReformatted() throws IOException {
        FormView view = run("filltask-gzw.json", """
            {"click": "filltasknextstep"}, {"spread": "edit", "values": [{"r": 1, "c": 0, "v": "周敏"}, {"r": 2, "c": 1, "v": "出纳"}]},
            {"click": "filltaskpreviousstep"}, {"spread": "edit", "values": [{"r": 1, "c": 1, "v": 20}, {"r": 2, "c": 1, "v": "三人"}]}, {"op": "gzwdatacheck"},
            {"exportEntry": "entryentity", "in": "soehrr_gzwvalidatorresult"},
            {"spread": "edit", "values": [{"r": 2, "c": 1, "v": 3}]}, {"op": "gzwdatacheck"}, {"op": "beforereport"}, {"op": "gzwdatacheck"}""");
        DynamicObject error = shown(view, "soehrr_gzwvalidatorresult").getModel().getEntryEntity("entryentity").get(0);
        // errorrow is one-based: the edit at zero-based row 2 is reported as row 3.
        assertEquals(3, error.getInt("errorrow"));
        assertEquals("单元格B3的值“三人”不是非负数。", error.getString("comparator"));
        // The export writes the two error rows with fixed column widths.
        assertTrue(RptTplFormPluginTest.out.contains("exports entryentity: 2 rows, column widths [40, 10, 10, 140]"));
        assertEquals(List.of("校核通过。", "仅“暂存”、“待重新提交”、“待重新上报”的数据允许国资委校核。"), view.messages);
    }

    @Test
    void repulseRecordsShowAndAReportedTaskIsRepulsedFromTheTraceView() throws IOException {
        FormView view = run("filltask-trace.json", """
            {"op": "repulsebox"}, {"close": "soehrr_msgsendview"}""");
        Map<String, Object> params = shown(view, "soehrr_msgsendview").getFormShowParameter().getCustomParams();
        assertEquals(List.of(201L, "repulse"), List.of(params.get("id"), params.get("parameteroptype")));
        assertTrue(RptTplFormPluginTest.out.contains("operation refresh"));

        JSONObject scenario = CollectTaskPluginTest.scenario("filltask-trace.json");
        // Setting the task back to status "A" makes the repulse refused.
        scenario.getJSONObject("data").getJSONArray("soehrr_filltask").getJSONObject(0).put("taskstatus", "A");
        view = RptTplFormPluginTest.run(scenario, "{\"op\": \"repulsebox\"}");
        assertEquals(List.of("仅“已上报”的填报任务允许“打回”。"), view.messages);
        // rejectrecord opens the repulse records as the first shown form, listing each reason in
        // stored order.
        FormView records = run("filltask-hatch.json", "{\"op\": \"rejectrecord\"}").shown.get(0);
        assertEquals(List.of("人数有误", "缺少新进人员"), records.getModel().getEntryEntity("entryentity").stream().map(row -> row.getString("reason")).toList());
    }

    @Test
    void summaryDataIsReferencedOverTheFilledFigures() throws IOException {
        FormView view = run("filltask-hatch.json", """
            {"spread": "edit", "values": [{"r": 1, "c": 1, "v": 7}]}, {"op": "importandcoverdata"}, {"pick": [501]}, {"confirm": "Yes"}""");
        assertEquals(JSON.parseObject("{\"1:1\": 30, \"2:1\": 4}"), fillArea(204, "T01"));
        assertTrue(task(204).getBoolean("isimportdata"));
        assertTrue(view.messages.contains("引用数据成功。"));

        // With no summary records, the reference operation only gives a message.
        assertEquals(List.of("暂无汇总数据。"), RptTplFormPluginTest.run(withData("filltask-hatch.json", "soehrr_sumreports", "[]"),
                "{\"op\": \"importandcoverdata\"}").messages);
        // User 2 holds only the given permission item, which does not cover referencing data.
        view = RptTplFormPluginTest.run(asUser("filltask-hatch.json", "{\"id\": 2, \"dims\": {\"permitems\": [\"47150e89000000ac\"]}}"), "{\"op\": \"importandcoverdata\"}, {\"pick\": [501]}, {\"confirm\": \"Yes\"}");
        assertEquals(List.of("无“数据填报任务”的“引用数据”权限，请联系管理员。"), view.messages);
    }

    @Test
    void maintainDetailOpensTheDetailFormAndClosingAsksToCloseBoth() throws IOException {
        FormView view = run("filltask-detail.json", """
            {"op": "maintaindetail"}, {"userClose": true}, {"confirm": "Yes"}""");
        FormView detail = shown(view, "soehrr_mttalentdetail");
        // The detail form receives the data strategy id 301.
        assertEquals(301L, detail.getFormShowParameter().getCustomParams().get("datastrategyid"));
        assertEquals(1, view.confirms.size());
        assertTrue(detail.closed && view.closed);
    }

    @Test
    void fastFillCountsTheDetailRowsOfEachRuleCellAndBlocksOtherOperationsMeanwhile() throws IOException {
        FormView view = run("filltask-detail.json", """
            {"spread": "edit", "values": [{"r": 1, "c": 1, "v": 9}]}, {"op": "save"}, {"op": "fastautofill"}, {"confirm": "Yes"}""");
        assertEquals(2, storedCell(201, "T01", 1, 1));
        assertEquals(1, storedCell(201, "T01", 2, 1));
        assertEquals(JSON.parseObject("{\"1:1\": 2, \"2:1\": 1}"), fillArea(201, "T01"));
        assertEquals("D", task(201).getString("fastfillstatus"));
        assertTrue(DataStore.loadAll("soehrr_fillbyuserinput").isEmpty());

        // A page-cache flag "fastautofill" of "true" marks fast fill as running, so save is
        // refused with the wait message.
        view.getPageCache().put("fastautofill", "true");
        view.invokeOperation("save");
        assertEquals("快速填数中，请稍后操作。", view.messages.get(view.messages.size() - 1));
    }

    @Test
    void unsubmitExportUploadAndCellLinksWithTheirPermission() throws IOException {
        FormView view = CollectTaskPluginTest.run("filltask-fill.json");
        // The scenario's own steps leave the task in status "A" and bill status "G".
        assertEquals(List.of("A", "G"), List.of(task(201).getString("taskstatus"), task(201).getString("billstatus")));
        assertTrue(RptTplFormPluginTest.out.contains("exportExcelFile [{\"fileName\":\"2027年一季度人力资源统计_"));
        // An uploaded file is stored as a bos_attachment record.
        assertEquals("人员统计表", DataStore.loadAll("bos_attachment").get(0).getString("description"));

        view = run("filltask-detail.json", """
            {"spread": "callback", "method": "linkCallBack", "r": 1, "c": 1}, {"in": "bos_list", "op": "export_from_list_hr"}""");
        ListView cell = (ListView) shown(view, "bos_list");
        // Each detail row is a map of column to value, compared in list order.
        assertEquals(List.of(Map.of("status", "在岗", "name", "张三"), Map.of("status", "在岗", "name", "李四")), cell.rows());
        assertTrue(RptTplFormPluginTest.out.contains("labeltotal setText （2）"));
        assertTrue(RptTplFormPluginTest.out.contains("exports 华东公司_人员统计表_明细数据信息_"));
        assertTrue(RptTplFormPluginTest.out.contains(".xlsx: [人员状态, 姓名], 2 rows"));
        // User 2 with only an org dimension has no permission to follow a cell link, so the
        // callback gives a message instead of a list.
        view = RptTplFormPluginTest.run(asUser("filltask-detail.json", "{\"id\": 2, \"dims\": {\"org\": [\"100\"]}}"), "{\"spread\": \"callback\", \"method\": \"linkCallBack\", \"r\": 2, \"c\": 1}");
        assertEquals(List.of("无“数据填报任务”的“47150e89000000ac”权限，请联系管理员。"), view.messages);
    }

    @Test
    void theApprovalViewLocksAllWithABusinessKeyAndTheReadOnlyViewIgnoresCallbacks() throws IOException {
        FormView view = run("filltask-approval.json", "{\"op\": \"viewflowchart\"}");
        // The approval view hides the approval-record panel but shows the flowchart button. The
        // flowchart receives each step as "name: status".
        assertFalse(view.visible.get("apprrecordflex"));
        assertTrue(view.visible.get("viewflowchart"));
        assertEquals(JSONArray.parseArray("[\"提交: 已提交\", \"人事经理审批: 审批中\"]"), JSON.toJSON(shown(view, "wf_flowchart").getFormShowParameter().getCustomParam("records")));

        // The read-only view locks both sheets, and its link callback opens no form.
        view = run("filltask-view.json", "{\"spread\": \"callback\", \"method\": \"linkCallBack\", \"r\": 1, \"c\": 1}");
        assertTrue(RptTplFormPluginTest.out.contains("lockSheet [{\"si\":[0,1]}]"));
        assertTrue(view.shown.isEmpty());
    }
}
