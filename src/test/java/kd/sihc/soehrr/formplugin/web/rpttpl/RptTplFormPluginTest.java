/*
 * Holds the shared scenario runner used by every test in this package and the quick-fill package,
 * and tests the report-template edit form. run loads an example scenario, replaces its steps with
 * the caller's fragment and runs it through ScenarioHost, capturing the printed output in out.
 * Tests then check the returned FormView, DataStore records, the compressed workbook JSON stored
 * on each version entry, and out. areas and sheets turn stored records into comparable strings and
 * JSON. Each run overwrites out, so it must be read before the next run.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.ScenarioHost;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.report.dto.RptConfRowDto;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.util.GzipTools;

public class RptTplFormPluginTest {

    /** What the last run printed. */
    public static String out;

    /** Runs the data and form of an example scenario with other steps. */
    public static FormView run(String example, String steps) throws IOException {
        // The example is read from the example folder relative to the working directory.
        return run(JSON.parseObject(Files.readString(Path.of("example", example))), steps);
    }

    /**
     * put replaces any steps already in the scenario, so callers that want the file's own steps
     * must pass them back, as the org-import test does.
     */
    public static FormView run(JSONObject scenario, String steps) {
        // Wrapping the fragment in brackets lets callers write comma-separated step objects; an
        // empty fragment gives an empty step list.
        scenario.put("steps", JSON.parseArray("[" + steps + "]"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream auto-flushes and writes UTF-8, matching the decoding below, so the Chinese
        // text in messages comes back intact.
        FormView view = ScenarioHost.run(scenario.toJSONString(), new PrintStream(bytes, true, StandardCharsets.UTF_8));
        out = bytes.toString(StandardCharsets.UTF_8);
        return view;
    }

    /**
     * Formats each area of one version as areasetting@areapoint, for example "0@1:1:2:2". Sorting
     * makes the list independent of stored order.
     */
    private static List<String> areas(long entryId) {
        return DataStore.loadAll("soehrr_rpttplarea").stream().filter(a -> a.getLong("repentryid") == entryId)
                .map(a -> a.getString("areasetting") + "@" + a.getString("areapoint")).sorted().toList();
    }

    private static JSONObject sheets(DynamicObject entry) {
        // json_tag holds the gzip-compressed workbook JSON, and only its sheets object is
        // returned.
        return JSON.parseObject(GzipTools.uncompressJson(entry.getString("json_tag"))).getJSONObject("sheets");
    }

    @Test
    void openSendsTheCurrentVersionWithItsAreasOnTheFirstStep() throws IOException {
        FormView view = run("rpttpl-edit.json", "");
        assertTrue(view.client().getWorkbook("spreadap").getJSONObject("sheets").containsKey("T01"));
        // The two area ranges of the edit example are sent with different background colours.
        assertTrue(out.contains("setCellStyle [{\"range\":\"1:1:2:2\",\"style\":{\"backColor\":\"#E2F0D9\"}}]"));
        assertTrue(out.contains("setCellStyle [{\"range\":\"3:1:1:2\",\"style\":{\"backColor\":\"#D9D9D9\"}}]"));
        assertEquals("firstpage", view.getPageCache().get("cache_tab_name"));
        assertEquals(Boolean.TRUE, view.visible.get("collecttype"));
        assertEquals(Boolean.FALSE, view.visible.get("periodtype"));
    }

    @Test
    void nextStepKeepsTheSampleUnderTheNumberAndPrevStepUnlocksIt() throws IOException {
        // Sets the number and edits cells (0,0) and (1,0) before nextstep.
        FormView view = run("rpttpl-new.json", """
            {"set": "number", "value": "T01"},
            {"spread": "edit", "values": [{"r": 0, "c": 0, "v": "单位"}, {"r": 1, "c": 0, "v": "总部"}]}, {"op": "nextstep"}""");
        DynamicObject tpl = view.getModel().getDataEntity();
        JSONObject sheet = sheets(tpl.getDynamicObjectCollection("entryentity").get(0)).getJSONObject("T01");
        // dataTable is keyed by row then column, so the value of edit r=1, c=0 is found under "1"
        // then "0".
        assertEquals("总部", sheet.getJSONObject("data").getJSONObject("dataTable").getJSONObject("1").getJSONObject("0").get("value"));
        // After nextstep the sample JSON and the working JSON are equal, and the sample is locked.
        assertEquals(tpl.getDynamicObjectCollection("entryentity").get(0).getString("samplejson_tag"),
                tpl.getDynamicObjectCollection("entryentity").get(0).getString("json_tag"));
        assertTrue(tpl.getBoolean("islocksample"));
        assertEquals("secondpage", view.getPageCache().get("cache_tab_name"));

        view.invokeOperation("prevstep");
        assertFalse(tpl.getBoolean("islocksample"));
        assertEquals("firstpage", view.getPageCache().get("cache_tab_name"));
    }

    @Test
    void areasMarkedOnTheSelectionAreSavedWithTheVersionAndDoNotOverlap() throws IOException {
        // Four selections: row -1 has no cell, 2x2 at (1,1) becomes area 0, 2x1 at (2,2) overlaps
        // that area, and 1x1 at (3,1) becomes area 3.
        FormView view = run("rpttpl-new.json", """
            {"set": "number", "value": "T01"}, {"op": "nextstep"},
            {"spread": "select", "row": -1, "col": 2, "rowCount": 1, "colCount": 1}, {"spread": "callback", "method": "setArea", "data": "0"},
            {"spread": "select", "row": 1, "col": 1, "rowCount": 2, "colCount": 2}, {"spread": "callback", "method": "setArea", "data": "0"},
            {"spread": "select", "row": 2, "col": 2, "rowCount": 2, "colCount": 1}, {"spread": "callback", "method": "setArea", "data": "3"},
            {"spread": "select", "row": 3, "col": 1, "rowCount": 1, "colCount": 1}, {"spread": "callback", "method": "setArea", "data": "3"},
            {"op": "save"}""");
        // Only the first and third selections are refused, so two areas are saved.
        assertEquals(List.of("请先选择单元格。", "所选单元格已设置为“填报区”，请先清除区域。"), view.messages);
        long entryId = view.getModel().getDataEntity().getDynamicObjectCollection("entryentity").get(0).getLong("id");
        assertEquals(List.of("0@1:1:2:2", "3@3:1:1:1"), areas(entryId));
        assertEquals("T01", DataStore.load("soehrr_rpttpl", view.getModel().getDataEntity().getPkValue()).getString("number"));
    }

    @Test
    void clearAreaAndDeleteValidatorsActOnTheSelectionOnlyAfterYes() throws IOException {
        // The first clearArea is answered No, so area 0 stays. delDataCheck is answered Yes and
        // removes rule 91. The second clearArea at (3,2) is answered Yes and removes area 3.
        run("rpttpl-edit.json", """
            {"spread": "select", "row": 1, "col": 1, "rowCount": 1, "colCount": 1},
            {"spread": "callback", "method": "clearArea"}, {"confirm": "No"},
            {"spread": "callback", "method": "delDataCheck"}, {"confirm": "Yes"},
            {"spread": "select", "row": 3, "col": 2, "rowCount": 1, "colCount": 1},
            {"spread": "callback", "method": "clearArea"}, {"confirm": "Yes"}, {"op": "save"}""");
        assertEquals(List.of("0@1:1:2:2"), areas(711));
        assertNull(DataStore.load("soehrr_rpttplverrule", 91L));
        // Rule 92 targets another cell and survives the deletion.
        assertEquals("T01!C3", DataStore.load("soehrr_rpttplverrule", 92L).getString("tarvalue"));
    }

    @Test
    void submitLocksThePageAndUnsubmitUnlocksIt() throws IOException {
        FormView view = run("rpttpl-edit.json", "{\"op\": \"submit\"}");
        assertEquals("B", DataStore.load("soehrr_rpttpl", 71L).getString("status"));
        assertTrue(out.contains("lockSheet [{\"si\":[0]}]"));
        // Submitting disables these header fields and locks the first sheet.
        assertTrue(out.contains("enable false: number,name,reportclassify,rpttype,collecttype,collecttypedet"));
        view.invokeOperation("unsubmit");
        // After unsubmit the output is read from FormView.LOG, whose lines carry the entity
        // prefix.
        assertTrue(FormView.LOG.contains("[soehrr_rpttpl] enable true: number,name,reportclassify,rpttype,collecttype,collecttypedet"));
        assertEquals(Boolean.TRUE, view.visible.get("nextstep"));
    }

    @Test
    void anEnabledReverseCheckNeedsAQuickFillColumnCondition() throws IOException {
        // The mistakes example has reverse check enabled without a quick-fill column condition, so
        // save is refused and the stored name stays.
        FormView view = run("rpttpl-mistakes.json", "{\"set\": \"name\", \"value\": \"新名称\"}, {\"op\": \"save\"}");
        assertEquals(List.of("请设置“快速填报规则”或关闭“启用反查”。"), view.messages);
        assertEquals("人员统计表", DataStore.load("soehrr_rpttpl", 71L).getString("name"));

        JSONObject scenario = JSON.parseObject(Files.readString(Path.of("example", "rpttpl-mistakes.json")));
        // Gives the first quick-fill column a filter condition; the same edit and save then pass
        // with no message.
        scenario.getJSONObject("data").getJSONArray("soehrr_rapidaccess").getJSONObject(0).getJSONArray("colentryentity")
                .getJSONObject(0).put("colcondition_tag", "{\"filterRow\":[{\"FieldName\":\"age\"}]}");
        view = run(scenario, "{\"set\": \"name\", \"value\": \"新名称\"}, {\"op\": \"save\"}");
        assertTrue(view.messages.isEmpty());
    }

    @Test
    void modifyingTheSampleYesKeepsTheRulesNoClearsThemCancelWaits() throws IOException {
        // Cancel leaves click_rpt_modify at "1", so the next nextstep asks again.
        FormView view = run("rpttpl-modify.json", """
            {"op": "nextstep"}, {"op": "rpt_modify"}, {"op": "nextstep"}, {"confirm": "Cancel"}""");
        assertEquals("1", view.getPageCache().get("click_rpt_modify"));
        view.invokeOperation("nextstep");
        // Yes clears the areas but keeps the two validation rules.
        view.answer("Yes");
        view.client().deliver();
        view.invokeOperation("save");
        assertEquals(List.of(), areas(711));
        assertEquals(2, DataStore.ids("soehrr_rpttplverrule").size());

        // No clears the areas, the validation rules and the variables.
        run("rpttpl-modify.json", """
            {"op": "nextstep"}, {"op": "rpt_modify"}, {"op": "nextstep"}, {"confirm": "No"}, {"op": "save"}""");
        assertEquals(List.of(), areas(711));
        assertEquals(0, DataStore.ids("soehrr_rpttplverrule").size());
        assertEquals(0, DataStore.ids("soehrr_rpttplvar").size());
    }

    @Test
    void auditStartsANewEditVersionWithTheRulesOfTheAuditedOne() throws IOException {
        // Auditing the edit example appends a second version.
        FormView view = run("rpttpl-edit.json", "{\"op\": \"audit\"}");
        List<DynamicObject> entries = DataStore.load("soehrr_rpttpl", 71L).getDynamicObjectCollection("entryentity");
        assertEquals(2, entries.size());
        assertFalse(entries.get(0).getBoolean("isnowedit"));
        long newEntry = entries.get(1).getLong("id");
        // The new version gets copies of the audited version's areas.
        assertEquals(List.of("0@1:1:2:2", "3@3:1:1:2"), areas(newEntry));
        // The sheet's active data table is switched to the new version.
        assertEquals(newEntry, SheetManager.getSheetFromView(view).getActiveDataTableManager().getRepEntryId());
    }

    @Test
    void aNewNumberRenamesTheSheetAndItsReferencesABadOneIsRefused() throws IOException {
        // "T+02" is refused; "T02" is then accepted and saved.
        FormView view = run("rpttpl-edit.json", """
            {"set": "number", "value": "T+02"}, {"set": "number", "value": "T02"}, {"op": "save"}""");
        assertTrue(view.messages.get(0).startsWith("编码字段用于生成工作表名称和跨表计算"));
        JSONObject sheets = sheets(DataStore.load("soehrr_rpttpl", 71L).getDynamicObjectCollection("entryentity").get(0));
        // The sheet key, the formula range, the rule expression and the client workbook all move
        // from T01 to T02.
        assertEquals(List.of("T02"), List.copyOf(sheets.keySet()));
        assertEquals("SUM(T02!B2:B3)", sheets.getJSONObject("T02").getJSONObject("data").getJSONObject("dataTable")
                .getJSONObject("3").getJSONObject("1").getString("formula"));
        assertEquals("T02!B2>=0", DataStore.load("soehrr_rpttplverrule", 91L).getString("expression"));
        assertTrue(view.client().getWorkbook("spreadap").getJSONObject("sheets").containsKey("T02"));
    }

    @Test
    void collectTypeTurnsFillAreasDynamicOrAsksBeforeClearingSummaryAndLockAreas() throws IOException {
        // Clears area 3, then sets collecttype to 1, which turns fill area 0 into area 2.
        run("rpttpl-edit.json", """
            {"spread": "select", "row": 3, "col": 1, "rowCount": 1, "colCount": 1},
            {"spread": "callback", "method": "clearArea"}, {"confirm": "Yes"}, {"set": "collecttype", "value": "1"}, {"op": "save"}""");
        assertEquals(List.of("2@1:1:2:2"), areas(711));

        // Answering No to the collect-type change puts the value back to 1, with one confirm
        // asked.
        FormView view = run("rpttpl-collecttype.json", """
            {"set": "collecttype", "value": "0"}, {"confirm": "No"}""");
        assertEquals("1", view.getModel().getValue("collecttype"));
        assertEquals(1, view.confirms.size());
        // The second change is answered Yes, and the confirm appears again at save with the
        // summary-area message.
        view.getModel().setValue("collecttype", "0");
        view.answer("Yes");
        view.invokeOperation("save");
        assertEquals("修改汇总方式将清空罗列汇总区，请确认", view.confirms.get(1).message);
        assertEquals(List.of("0@1:1:2:2"), areas(711));
        // The change is recorded in the custom param key_change_collecttype.
        assertEquals(Boolean.TRUE, view.getFormShowParameter().getCustomParam("key_change_collecttype"));
    }

    @Test
    void closingAfterSampleAndCollectTypeChangesAsksNothingOtherChangesAsk() throws IOException {
        // After nextstep and a confirmed collect-type change, closing asks nothing and the form
        // closes.
        FormView view = run("rpttpl-collecttype.json", """
            {"op": "nextstep"}, {"set": "collecttype", "value": "0"}, {"confirm": "Yes"}, {"userClose": true}""");
        assertTrue(view.closed);
        // A rpttype change makes close stop and print the changed field.
        view = run("rpttpl-collecttype.json", "{\"set\": \"rpttype\", \"value\": \"1\"}, {\"userClose\": true}");
        assertFalse(view.closed);
        assertTrue(out.contains("changed [rpttype]"));
    }

    @Test
    void theDialogsResultsAreSavedAsConfigsOfTheCurrentVersionAndReopenedWithIt() throws IOException {
        // runAsIs runs the dialogs example with its own steps.
        FormView view = SetQuickAccessFormPluginTest.runAsIs("rpttpl-dialogs.json");
        assertFalse(view.messages.contains("请设置“快速填报规则”或关闭“启用反查”。"));
        // Each of these configuration entities for template 71 is attached to version 711 only.
        for (String entity : List.of("soehrr_rapidaccess", "soehrr_rptabbreviation", "soehrr_reversecheck")) {
            assertEquals(List.of(711L), DataStore.loadAll(entity).stream().filter(c -> c.getLong("reportconfid") == 71L)
                    .map(c -> c.getLong("repentryid")).toList(), entity);
        }
        assertEquals("T01!C3<=T01!B3*10000", DataStore.loadAll("soehrr_rpttplverrule").stream()
                .filter(v -> "T01!C3".equals(v.getString("tarvalue"))).findFirst().orElseThrow().getString("expression"));
        // The validators dialog receives its row as a serialized RptConfRowDto under the class
        // name key.
        FormView validators = view.shown.stream().filter(f -> "soehrr_setvalidators".equals(f.getEntityId())).findFirst().orElseThrow();
        assertEquals("T01!C3>=0", ((RptConfRowDto) GzipTools.deSerializedBytes((String) validators.getFormShowParameter()
                .getCustomParam(RptConfRowDto.class.getName()))).getString("expression"));

        // Opens template 71 afresh with only RptTplFormPlugin, so what it shows comes from stored
        // records.
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("soehrr_rpttpl");
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setPkId(71L);
        FormView reopened = FormView.open(parameter, List.of(RptTplFormPlugin.class.getName()), null, false);
        // The reopened sheet has loaded all five configuration types for its version.
        assertEquals(List.of("soehrr_rapidaccess", "soehrr_reversecheck", "soehrr_rptabbreviation", "soehrr_rpttplarea",
                "soehrr_rpttplverrule"), SheetManager.getSheetFromView(reopened).getInvoker().getAllEnable().stream()
                .map(ReportCacheDto::getEntityId).distinct().sorted().toList());
        // Selecting (1,1) and calling setAbbreviation shows the abbreviation saved earlier in row
        // 1.
        reopened.client().select("spreadap", 1, 1, 1, 1);
        reopened.client().request("spreadap", "invokePluginMethod", Map.of("invokeMethod", "setAbbreviation"));
        assertEquals("总部工资", reopened.shown.get(0).getModel().getValue("dispname", 1).toString());
    }

    @Test
    void cellDialogsNeedASelectedCellOfAFillAreaAndTheReverseCheckAQuickFillRule() throws IOException {
        // setDataCheck runs with no selection, setReverseCheck without a quick-fill rule, and
        // setRapidAccess on cell (3,1) outside a fill area.
        FormView view = run("rpttpl-quickfill.json", "{\"spread\": \"callback\", \"method\": \"setDataCheck\"}, "
                + "{\"spread\": \"callback\", \"method\": \"setReverseCheck\"}, " + SetQuickAccessFormPluginTest.open(3, 1, "setRapidAccess"));
        assertEquals(List.of("请先选择单元格。", "请先设置“快速填报规则”。", "请选择填报区内的单元格。"), view.messages);
        // Each of the three is refused, so no dialog opens.
        assertTrue(view.shown.isEmpty());
    }
}
