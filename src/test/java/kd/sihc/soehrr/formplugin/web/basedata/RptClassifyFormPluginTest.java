/*
 * Scenario tests for the report-classification form plugin, driven through ScenarioHost with a
 * JSON template whose slots are the open status, the primary key and the steps. Classification 41
 * holds strategies 61 and 63. Template 71's edit version 712 uses 63 in rapid-access row 81 and
 * reverse check 91, while row 82 uses the other version, 711.
 */
package kd.sihc.soehrr.formplugin.web.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.ScenarioHost;
import kd.bos.base.BaseShowParameter;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;
import kd.sihc.soehrr.business.queryservice.QuickFillConfigQueryService;

class RptClassifyFormPluginTest {

    private static final String DATA = """
        {"data": {
          "soehrr_datastrategy": [{"id": 61, "name": "S1", "personbizobj": "X"}, {"id": 62, "name": "S2", "personbizobj": "X"},
                                  {"id": 63, "name": "S3", "personbizobj": "Y"}],
          "soehrr_reportclassify": [{"id": 41, "number": "HR01", "name": "人力", "issysgetdata": true, "datastrategys": [61, 63]}],
          "soehrr_rpttpl": [{"id": 71, "name": "T1", "status": "C", "reportclassify": 41,
                             "entryentity": [{"id": 711, "isnowedit": false}, {"id": 712, "isnowedit": true}]}],
          "soehrr_rapidaccess": [{"id": 81, "reportconfid": 71, "repentryid": 712, "datastrategy": 63},
                                 {"id": 82, "reportconfid": 71, "repentryid": 711, "datastrategy": 63}],
          "soehrr_reversecheck": [{"id": 91, "repentryid": 712, "datastrategy": 63, "isstartcheck": true}]},
         "open": {"form": "soehrr_reportclassify", "status": "%s", "pk": %s,
                  "plugins": ["kd.sihc.soehrr.formplugin.web.basedata.RptClassifyFormPlugin"]},
         "steps": [%s]}""";

    private static FormView run(String status, String pk, String steps) {
        return ScenarioHost.run(String.format(DATA, status, pk, steps), new PrintStream(OutputStream.nullOutputStream()));
    }

    @Test
    void openShowsTheCaptionAndTheClickedStrategyReadOnly() {
        // Clicking item 63 shows that strategy read-only in flex_datashow. The first form shown
        // earlier carries 61, the first strategy of classification 41.
        FormView view = run("EDIT", "41", "{\"click\": \"listboxap\", \"item\": \"63\"}");
        assertEquals("报表分类-人力", view.getFormShowParameter().getCaption());
        assertEquals(Boolean.FALSE, view.visible.get("flex_nodata"));
        BaseShowParameter shown = (BaseShowParameter) view.containers.get("flex_datashow").getFormShowParameter();
        assertEquals("soehrr_datastrategview", shown.getFormId());
        assertEquals("63", shown.getPkId());
        assertEquals("61", ((BaseShowParameter) view.shown.get(0).getFormShowParameter()).getPkId());
    }

    @Test
    void saveRefusesABadNumberAndStrategiesSharingADataSourceThenSavesAtOnce() {
        // A number containing a colon is refused with the message about sheet names. Then
        // strategies 61 and 62, which share data source X, are refused by name, and no record is
        // stored.
        FormView view = run("ADDNEW", "null", """
            {"set": "number", "value": "HR:01"}, {"op": "presave"}, {"set": "number", "value": "HR02"},
            {"set": "datastrategys", "value": [61, 62, 63]}, {"op": "presave"}""");
        assertTrue(view.messages.get(1).startsWith("编码字段用于生成工作表名称和跨表计算"));
        assertEquals("系统取数策略“S1”、“S2”的“数据源”不能相同。", view.messages.get(view.messages.size() - 1));
        assertFalse(DataStore.ids("soehrr_reportclassify").contains(view.getModel().getDataEntity().getLong("id")));

        // With 61 and 63, whose data sources X and Y differ, presubmit stores the record in status
        // B at once, with no confirmation.
        view.getModel().setValue("datastrategys", List.of(61L, 63L));
        view.invokeOperation("presubmit");
        assertTrue(view.confirms.isEmpty());
        long id = view.getModel().getDataEntity().getLong("id");
        assertEquals("B", DataStore.load("soehrr_reportclassify", id).getString("status"));
        assertEquals(List.of(61L, 63L), QuickFillConfigQueryService.getReportClassDataStrategys(id));
    }

    @Test
    void removingAStrategyThatARuleUsesAsksFirstAndYesAppliesTheOperation() {
        // Dropping 63, which template T1 references, asks first. Answering No leaves
        // classification 41 unchanged, and the next presave asks again, so two confirmations are
        // recorded.
        FormView view = run("EDIT", "41", """
            {"set": "datastrategys", "value": [61]}, {"op": "presave"}, {"confirm": "No"}, {"op": "presave"}""");
        assertEquals(2, view.confirms.size());
        assertTrue(view.confirms.get(0).detail.startsWith("S3：已被报表模板“T1”引用"));
        assertEquals(List.of(61L, 63L), QuickFillConfigQueryService.getReportClassDataStrategys(41L));

        // Yes applies the pending change. 63 leaves the classification, rapid-access row 81 for
        // version 712 is deleted while 82 stays, reverse check 91 is switched off, template 71
        // returns to status A, and the pengdingIds cache entry is cleared.
        view.answer("Yes");
        assertEquals(List.of(61L), QuickFillConfigQueryService.getReportClassDataStrategys(41L));
        assertNull(DataStore.load("soehrr_rapidaccess", 81L));
        assertEquals(List.of(82L), DataStore.ids("soehrr_rapidaccess"));
        assertFalse(DataStore.load("soehrr_reversecheck", 91L).getBoolean("isstartcheck"));
        assertEquals("A", DataStore.load("soehrr_rpttpl", 71L).getString("status"));
        assertNull(view.getPageCache().get("pengdingIds"));
    }
}
