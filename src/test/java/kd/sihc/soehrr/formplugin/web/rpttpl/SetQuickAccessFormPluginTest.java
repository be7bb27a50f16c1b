/*
 * Drives the quick fill rules dialog through recorded scenarios. Each test builds a
 * comma-separated list of step objects: a cell selection, an editor toolbar callback, then dialog
 * actions such as f7, pick, set, rowClick, grid, confirm and op. The test hands that list and an
 * example file name to the shared run, then inspects what the scenario left behind. That covers
 * the soehrr_rapidaccess form found by ScenarioHost.shownForm (its entry rows, page cache,
 * controls, messages and confirms), the rules cached on the sheet's invoker, or the records in
 * DataStore.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl;

import static kd.sihc.soehrr.formplugin.web.rpttpl.RptTplFormPluginTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import host.ScenarioHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.FilterGrid;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;
import kd.sdk.sihc.soehrr.common.report.dto.RapidAccessDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReverseCheckDto;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sihc.soehrr.business.domain.quickfill.AutoGetNumFormHelper;
import kd.sihc.soehrr.business.domain.reversecheck.ReverseCheckService;

class SetQuickAccessFormPluginTest {

    /** Selects a cell of the template and opens a dialog from the editor's toolbar. */
    static String open(int row, int col, String method) {
        // Gives two step objects with no enclosing brackets, so a caller appends more steps by
        // starting its text with ", ". Row and column are zero-based: open(1, 1, "setRapidAccess")
        // selects one cell, B2, then calls setRapidAccess.
        return "{\"spread\": \"select\", \"row\": " + row + ", \"col\": " + col + ", \"rowCount\": 1, \"colCount\": 1}, "
                + "{\"spread\": \"callback\", \"method\": \"" + method + "\"}";
    }

    /** Opens the quick-fill rules of the fill area B2:C3 and picks the strategy DS01. */
    static final String OPEN_DS01 = open(1, 1, "setRapidAccess") + """
        , {"in": "soehrr_rapidaccess", "f7": "datastrategy"}, {"in": "soehrr_rapidaccess", "pick": [61]}""";

    /**
     * Returns the form the scenario showed under that key, so the assertions made on it depend on
     * the dialog having been opened.
     */
    private static FormView dialog(FormView view) {
        return ScenarioHost.shownForm(view, "soehrr_rapidaccess");
    }

    /**
     * Values come back in entry row order. A field with no value stays null in the list, since
     * Stream.toList keeps null elements, and the assertNull checks rely on that.
     */
    private static List<String> column(FormView dialog, String entry, String field) {
        return dialog.getModel().getEntryEntity(entry).stream().map(row -> row.getString(field)).toList();
    }

    @Test
    void opensOneRowRulePerAreaRowAndOneColumnRulePerColumnWithTheStoredRulesMerged() throws IOException {
        // The cell B2 lies in the fill area B2:C3, so there are two area rows. "row" holds the
        // zero-based index (1, 2) and "textrow" the sheet row shown (2, 3). The stored condition
        // reaches area row 0 only, and the page cache keeps the stored rules, including one for
        // row 6, under "oldrows".
        FormView dialog = dialog(run("rpttpl-dialogs.json", open(1, 1, "setRapidAccess")));
        assertEquals(List.of("1", "2"), column(dialog, "rowentryentity", "row"));
        assertEquals(List.of("2", "3"), column(dialog, "rowentryentity", "textrow"));
        assertEquals(List.of("B", "C"), column(dialog, "colentryentity", "textcol"));
        assertTrue(column(dialog, "rowentryentity", "rowcondition_tag").get(0).contains("总部"));
        assertNull(column(dialog, "rowentryentity", "rowcondition_tag").get(1));
        assertTrue(dialog.getPageCache().getBigObject("oldrows").contains("\"row\":6"));
        assertEquals(61L, dialog.getModel().getDataEntity().getLong("datastrategy"));

        // In the detail example the dialog opened on A2 shows the delete panel and one detail
        // column entry each for 0, 1 and 2.
        dialog = dialog(run("rpttpl-quickfill-detail.json", open(1, 0, "setRapidAccess")));
        assertEquals(Boolean.TRUE, dialog.visible.get("flexpanelap_del"));
        assertEquals(List.of("0", "1", "2"), column(dialog, "detailcolentryentity", "detailcol"));
    }

    @Test
    void aRowClickKeepsTheGridInThePreviousRowAndShowsTheClickedOneOnlyOnceAStrategyIsSet() throws IOException {
        // No strategy is picked here, so the row click stores no last row index in the page cache.
        // Opening the colvview F7 is also cancelled, as the shared output shows.
        FormView view = run("rpttpl-quickfill.json", open(1, 1, "setRapidAccess") + """
            , {"in": "soehrr_rapidaccess", "rowClick": "rowentryentity", "row": 1}, {"in": "soehrr_rapidaccess", "f7": "colvview"}""");
        assertNull(dialog(view).getPageCache().get("rowentryentitylastRowIndex"));
        assertTrue(RptTplFormPluginTest.out.contains("F7 colvview cancelled"));

        // The filter is typed while area row 0 is current, then row 1 is clicked, so the 总部 filter
        // is kept on row 0. Clicking row 0 again stores row 1's untouched grid as an empty
        // filterRow and loads row 0's filter back into the grid.
        view = run("rpttpl-quickfill.json", OPEN_DS01 + """
            , {"in": "soehrr_rapidaccess", "grid": "filtergridaprow", "value": {"filterRow": [{"FieldName": "dept", "Value": "总部"}]}},
            {"in": "soehrr_rapidaccess", "rowClick": "rowentryentity", "row": 1},
            {"in": "soehrr_rapidaccess", "rowClick": "colentryentity", "row": 1},
            {"in": "soehrr_rapidaccess", "set": "caltypeview", "value": "1"}, {"in": "soehrr_rapidaccess", "f7": "colvview"},
            {"in": "soehrr_rapidaccess", "pick": [54]}, {"in": "soehrr_rapidaccess", "rowClick": "rowentryentity", "row": 0}""");
        FormView dialog = dialog(view);
        assertTrue(column(dialog, "rowentryentity", "rowcondition_tag").get(0).contains("总部"));
        assertEquals("{\"filterRow\":[]}", column(dialog, "rowentryentity", "rowcondition_tag").get(1));
        FilterGrid rowGrid = dialog.getControl("filtergridaprow");
        // The grid offers the fields of strategy 61 in this order, and its first filter row is the
        // 总部 condition restored from row 0.
        assertEquals(List.of("empnumber", "dept", "salary"), rowGrid.getFilterFieldKeys());
        assertEquals("总部", rowGrid.getFilterGridState().getFilterCondition().getFilterRow().get(0).get("Value"));
        assertEquals(List.of("1", "54"), List.of(column(dialog, "colentryentity", "caltype").get(1), column(dialog, "colentryentity", "colv").get(1)));
    }

    @Test
    void replacingTheStrategyAsksThenCancelKeepsItAndYesClearsTheRules() throws IOException {
        // Both halves share these steps up to setting strategy 62, which raises the confirm. Only
        // the answer appended after them differs.
        String rules = OPEN_DS01 + """
            , {"in": "soehrr_rapidaccess", "rowClick": "rowentryentity", "row": 1},
            {"in": "soehrr_rapidaccess", "grid": "filtergridaprow", "value": {"filterRow": [{"FieldName": "dept"}]}},
            {"in": "soehrr_rapidaccess", "rowClick": "rowentryentity", "row": 0},
            {"in": "soehrr_rapidaccess", "set": "datastrategy", "value": 62}""";
        // Cancel keeps strategy 61 with its data source, and keeps row 1's dept condition, which
        // was stored when row 0 was clicked.
        FormView dialog = dialog(run("rpttpl-quickfill.json", rules + ", {\"in\": \"soehrr_rapidaccess\", \"confirm\": \"Cancel\"}"));
        assertEquals("修改后，将清空“数据范围”、“行列规则”，关闭反查设置，确定继续？", dialog.confirms.get(0).message);
        assertEquals(61L, dialog.getModel().getDataEntity().getLong("datastrategy"));
        assertEquals("soehrr_gzreport", dialog.getModel().getValue("datasource"));
        assertTrue(column(dialog, "rowentryentity", "rowcondition_tag").get(1).contains("dept"));

        // Yes takes the data source of strategy 62, clears every row condition to null and sets
        // the cache_UpdateDatastrategy page cache flag to "1". Arrays.asList is used because
        // List.of rejects nulls.
        dialog = dialog(run("rpttpl-quickfill.json", rules + ", {\"in\": \"soehrr_rapidaccess\", \"confirm\": \"Yes\"}"));
        assertEquals("soehrr_gzxcpersonxc", dialog.getModel().getValue("datasource"));
        assertEquals(Arrays.asList(null, null), column(dialog, "rowentryentity", "rowcondition_tag"));
        assertEquals("1", dialog.getPageCache().get("cache_UpdateDatastrategy"));
    }

    @Test
    void reopenedRulesShowTheFirstRowAndColumnAndKeepThemOnSaveBack() throws IOException {
        // Only the range filter is edited before save back. The stored row and column rules shown
        // on opening must still reach the sheet.
        FormView view = run("rpttpl-dialogs.json", open(1, 1, "setRapidAccess") + """
            , {"in": "soehrr_rapidaccess", "grid": "filtergridaprange", "value": {"filterRow": [{"FieldName": "salary"}]}},
            {"in": "soehrr_rapidaccess", "op": "saveback"}""");
        // The first form shown from the editor is the rules dialog, and save back closes it.
        assertTrue(view.shown.get(0).closed);
        RapidAccessDto rapidAccess = AutoGetNumFormHelper.getRapidAccessByCache(SheetManager.getSheetFromView(view).getInvoker());
        assertTrue(rapidAccess.getRowDims().get(0).getRowCondition().contains("总部"));
        assertTrue(rapidAccess.getColIndexs().get(0).getColCondition().contains("empnumber"));
    }

    @Test
    void aReplacedStrategyReachesTheReverseCheckWithoutItsOldFields() throws IOException {
        // The mistakes example replaces strategy 61 with 62, confirms, saves the rules back, then
        // opens the reverse check from the editor.
        FormView view = run("rpttpl-dialogs-mistakes.json", OPEN_DS01 + """
            , {"in": "soehrr_rapidaccess", "set": "datastrategy", "value": 62}, {"in": "soehrr_rapidaccess", "confirm": "Yes"},
            {"in": "soehrr_rapidaccess", "grid": "filtergridapcol", "value": {"filterRow": [{"FieldName": "paylevel"}]}},
            {"in": "soehrr_rapidaccess", "op": "saveback"}, {"spread": "callback", "method": "setReverseCheck"}""");
        ReverseCheckDto reverseCheck = ReverseCheckService.ins().getReverseCheckByCache(SheetManager.getSheetFromView(view).getInvoker());
        // After the strategy change the reverse check shows no field mappings and is set to
        // strategy 62.
        assertTrue(reverseCheck.getFieldMappings().isEmpty());
        assertEquals(62L, ScenarioHost.shownForm(view, "soehrr_reversecheck").getModel().getDataEntity().getLong("datastrategy"));
    }

    @Test
    void saveBackReturnsTheRulesToTheTemplateOnceTheyPassTheChecks() throws IOException {
        // Save back runs three times. The first has no column rule data. The second has column C's
        // filter and calc type 1 but no sum field. Only the third, after picking 54 as the column
        // value, passes and closes the dialog.
        FormView view = run("rpttpl-quickfill.json", OPEN_DS01 + """
            , {"in": "soehrr_rapidaccess", "op": "saveback"}, {"in": "soehrr_rapidaccess", "rowClick": "colentryentity", "row": 1},
            {"in": "soehrr_rapidaccess", "grid": "filtergridapcol", "value": {"filterRow": [{"FieldName": "salary"}]}},
            {"in": "soehrr_rapidaccess", "set": "caltypeview", "value": "1"}, {"in": "soehrr_rapidaccess", "op": "saveback"},
            {"in": "soehrr_rapidaccess", "f7": "colvview"}, {"in": "soehrr_rapidaccess", "pick": [54]},
            {"in": "soehrr_rapidaccess", "op": "saveback"}""");
        FormView dialog = view.shown.get(0);
        // Each failed save back adds one message to the dialog in order, and the success message
        // goes to the editor view.
        assertEquals(List.of("请按要求设置“列规则数据”。", "列号“C列”未设置“求和字段”，请按规则填写“求和字段”。"), dialog.messages);
        assertTrue(dialog.closed);
        assertEquals(List.of("快速填报规则设置成功。"), view.messages);
        RapidAccessDto rapidAccess = AutoGetNumFormHelper.getRapidAccessByCache(SheetManager.getSheetFromView(view).getInvoker());
        assertEquals(54L, rapidAccess.getColIndexs().get(1).getColValue());

        // In the detail example, saving straight after picking strategy 61 is refused for the
        // missing value field.
        view = run("rpttpl-quickfill-detail.json", open(1, 0, "setRapidAccess") + """
            , {"in": "soehrr_rapidaccess", "f7": "datastrategy"}, {"in": "soehrr_rapidaccess", "pick": [61]},
            {"in": "soehrr_rapidaccess", "op": "saveback"}""");
        assertEquals(List.of("请按要求设置“取值字段”。"), dialog(view).messages);

        // The save example runs its own recorded steps. The record stored under soehrr_rapidaccess
        // keeps entry id 711 and an empnumber column condition.
        view = runAsIs("rpttpl-quickfill-save.json");
        assertEquals(List.of("请按要求设置“列规则数据”。"), view.messages);
        DynamicObject saved = DataStore.loadAll("soehrr_rapidaccess").get(0);
        assertEquals(711L, saved.getLong("repentryid"));
        assertTrue(saved.getDynamicObjectCollection("colentryentity").get(0).getString("colcondition_tag").contains("empnumber"));
        // The returned view itself carries one area row, "2", with a 分部 condition.
        assertEquals(List.of("2"), column(view, "rowentryentity", "row"));
        assertTrue(column(view, "rowentryentity", "rowcondition_tag").get(0).contains("分部"));
    }

    /** Runs an example scenario with its own steps. */
    static FormView runAsIs(String example) throws IOException {
        // Reads example/<name> from the working folder and takes its "steps" array as JSON text.
        // It then drops the first and last characters, the brackets, to get the bracketless list
        // run expects: "[{a},{b}]" becomes "{a},{b}". A file without steps gives null here, and
        // substring then throws.
        String steps = JSON.parseObject(Files.readString(Path.of("example", example))).getString("steps");
        return run(example, steps.substring(1, steps.length() - 1));
    }
}
