/*
 * Scenario tests for the data-strategy form plugin. Each test fills one JSON template with a
 * collect-task status and a list of UI steps, and runs it through ScenarioHost on strategy 61 in
 * edit mode. It then asserts on the returned view, its model and the stub DataStore. Strategy 61
 * belongs to classification 41, which collect task 201 uses. Its mapping names field 51 twice, so
 * a save fails until one row changes.
 */
package kd.sihc.soehrr.formplugin.web.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.ScenarioHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;
import kd.sdk.sihc.soehrr.business.service.rule.IReportDataConverter;

class DataStrategyFormPluginTest {

    /** A converter plugin as a customer would write one. */
    public static class Converter implements IReportDataConverter {
    }

    /**
     * The two %s slots are the status of collect task 201 and the steps array. Fields 51 and 52
     * belong to soehrr_gzreport with sort 2 and 1, and 53 to another object. Plans 101 and 102
     * carry reportclassifyid 61; plan 103 carries 62.
     */
    private static final String DATA = """
        {"data": {
          "soehrr_reportfield": [{"id": 51, "objid": "soehrr_gzreport", "name": "F1", "sort": 2},
                                 {"id": 52, "objid": "soehrr_gzreport", "name": "F2", "sort": 1}, {"id": 53, "objid": "other"}],
          "soebs_reportplan": [{"id": 101, "type": "rapidaccess", "reportclassifyid": 61, "issyspreset": true},
                               {"id": 102, "type": "rapidaccess", "reportclassifyid": 61}, {"id": 103, "type": "rapidaccess", "reportclassifyid": 62}],
          "soehrr_datastrategy": [{"id": 61, "name": "S1", "status": "B", "personqueryobj": "soehrr_gzreportquery",
            "personbizobj": "soehrr_gzreport", "transmode": "1", "report": 101, "condition_tag": "{\\"filterRow\\":[{\\"fieldName\\":\\"hrpi_person.name\\"}]}",
            "fieldsmapping": [{"reportfield": 51}, {"reportfield": 51}], "pluginentity": [{"pluginpath": "java.lang.String"}]}],
          "soehrr_reportclassify": [{"id": 41, "datastrategys": [61]}],
          "soehrr_collecttask": [{"id": 201, "status": "%s", "reportclassify": 41}]},
         "open": {"form": "soehrr_datastrategy", "status": "EDIT", "pk": 61,
                  "plugins": ["kd.sihc.soehrr.formplugin.web.basedata.DataStrategyFormPlugin"]},
         "steps": [%s]}""";

    private static FormView run(String taskStatus, String steps) {
        // Host output is discarded; the returned view is the form after all steps have run.
        return ScenarioHost.run(String.format(DATA, taskStatus, steps), new PrintStream(OutputStream.nullOutputStream()));
    }

    private static FilterGrid grid(FormView view) {
        return view.getControl("filter_gridap");
    }

    @Test
    void changingTheQueryObjectRebuildsMappingAndGridsAndDropsItsPlans() {
        // After switching the query object away and back, the test expects exactly one message,
        // four mapping rows whose aliases equal the filter grid's field keys, and an empty
        // condition. Only plan 103 remains, so plans 101 and 102 of strategy 61 are gone.
        FormView view = run("A", "{\"set\": \"personqueryobj\", \"value\": \"soehrr_gzreportquery2\"}, {\"click\": \"report_vectorap\"},"
            + "{\"set\": \"personqueryobj\", \"value\": \"soehrr_gzreportquery\"}");
        assertEquals(List.of("未查询到可配置字段，请检查“查询配置编码”是否正确。"), view.messages);
        List<String> aliases = view.getModel().getEntryEntity("fieldsmapping").stream()
            .map(r -> r.getString("queryfieldnumber")).collect(Collectors.toList());
        assertEquals(4, aliases.size());
        assertEquals(aliases, grid(view).getFilterFieldKeys());
        assertEquals("姓名", grid(view).getFilterColumns().get(1).get("fieldCaption"));
        assertEquals("", view.getModel().getValue("condition_tag"));
        assertEquals(List.of(103L), DataStore.ids("soebs_reportplan"));
    }

    @Test
    void changingTheBusinessObjectClearsReportFieldsAndNarrowsTheirPicker() {
        // Switching the business object to other and back clears row 0's report field. Picking 53
        // and 52 on row 1 leaves 52 there. The picker listed 52 before 51, matching sort 1 before
        // 2, and left out 53.
        FormView view = run("A", "{\"set\": \"personbizobj\", \"value\": \"other\"}, {\"set\": \"personbizobj\", \"value\": \"soehrr_gzreport\"},"
            + "{\"f7\": \"reportfield\", \"row\": 1}, {\"pick\": [53, 52]}");
        assertNull(view.getModel().getValue("reportfield", 0));
        assertEquals(52L, ((DynamicObject) view.getModel().getValue("reportfield", 1)).getLong("id"));
        assertEquals(List.of(52L, 51L), view.shown.get(0).listed);
        assertEquals("soehrr_gzreport", view.getPageCache().get("biz_obj"));
    }

