/*
 * Drives the cycle collection task form through JSON scenarios from the example directory and then
 * checks the outcome. Each run replays a leading part of a scenario's steps plus any extra steps
 * given. The checks cover the form model, tab and button visibility, messages, shown forms and the
 * tasks saved in DataStore. Playback is handed to RptTplFormPluginTest.run, which takes the
 * scenario and a comma-separated list of JSON step objects without the enclosing brackets. Its
 * captured text in RptTplFormPluginTest.out is searched for field tips and operation traces. Small
 * helpers read template ids and fill unit ids from the taskfillobjs rows, and format dates as ISO
 * days.
 */
package kd.sihc.soehrr.formplugin.web.cyclecollecttask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;
import kd.sihc.soehrr.formplugin.web.rpttpl.RptTplFormPluginTest;

class CycleCollectTaskFormPluginTest {

    /**
     * Reads and parses the file on every call, so a test can change its own copy, such as the user
     * or the open params, without touching what later calls read.
     */
    static JSONObject scenario(String example) throws IOException {
        return JSON.parseObject(Files.readString(Path.of("example", example)));
    }

    /** Runs an example scenario with its own steps. */
    static FormView run(String example) throws IOException {
        // Integer.MAX_VALUE makes the Math.min below keep every step, and the empty extra string
        // parses as an empty array, so nothing is added.
        return run(example, Integer.MAX_VALUE, "");
    }

    /** Runs an example scenario's first steps, then the others given. */
    private static FormView run(String example, int stepCount, String more) throws IOException {
        JSONObject scenario = scenario(example);
        JSONArray steps = scenario.getJSONArray("steps");
        // Keeps at most stepCount leading steps, and a count past the end keeps them all; for
        // example, newTask(23, "") replays steps 0 to 22 of the new-task scenario, and newTask(0,
        // ...) replays none before the extra steps.
        JSONArray all = new JSONArray(steps.subList(0, Math.min(stepCount, steps.size())));
        // The extra steps arrive as bare comma-separated objects, so they are wrapped in brackets
        // to parse as an array and are appended after the kept prefix.
        all.addAll(JSON.parseArray("[" + more + "]"));
        // Serialising the combined array and dropping its first and last characters strips the
        // brackets, giving the bracketless step list that the shared runner takes.
        return RptTplFormPluginTest.run(scenario, all.toJSONString().substring(1, all.toJSONString().length() - 1));
    }

    private static FormView newTask(int stepCount, String more) throws IOException {
        return run("cyccollecttask-new.json", stepCount, more);
    }

    private static List<Object> templates(DynamicObject task) {
        // Returns the rpttpl id of each taskfillobjs row in row order, for comparison with
        // expected template id lists.
        return task.getDynamicObjectCollection("taskfillobjs").stream().map(row -> row.getLong("rpttpl.id")).collect(Collectors.toList());
    }

    /**
     * Reads the fillunits multi-select of one taskfillobjs row as the ids of its base data
     * entries; the row index must exist in the collection.
     */
    private static List<Long> fillUnits(DynamicObject task, int row) {
        return task.getDynamicObjectCollection("taskfillobjs").get(row).getDynamicObjectCollection("fillunits").stream()
                .map(unit -> unit.getLong("fbasedataid_id")).toList();
    }

    private static String day(Object date) {
        // %tF prints a date as yyyy-MM-dd, so assertions compare plain day strings instead of date
        // objects.
        return String.format("%tF", date);
    }

    @Test
    void aNewTaskTakesTheUsersCompanyOnlyWherePermittedAndHidesThePeriodTabsEitherWay() throws IOException {
        // With no steps replayed, only opening the new form fills the dispatch unit with the
        // user's company 100 and leaves the month tab hidden.
        FormView view = newTask(0, "");
        assertEquals(100L, view.getModel().getDataEntity().getLong("disunit.id"));
        assertEquals(Boolean.FALSE, view.visible.get("monthtab"));
        JSONObject scenario = scenario("cyccollecttask-new.json");
        // A user whose disunit dimension holds only 120 gets no default unit, so the save step
        // fails the required-field tip for disunit and the operation is cancelled.
        scenario.put("user", JSON.parseObject("{\"id\": 1, \"dims\": {\"disunit\": [\"120\"]}}"));
        view = RptTplFormPluginTest.run(scenario, "{\"set\": \"number\", \"value\": \"ZQ009\"}, {\"op\": \"save\"}");
        assertNull(view.getModel().getValue("disunit"));
        assertTrue(RptTplFormPluginTest.out.contains("field tip disunit 值不能为空"));
        assertTrue(RptTplFormPluginTest.out.contains("operation save cancelled"));
        assertEquals(Boolean.FALSE, view.visible.get("monthtab"));
    }

    @Test
    void fastFillOnBeforeAPeriodTypeIsChosenSavesWithTheFirstTabsEmptyRows() throws IOException {
        newTask(0, "{\"set\": \"number\", \"value\": \"ZQ009\"}, {\"set\": \"isfastautofill\", \"value\": true}, {\"op\": \"save\"}");
        assertEquals(List.of("ZQ009"), DataStore.loadAll("soehrr_cyccollecttask").stream().map(t -> t.getString("number")).toList());
    }

