/*
 * Drives the fill-unit plan form through ScenarioHost with an inline scenario. It covers save
 * against the user's permitted fill units, the cap on message recipients, the proxy-unit picker,
 * setting a message role on rows, and copying a plan. run assembles the scenario from an optional
 * user fragment, the shared DATA block and an optional addition to the open object, then appends
 * the steps, and the host's trace output is discarded. newPlan prepares a named plan with two rows
 * set to units 100 and 200 before its steps.
 */
package kd.sihc.soehrr.formplugin.web.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.ScenarioHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;

class FillUnitPlanPluginTest {

    /**
     * Seed data: three admin orgs, three proxy units, twelve employees, one role, one report
     * classification, and stored plan 900 with classification 41 and one row for unit 100. The
     * text stops inside the open object, so run has to close it.
     */
    private static final String DATA = """
        "data": {
          "bos_adminorg": [{"id": 100, "name": "A"}, {"id": 200, "name": "B"}, {"id": 300, "name": "C"}],
          "soehrr_insteadunit": [{"id": 11}, {"id": 12}, {"id": 13}],
          "hrpi_employeef7query": [{"id": 1}, {"id": 2}, {"id": 3}, {"id": 4}, {"id": 5}, {"id": 6},
                                   {"id": 7}, {"id": 8}, {"id": 9}, {"id": 10}, {"id": 11}, {"id": 12}],
          "perm_role": [{"id": 31}],
          "soehrr_reportclassify": [{"id": 41}],
          "soehrr_fillunitplan": [{"id": 900, "name": "P", "reportclassify": [41], "entryentity": [{"exeunit": 100}]}]
        },
        "open": {"form": "soehrr_fillunitplan", "plugins": ["kd.sihc.soehrr.formplugin.web.config.FillUnitPlanPlugin"]""";

    private static FormView run(String user, String open, String steps) {
        // The first of the two closing braces ends open, after any extra keys. With empty user and
        // open this gives {"data": {...}, "open": {"form": ..., "plugins": [...]}, "steps":
        // [...]}.
        String json = "{" + user + DATA + open + "}, \"steps\": [" + steps + "]}";
        // A PrintStream on the null output stream swallows whatever the host prints.
        return ScenarioHost.run(json, new PrintStream(OutputStream.nullOutputStream()));
    }

    private static FormView newPlan(String steps) {
        // The setup steps end with a comma, so every caller must pass at least one step or the
        // JSON array is invalid.
        return run("", "", """
            {"set": "name", "value": "N"}, {"newRows": "entryentity", "count": 2},
            {"set": "exeunit", "row": 0, "value": 100}, {"set": "exeunit", "row": 1, "value": 200},""" + steps);
    }

