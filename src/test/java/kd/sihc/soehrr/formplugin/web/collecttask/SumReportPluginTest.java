/*
 * Drives the summary list and the summary form of the sumreport scenario: setting the final
 * version, the data check, export, and the drill from a summary cell into each unit's share and
 * its detail lists. The private run helper loads the scenario and replays a string of JSON steps.
 * Each assertion then reads the resulting view, the DataStore stub or the captured trace output.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.ScenarioHost;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;
import kd.bos.stub.ListView;
import kd.sihc.soehrr.formplugin.web.rpttpl.RptTplFormPluginTest;

class SumReportPluginTest {

    /**
     * steps is the body of a JSON array of actions such as selectList, op, link, change or spread
     * callbacks, applied in order; "in" paths address forms opened by earlier steps, separated by
     * slashes.
     */
    private static FormView run(String steps) throws IOException {
        return RptTplFormPluginTest.run(CollectTaskPluginTest.scenario("sumreport.json"), steps);
    }

    @Test
    void theSummaryListJoinsTheUnitsKeepsOneFinalVersionChecksAndOpensASummary() throws IOException {
        // Messages are collected in step order. The final read-back has 1101 final and 1102 not,
        // even though the change step had marked 1102 final, so setting 1101 leaves a single final
        // version.
        ListView view = (ListView) run("""
            {"selectList": [1101, 1102]}, {"op": "setfinalvarsion"}, {"selectList": [1102]}, {"op": "setfinalvarsion"},
            {"change": {"soehrr_sumreports": [{"id": 1102, "sumstatus": "0", "isfinalversion": true}]}},
            {"selectList": [1101]}, {"op": "setfinalvarsion"}, {"op": "setfinalvarsion"}, {"op": "gzwdatacheck"},
            {"link": "number", "row": 1102}""");
        // The units of the first row are joined with a full-width semicolon into sumorgstext.
        assertEquals("华东公司；华南代填中心；西北公司", view.rows().get(0).get("sumorgstext"));
        assertEquals(List.of("仅支持一条数据操作。", "仅“生效中”的汇总数据支持设置最终版本。", "已经是“最终版本”，请不要重复设置。", "校核通过。"), view.messages);
        assertEquals(List.of(true, false), List.of(1101L, 1102L).stream().map(id -> DataStore.load("soehrr_sumreports", id).getBoolean("isfinalversion")).toList());
        assertEquals(List.of("soehrr_sumreports"), view.shown.stream().map(FormView::getEntityId).toList());
    }

    @Test
    void aSavedSummaryOpensReadOnlyAndItsCellsDrillIntoEachUnitsShareAndDetailData() throws IOException {
        FormView view = run("""
            {"link": "number", "row": 1101}, {"in": "soehrr_sumreports", "op": "export"},
            {"in": "soehrr_sumreports", "spread": "callback", "method": "linkCallBack", "r": 1, "c": 1},
            {"in": "soehrr_sumreports/soehrr_penetrateview", "link": "fillvaluelink", "row": 0},
            {"in": "soehrr_sumreports/soehrr_penetrateview", "link": "fillvaluelink", "row": 1},
            {"in": "soehrr_sumreports/soehrr_penetrateview", "op": "viewfilltask"},
            {"in": "soehrr_sumreports/soehrr_penetrateview", "op": "viewrevdata"},
            {"in": "soehrr_sumreports/soehrr_penetrateview/bos_list", "op": "export_from_list_hr"}""");
        // A saved summary opens with its save button hidden.
        assertEquals(Boolean.FALSE, ScenarioHost.shownForm(view, "soehrr_sumreports").visible.get("bar_save"));
        assertTrue(RptTplFormPluginTest.out.contains("exportExcelFile [{\"fileName\":\"汇总版本-1_"));
        FormView drill = ScenarioHost.shownForm(view, "soehrr_penetrateview");
        // The fillvalue column of the drill rows adds up to 20, and the same total is passed to
        // the drill form as the sumValue custom param, as a string.
        assertEquals(20L, drill.getModel().getEntryEntity("entryentity").stream().mapToLong(row -> row.getLong("fillvalue")).sum());
        assertEquals("20", drill.getFormShowParameter().getCustomParam("sumValue"));
        // Following row 0's link lists two records and row 1's lists three; the third row of the
        // second list carries only name and number.
        assertEquals(List.of(1L, 2L), drill.shown.get(0).listed);
        assertEquals(List.of(1L, 2L, 5L), drill.shown.get(1).listed);
        assertEquals(Map.of("name", "孙八", "number", "E005"), ((ListView) drill.shown.get(1)).rows().get(2));
        assertTrue(RptTplFormPluginTest.out.contains(".xlsx: [姓名, 员工工号], 3 rows"));
        // Both messages land on the drill form: a refusal for the proxy-fill unit row and a
        // no-selection message for the row-less operations.
        assertEquals(List.of("“代填单位”不支持反查明细数据。", "请选择要执行的数据。"), drill.messages);
        // A second run drills from cell row 2, column 1, whose data counts as modified, so
        // following its link is refused.
        drill = ScenarioHost.shownForm(run("""
            {"link": "number", "row": 1101},
            {"in": "soehrr_sumreports", "spread": "callback", "method": "linkCallBack", "r": 2, "c": 1},
            {"in": "soehrr_sumreports/soehrr_penetrateview", "link": "fillvaluelink", "row": 0}"""), "soehrr_penetrateview");
        assertEquals(List.of("数据已经被修改，不支持反查明细数据。"), drill.messages);
    }
}