    @Test
    void addReportNeedsClassificationAndPeriodTypeThenOffersTheRestOfThatPeriodAndAMessageTemplateSetsIsmsg() throws IOException {
        // After 23 steps, the add-report warning about missing classification and period type has
        // been shown, the listing offered only template 73, and a message template has been
        // picked.
        FormView view = newTask(23, "");
        assertEquals("请选择“报表分类”和“周期类型”。", view.messages.get(0));
        assertTrue(RptTplFormPluginTest.out.contains("listing [73]"));
        DynamicObject task = view.getModel().getDataEntity();
        assertEquals(List.of(71L, 72L, 73L), templates(task));
        assertEquals(List.of(110L, 120L), fillUnits(task, 0));
        assertEquals("{\"id\":601}", task.getString("msgcontent_tag"));
        assertTrue(task.getBoolean("ismsg"));
        // Clearing msgtemplate turns ismsg off again, so the flag follows the template field in
        // both directions.
        view.getModel().setValue("msgtemplate", null);
        assertFalse(task.getBoolean("ismsg"));
    }

    @Test
    void aSchemeOffersItsDispatchUnitsOwnTemplatesButNotAnotherUnits() throws IOException {
        FormView view = run("cyccollecttask-n.json", 4, "");
        assertEquals(List.of(71L, 72L), templates(view.getModel().getDataEntity()));
        assertEquals(Boolean.TRUE, view.visible.get("islarge"));
    }

    @Test
    void batchSettingAfterThePeriodTypeWasClearedHasNothingToSet() throws IOException {
        // After 11 steps the period type is cleared and the prompt is answered Yes; the batch date
        // operation then reports nothing to set, while the six nentity rows stay in place.
        FormView view = run("cyccollecttask-n.json", 11, "{\"set\": \"cycperiodtype\", \"value\": null}, {\"confirm\": \"Yes\"}, {\"op\": \"batchsettingdate\"}");
        assertEquals(List.of("暂无需设置的数据。"), view.messages);
        assertEquals(6, view.getModel().getDataEntity().getDynamicObjectCollection("nentity").size());
    }

    @Test
    void anotherNTypeRebuildsTheNRowsFromItsOwnPeriodsAndOneWithoutPeriodsHasNothingToSet() throws IOException {
        FormView view = run("cyccollecttask-n.json");
        // The full scenario saves nentity rows for periods 641, 642 and 643, and shows the
        // nothing-to-set message twice.
        assertEquals(List.of(641L, 642L, 643L), DataStore.loadAll("soehrr_cyccollecttask").get(0).getDynamicObjectCollection("nentity")
                .stream().map(row -> row.getLong("nperiod.id")).toList());
        assertEquals(List.of("暂无需设置的数据。", "暂无需设置的数据。"), view.messages);
    }

    @Test
    void changesAnsweredNoRestoreTheOldValueAndYesRebuildsTheFillObjects() throws IOException {
        // Changing disunit to 110 after 15 steps and confirming Yes keeps classification 41 and
        // period type 51, rebuilds three fill object rows with only unit 110 on row 2, and shows
        // three month rows.
        FormView view = newTask(15, "{\"set\": \"disunit\", \"value\": 110}, {\"confirm\": \"Yes\"}");
        DynamicObject task = view.getModel().getDataEntity();
        assertEquals(41L, task.getLong("reportclassify.id"));
        assertEquals(51L, task.getLong("cycperiodtype.id"));
        assertFalse(task.getBoolean("islarge"));
        assertEquals(List.of(71L, 72L, 73L), templates(task));
        assertEquals(List.of(110L), fillUnits(task, 2));
        assertEquals(Boolean.TRUE, view.visible.get("monthtab"));
        assertEquals(3, task.getDynamicObjectCollection("monthentry").size());
    }

    @Test
    void batchSettingNeedsPeriodRowsThenSetsEachRowsFillWindowFromItsDataDates() throws IOException {
        FormView view = newTask(26, "");
        assertEquals("暂无需设置的数据。", view.messages.get(1));
        FormView dialog = view.shown.stream().filter(f -> f.getEntityId().equals("soehrr_cycbatchsetting")).findFirst().orElseThrow();
        // The expected dates follow the current year; February's data end uses lengthOfMonth, so a
        // leap year such as 2028 expects 2028-02-29.
        int year = LocalDate.now().getYear();
        assertEquals(year + "-01-31", dialog.getFormShowParameter().getCustomParam("realEndDataTime"));
        DynamicObject feb = view.getModel().getDataEntity().getDynamicObjectCollection("monthentry").get(1);
        assertEquals(year + "-02-" + (LocalDate.of(year, 2, 1).lengthOfMonth()), day(feb.get("mdataendtimeval")));
        assertEquals(year + "-02-01", day(feb.get("mstartdateval")));
        assertEquals(year + "-03-10", day(feb.get("menddateval")));
    }