    @Test
    void saveChecksMappingsPluginsAndDataSourceThenStoresTheConditions() {
        String converter = Converter.class.getName();
        // Status B marks task 201 as published. The four failing saves stop, in turn, on duplicate
        // field F1, on java.lang.String not implementing the converter interface, on the changed
        // data source, and on the empty mapping left after switching the business object back. The
        // last save succeeds.
        FormView view = run("B", """
            {"op": "save"}, {"set": "reportfield", "row": 1, "value": 52}, {"op": "save"},
            {"set": "pluginpath", "row": 0, "value": "%s"}, {"set": "personbizobj", "value": "other"}, {"op": "save"},
            {"set": "personbizobj", "value": "soehrr_gzreport"}, {"op": "save"}, {"set": "reportfield", "row": 0, "value": 51},
            {"grid": "filter_gridap", "value": {"filterRow": [{"fieldName": "hrpi_person.name", "value": "Z"}]}},
            {"set": "includeresign", "value": true}, {"op": "save"}""".formatted(converter));
        assertEquals(List.of("数据源字段名称“F1”重复设置，一个字段仅允许配置一次。",
            "插件类必须实现接口“kd.sdk.sihc.soehrr.business.service.rule.IReportDataConverter”。",
            "该系统取数策略已经发布过快速填报任务，不允许修改“数据源”。", "请按要求填写“数据映射关系”。"), view.messages);
        // The stored record holds the converter path, the filter row with its value Z, and a
        // resign condition that includeresign filled with the labor-relation status field.
        DynamicObject stored = DataStore.load("soehrr_datastrategy", 61L);
        assertEquals(converter, stored.getDynamicObjectCollection("pluginentity").get(0).getString("pluginpath"));
        assertEquals("{\"filterRow\":[{\"fieldName\":\"hrpi_person.name\",\"value\":\"Z\"}]}", stored.getString("condition_tag"));
        assertTrue(stored.getString("resigncondition_tag").contains("hrpi_empentrel.laborrelstatus.name"));
        // A second run on the same store accepts an empty plugin path and saves an explicit resign
        // filter row, which then replaces the stored resign condition.
        run("B", """
            {"set": "reportfield", "row": 1, "value": 52}, {"set": "pluginpath", "row": 0, "value": ""}, {"set": "includeresign", "value": true},
            {"grid": "resignfilter_gridap", "value": {"filterRow": [{"fieldName": "hrpi_person.name", "value": "L"}]}}, {"op": "save"}""");
        assertEquals("{\"filterRow\":[{\"fieldName\":\"hrpi_person.name\",\"value\":\"L\"}]}",
            DataStore.load("soehrr_datastrategy", 61L).getString("resigncondition_tag"));

        // Reopening with no steps restores the grid from the stored condition and captions the
        // form with strategy name S1.
        FormView reopened = run("B", "");
        assertEquals("hrpi_person.name", grid(reopened).getFilterGridState().getFilterCondition().getFilterRow().get(0).get("fieldName"));
        assertEquals("系统取数策略-S1", reopened.getFormShowParameter().getCaption());
    }

    @Test
    void reportPlanDrawerOpensForTheStrategyAndSaveFlagsTheDefaultPlan() {
        // Status A keeps the data source editable. Transmode 0 and report 102 are set, the plan
        // drawer is opened and closed, and then the form is saved.
        FormView view = run("A", """
            {"set": "reportfield", "row": 1, "value": 52}, {"set": "transmode", "value": "0"}, {"set": "report", "value": 102},
            {"click": "report_vectorap"}, {"close": "soebs_reportplanconfig"}, {"op": "save"}""");
        // The drawer gets strategy id 61 as reportClassifyId, type rapidaccess and is_view 1.
        FormShowParameter drawer = view.shown.get(0).getFormShowParameter();
        assertEquals("soebs_reportplanconfig", drawer.getFormId());
        assertEquals(61L, (Long) drawer.getCustomParam("reportClassifyId"));
        assertEquals("rapidaccess", drawer.getCustomParam("type"));
        assertEquals("1", drawer.getCustomParam("is_view"));
        // After the save, plan 102 is the preset one and 101 no longer is, and the cached drawer
        // page id is gone.
        assertFalse(DataStore.load("soebs_reportplan", 101L).getBoolean("issyspreset"));
        assertTrue(DataStore.load("soebs_reportplan", 102L).getBoolean("issyspreset"));
        assertNull(view.getPageCache().get("cache_reportPlanPageId"));
    }
}