    private static List<Long> ids(DynamicObject row, String field) {
        // Multi-select base data rows keep the referenced id under fbasedataid_id.
        return row.getDynamicObjectCollection(field).stream().map(i -> i.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    private static List<DynamicObject> rows(FormView view) {
        return view.getModel().getEntryEntity("entryentity");
    }

    @Test
    void saveChecksEveryRowUnitAgainstThePermittedUnits() {
        // User 2 may use fill units 100 and 200 only.
        String user = "\"user\": {\"id\": 2, \"dims\": {\"fillunits\": [\"100\", \"200\"]}},";
        // The second row's unit is a %d placeholder, so the same steps run once with permitted
        // unit 200 and once with 300.
        String steps = "{\"newRows\": \"entryentity\", \"count\": 2}, {\"set\": \"exeunit\", \"row\": 0, \"value\": 100},"
            + "{\"set\": \"exeunit\", \"row\": 1, \"value\": %d}, {\"op\": \"save\"}";
        FormView saved = run(user, "", String.format(steps, 200));
        DynamicObject stored = DataStore.load("soehrr_fillunitplan", saved.getModel().getDataEntity().getPkValue());
        assertEquals(List.of(100L, 200L), stored.getDynamicObjectCollection("entryentity").stream()
            .map(r -> r.getLong("exeunit.id")).collect(Collectors.toList()));

        // With unit 300 the save is refused, and the store still holds only the seeded plan 900.
        FormView refused = run(user, "", String.format(steps, 300));
        assertEquals(List.of("无”填报单位方案“的“保存”权限，请联系管理员。"), refused.messages);
        assertEquals(List.of(900L), DataStore.ids("soehrr_fillunitplan"));
    }

    @Test
    void recipientsAreCappedAtTenAndAnEditOverTenRevertsTheEditedRow() {
        // Picking twelve on row 0 keeps the first ten. On row 1, setting two passes, then setting
        // eleven is refused and row 1 keeps its previous two.
        FormView view = newPlan("""
            {"select": "entryentity", "rows": [0]}, {"f7": "msgnotifier", "row": 0},
            {"pick": [1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12]},
            {"set": "msgnotifier", "row": 1, "value": [1, 2]},
            {"set": "msgnotifier", "row": 1, "value": [1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11]}""");
        assertEquals(List.of("最多可以选择10位接收人。", "最多可以选择10位接收人。"), view.messages);
        assertEquals(List.of(1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L), ids(rows(view).get(0), "msgnotifier"));
        assertEquals(List.of(1L, 2L), ids(rows(view).get(1), "msgnotifier"));
    }

    @Test
    void insteadUnitsPickerHidesUsedUnitsAndFlagsTheRowItFills() {
        FormView view = newPlan("""
            {"select": "entryentity", "rows": [0]}, {"f7": "insteadunit", "row": 0}, {"pick": [11, 12]},
            {"select": "entryentity", "rows": [1, 0]}, {"f7": "insteadunit", "row": 0}""");
        // The second picker, opened with rows 1 and 0 selected, lists only 13, because 11 and 12
        // are already used on row 0.
        assertEquals(List.of(13L), view.shown.get(1).listed);
        assertEquals(List.of(11L, 12L), ids(rows(view).get(0), "insteadunit"));
        assertTrue(rows(view).get(0).getBoolean("isinsteadtask"));

        // The pick fills the first selected row, row 1, and leaves row 0 as it was.
        view.pick(List.of(13L));
        assertEquals(List.of(13L), ids(rows(view).get(1), "insteadunit"));
        assertTrue(rows(view).get(1).getBoolean("isinsteadtask"));
        assertEquals(List.of(11L, 12L), ids(rows(view).get(0), "insteadunit"));

        // With no selection, the picker opened on row 1 writes to row 1, and so does the later
        // notifier pick.
        FormView unselected = newPlan("""
            {"f7": "insteadunit", "row": 1}, {"pick": [12]}, {"f7": "msgnotifier", "row": 1}, {"pick": [3, 4]}""");
        assertEquals(List.of(12L), ids(rows(unselected).get(1), "insteadunit"));
        assertTrue(rows(unselected).get(1).getBoolean("isinsteadtask"));
        assertEquals(List.of(3L, 4L), ids(rows(unselected).get(1), "msgnotifier"));
    }

    @Test
    void messageRoleIsSetOnEachSelectedRowAndNeedsASelection() {
        // One pick sets role 31 on both selected rows; the picker carries the close callback
        // action setmsgnotifyroles.
        FormView view = newPlan("""
            {"select": "entryentity", "rows": [0, 1]}, {"op": "setmsgnotifyroles"}, {"pick": [31]}""");
        assertEquals(List.of(31L, 31L), rows(view).stream().map(r -> r.getLong("msgnotifyrole.id")).collect(Collectors.toList()));
        assertEquals("setmsgnotifyroles", view.shown.get(0).getFormShowParameter().getCloseCallBack().getActionId());

        // With no rows selected the op only shows a message and opens no form.
        FormView none = newPlan("{\"op\": \"setmsgnotifyroles\"}");
        assertEquals(List.of("请选择要执行的数据。"), none.messages);
        assertTrue(none.shown.isEmpty());
    }

    @Test
    void copyRenamesThePlanAndClearsItsReportClassifications() {
        // Opening plan 900 with copy true yields an unsaved entity with id 0, named with the -复制
        // suffix and no classifications, while the stored plan keeps its classification.
        FormView copy = run("", ", \"pk\": 900, \"copy\": true", "");
        DynamicObject data = copy.getModel().getDataEntity();
        assertEquals("P-复制", data.getString("name"));
        assertTrue(data.getDynamicObjectCollection("reportclassify").isEmpty());
        assertEquals(0L, data.getLong("id"));
        assertFalse(DataStore.load("soehrr_fillunitplan", 900L).getDynamicObjectCollection("reportclassify").isEmpty());
    }
}