    @Test
    void saveNeedsNumberAndDispatchUnitAndAFastFillStartAfterTheDataEnd() throws IOException {
        // Clearing row 1's data end date and saving adds the start-after-data-end message and
        // flags the empty number, yet one task is still stored with that date null.
        FormView view = newTask(29, "{\"set\": \"mdataendtimeval\", \"row\": 1, \"value\": null}, {\"op\": \"save\"}");
        assertEquals(List.of("请选择“报表分类”和“周期类型”。", "暂无需设置的数据。", "填报开始日期必须晚于数据截止日期。"), view.messages);
        assertTrue(RptTplFormPluginTest.out.contains("field tip number 值不能为空"));
        List<DynamicObject> saved = DataStore.loadAll("soehrr_cyccollecttask");
        assertEquals(1, saved.size());
        int year = LocalDate.now().getYear();
        assertEquals(year + "-02-01", day(saved.get(0).get("startdateval")));
        assertEquals(List.of(110L, 120L), fillUnits(saved.get(0), 0));
        assertNull(saved.get(0).getDynamicObjectCollection("monthentry").get(1).get("mdataendtimeval"));
    }

    @Test
    void anExistingTaskTakesTheConfiguredFillUnitsOnEveryRow() throws IOException {
        // Opening an existing task with no steps gives every row the same fill units, activates
        // the quarter tab and leaves no changed properties.
        FormView view = RptTplFormPluginTest.run("cyccollecttask-edit.json", "");
        DynamicObject task = view.getModel().getDataEntity();
        assertEquals(List.of(110L, 120L), fillUnits(task, 0));
        assertEquals(List.of(110L, 120L), fillUnits(task, 1));
        assertTrue(RptTplFormPluginTest.out.contains("tabap activeTab quartertab"));
        assertTrue(view.getModel().getChangedProperties().isEmpty());
    }

    @Test
    void enableSaveEnablesAndOpensTheSchemeWithoutAFailureDialogAndFromTheDetailPageHidesTheEnableButtons() throws IOException {
        FormView view = RptTplFormPluginTest.run("cyccollecttask-edit.json", "{\"op\": \"enablesave\"}");
        assertEquals("1", DataStore.load("soehrr_cyccollecttask", 91L).getString("enable"));
        assertEquals(List.of("soehrr_cyccollschdetail"), view.shown.stream().map(FormView::getEntityId).toList());
        assertFalse(RptTplFormPluginTest.out.contains("recycles number"));
        assertEquals(Boolean.TRUE, view.shown.get(0).getFormShowParameter().getCustomParam("isEnable"));
        assertTrue(view.closed);
        JSONObject scenario = scenario("cyccollecttask-edit.json");
        // Opening from the detail page through the soursepage param hides bar_enablesave, and
        // enable still stores enable as 1.
        scenario.getJSONObject("open").put("params", JSON.parseObject("{\"soursepage\": \"soehrr_cyccollschdetail\"}"));
        view = RptTplFormPluginTest.run(scenario, "{\"op\": \"enable\"}");
        assertEquals(Boolean.FALSE, view.visible.get("bar_enablesave"));
        assertEquals("1", DataStore.load("soehrr_cyccollecttask", 91L).getString("enable"));
    }

    @Test
    void theBatchDialogsDatesLandAndEnableSaveLeadsToTheDetailPageItsRecordsAndItsEditOfTheBill() throws IOException {
        FormView view = run("cyccollecttask-chain.json");
        // The chain's first shown form is the batch dialog with its date-order message, and the
        // second is the detail page, whose own forms list records 703 and 701 and open the bill
        // with bar_enablesave hidden.
        DynamicObject first = DataStore.load("soehrr_cyccollecttask", 91L).getDynamicObjectCollection("quarterentity").get(0);
        assertEquals(List.of("2027-04-05", "2027-04-15"), List.of(day(first.get("qstartdateval")), day(first.get("qenddateval"))));
        assertEquals(List.of("填报截止日期需晚于等于填报开始日期。"), view.shown.get(0).messages);
        FormView detail = view.shown.get(1);
        assertEquals(List.of("启用成功。"), detail.messages);
        assertEquals(List.of(703L, 701L), detail.shown.get(1).listed);
        assertEquals(Boolean.FALSE, detail.shown.get(2).visible.get("bar_enablesave"));
    }

    @Test
    void closingAfterOnlyComputedDatesChangedAsksNothingButAfterAnEditAsks() throws IOException {
        // After 34 steps only computed dates have changed, so closing needs no prompt; an edited
        // name instead keeps the form open and is the only changed property.
        FormView view = newTask(34, "");
        assertTrue(view.closed);
        view = RptTplFormPluginTest.run("cyccollecttask-edit.json", "{\"set\": \"name\", \"value\": \"新名称\"}, {\"userClose\": true}");
        assertFalse(view.closed);
        assertEquals(List.of("name"), view.getModel().getChangedProperties());
    }
}
