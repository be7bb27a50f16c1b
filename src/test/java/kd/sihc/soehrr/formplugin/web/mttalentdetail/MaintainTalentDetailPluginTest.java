/*
 * Tests the maintain talent detail form of fill task 800, which holds one form per data strategy,
 * with a report filter page under tabgetdata. run replays steps from the mttalentdetail scenario
 * and returns strategy 300's form, and steps marked "in" address that form or its report page. A
 * query lists the persons the strategy selects. nextstep generates soehrr_gzreport rows for the
 * task and sets its fast fill status. The helpers read those rows and that status back from
 * DataStore.
 */
package kd.sihc.soehrr.formplugin.web.mttalentdetail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;
import kd.bos.stub.ReportView;
import kd.sihc.soehrr.formplugin.web.rpttpl.RptTplFormPluginTest;

class MaintainTalentDetailPluginTest {

    /**
     * One step that runs the query on strategy 300's report page; tests append it to their own
     * steps.
     */
    private static final String QUERY = "{\"in\": \"300/tabgetdata\", \"query\": true}";

    /** Runs the scenario's data and forms with these steps; returns the form of strategy 300. */
    private static FormView run(String steps) throws IOException {
        // The opened page embeds one form per strategy, and containers.get("300") picks strategy
        // 300's form.
        return RptTplFormPluginTest.run("mttalentdetail.json", steps).containers.get("300");
    }

    private static ReportView report(FormView detail) {
        return (ReportView) detail.containers.get("tabgetdata");
    }

    private static List<String> names(List<?> rows, String key) {
        // Rows can be DynamicObjects or maps, so the lookup branches on type, and String.valueOf
        // turns a missing value into the text null.
        return rows.stream().map(r -> String.valueOf(r instanceof DynamicObject ? ((DynamicObject) r).get(key) : ((Map<?, ?>) r).get(key)))
            .collect(Collectors.toList());
    }

    private static List<DynamicObject> details() {
        // Keeps only the generated detail rows that belong to fill task 800.
        return DataStore.loadAll("soehrr_gzreport").stream().filter(r -> r.getLong("filltask.id") == 800L).collect(Collectors.toList());
    }

    private static String fastFillStatus() {
        return DataStore.load("soehrr_filltask", 800L).getString("fastfillstatus");
    }

    @Test
    void aFillTaskOpensTheFormOfItsOneStrategyOrATabPerStrategySortedByNumber() throws IOException {
        FormView multiple = RptTplFormPluginTest.run("mttalentdetail.json", "");
        // Tabs come in strategy number order, so 301 precedes 300 and the first shown form is for
        // 301.
        assertTrue(RptTplFormPluginTest.out.contains("tabap addControls [301 \"全部人员\", 300 \"在职人员\"]"));
        assertEquals(301L, multiple.shown.get(0).getFormShowParameter().<Long>getCustomParam("datastrategyid"));
        FormShowParameter one = MaintainTalentDetailViewCommon.showMaintainTalentDetailForm(41L, 800L);
        assertEquals("soehrr_mttalentdetail", one.getFormId());
        assertEquals(300L, one.<Long>getCustomParam("datastrategyid"));
        // After rapid access row 503 gets repentryid 9001, the same call returns the
        // multiple-strategy form with ids 300 and 301.
        DataStore.mergeRow("soehrr_rapidaccess", new java.util.HashMap<>(Map.of("id", 503L, "repentryid", 9001L)));
        FormShowParameter several = MaintainTalentDetailViewCommon.showMaintainTalentDetailForm(41L, 800L);
        assertEquals("soehrr_mttalentmultipe", several.getFormId());
        assertEquals(List.of(300L, 301L), several.getCustomParam("datastrategyids"));
    }

    @Test
    void theFirstStepTakesTheTaskDefaultsThenTheLastUsedFilters() throws IOException {
        DynamicObject defaults = report(run("")).getModel().getDataEntity();
        assertEquals(List.of(601L, 100L), List.of(defaults.getLong("report.id"), defaults.getLong("adminorg.id")));
        assertEquals(java.sql.Date.valueOf("2024-12-31"), defaults.getDate("date"));
        // Picking plan 602, filtering names by 张, setting org 101, querying and then going back
        // shows these last used values instead of the task defaults 601 and 100.
        FormView detail = run("""
            {"in": "300/tabgetdata", "f7": "report"}, {"in": "300/tabgetdata", "pick": [602]},
            {"in": "300/tabgetdata", "grid": "filtergridap", "value": {"filterRow": [{"fieldName": "hrpi_person.name", "compareType": "59",
              "value": [{"value": "张"}]}]}}, {"in": "300/tabgetdata", "set": "adminorg", "value": 101},""" + QUERY + ", {\"in\": \"300\", \"op\": \"prevstep\"}");
        DynamicObject again = report(detail).getModel().getDataEntity();
        assertEquals(List.of(602L, 101L), List.of(again.getLong("report.id"), again.getLong("adminorg.id")));
        assertEquals("张", ((Map<?, ?>) ((List<?>) report(detail).<kd.bos.form.control.FilterGrid>getControl("filtergridap")
            .getFilterGridState().getFilterCondition().getFilterRow().get(0).get("value")).get(0)).get("value"));
    }

    @Test
    void theQueryListsWhomTheStrategySelectsInBatchesWithThePlansColumns() throws IOException {
        FormView detail = run(QUERY);
        assertEquals(List.of("张三", "李四", "钱七"), names(report(detail).rows, "hrpi_person.name"));
        assertEquals(List.of("hrpi_employee.empnumber", "hrpi_person.name", "hrpi_empposorgrel.company.name", "hrpi_empentrel.laborrelstatus.name"),
            List.copyOf(report(detail).rows.get(0).keySet()));
        assertTrue(RptTplFormPluginTest.out.contains("hrpi_employee.empnumber \"工号\" text of hrpi_employee.empnumber frozen align center"));
        // queryCount matches the three listed persons, and the query stores one filter record.
        assertEquals(3, detail.getFormShowParameter().<Integer>getCustomParam("queryCount"));
        assertEquals(1, DataStore.ids("soehrr_mtdetailfilter").size());

        // With includeresign false on strategy 300, 钱七 drops out of the list.
        FormView withoutResigned = run("{\"change\": {\"soehrr_datastrategy\": [{\"id\": 300, \"includeresign\": false}]}}, " + QUERY);
        assertEquals(List.of("张三", "李四"), names(report(withoutResigned).rows, "hrpi_person.name"));
    }

    @Test
    void thePlanPickerListsTheStrategysPlansAndTheDrawerEditsThePickedOne() throws IOException {
        FormView detail = run("""
            {"in": "300/tabgetdata", "f7": "report"}, {"in": "300/tabgetdata", "pick": [602, 603]},
            {"in": "300/tabgetdata", "click": "reportvectorap"}""");
        // The plan picker lists 601 and 602, and the drawer opens plan 602 in modify mode for
        // strategy 300.
        assertEquals(List.of(601L, 602L), report(detail).shown.get(0).listed);
        FormShowParameter drawer = report(detail).shown.get(1).getFormShowParameter();
        assertEquals("soebs_reportplanconfig", drawer.getFormId());
        assertEquals(Map.of("reportClassifyId", 300L, "id", 602L, "queryPage", "soehrr_gzreportquery", "op_type", "modify", "type", "rapidaccess"),
            drawer.getCustomParams());
    }

    @Test
    void nextStepGeneratesTheRowsOnceConfirmedAndRegeneratesOrKeepsThemAfterwards() throws IOException {
        String generate = QUERY + ", {\"in\": \"300\", \"op\": \"nextstep\"}, {\"in\": \"300\", \"confirm\": \"OK\"}";
        FormView detail = run(generate);
        assertEquals(List.of("E001:张三:华东公司:11", "E002:李四:华东公司:12", "E005:钱七:华东公司:15"), details().stream()
            .map(r -> r.getString("number") + ":" + r.getString("name") + ":" + r.getString("companystr") + ":" + r.getLong("employee.id"))
            .collect(Collectors.toList()));
        // Confirming generates one row per listed person, with number, name, company and employee
        // id, and sets fastfillstatus to C.
        assertEquals("C", fastFillStatus());
        assertEquals(3, detail.containers.get("flex_makeup").listed.size());

        String again = generate + """
            , {"in": "300", "op": "prevstep"},
            {"in": "300/tabgetdata", "grid": "filtergridap", "value": {"filterRow": [{"fieldName": "hrpi_person.name", "compareType": "59",
              "value": [{"value": "张"}]}]}},""" + QUERY + ", {\"in\": \"300\", \"op\": \"nextstep\"}, {\"in\": \"300\", \"confirm\": ";
        // Answering No to the regenerate prompt keeps the three rows; Yes replaces them with the
        // single filtered person.
        FormView kept = run(again + "\"No\"}");
        assertEquals(3, details().size());
        assertEquals("检测到已经生成明细数据，确认按当前列表重新生成数据并进入下一步？", kept.confirms.get(1).message);
        run(again + "\"Yes\"}");
        assertEquals(List.of("张三"), names(details(), "name"));

        // nextstep without a query asks nothing, sets the status to D and leaves no rows.
        FormView none = run("{\"in\": \"300\", \"op\": \"nextstep\"}");
        assertTrue(none.confirms.isEmpty());
        assertEquals("D", fastFillStatus());
        assertTrue(details().isEmpty());
    }

    @Test
    void stepsNeedAFillTaskThatMayStillBeMaintained() throws IOException {
        FormView detail = run("""
            {"in": "300", "op": "nextstep"}, {"in": "300", "op": "prevstep"},
            {"change": {"soehrr_filltask": [{"id": 800, "billstatus": "B"}]}}, {"in": "300", "op": "nextstep"},
            {"change": {"soehrr_filltask": [{"id": 800, "billstatus": "G", "hatchsolution": 900}]}}, {"in": "300", "op": "prevstep"}""");
        // billstatus B counts as a changed task state, and a hatch solution means the unit was
        // dispatched; both refuse the step, the prevstep button is hidden and the get-detail form
        // is shown twice.
        assertEquals(List.of("当前数据填报任务状态已发生变化，不可操作。", "抱歉，当前填报单位已进行下发，不允许维护明细数据。"), detail.messages);
        assertTrue(RptTplFormPluginTest.out.contains("visible false: btn_prevstep"));
        assertEquals(2, detail.shown.stream().filter(f -> "soehrr_gettalentdetail".equals(f.getEntityId())).count());
    }
}
