/*
 * Tests the detail-data list of a fill task. Each test runs a step script against an example
 * scenario through RptTplFormPluginTest.run, then checks the returned FormView, the records in
 * DataStore, the distributed cache and the printed output. Every run overwrites the static
 * RptTplFormPluginTest.out, so any check of out or any call to exported must come after the run it
 * concerns and before the next one. ReverseCheckDataListPluginTest also uses exported to read back
 * xlsx files that an export step reported.
 */
package kd.sihc.soehrr.formplugin.web.quickfill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;
import kd.bos.stub.ImportExport;
import kd.sihc.soehrr.formplugin.web.rpttpl.RptTplFormPluginTest;

class DetailDataCommonListTest {

    /**
     * A text block holding two comma-separated step objects with no enclosing brackets, because
     * run wraps steps in "[...]". The four data rows cover a known number, an external person with
     * no number, an unknown number and a repeat of that external person, so one import checks
     * acceptance and both kinds of refusal. anImportNeedsTheWizardTheChecksOpened reuses only the
     * part from {"import onward.
     */
    private static final String IMPORT_STEPS = """
        {"op": "importdata_hr"},
        {"import": [["number", "name", "companystr"], ["E002", "李四", "华东公司"], ["", "外聘钱七", "华东公司"],
                    ["E404", "孙八", "华东公司"], ["", "外聘钱七", "华东公司"]]}""";

    /**
     * steps is a comma-separated list of step objects, or "" to only open the list; it runs
     * against the detaildata.json example.
     */
    private static FormView run(String steps) throws IOException {
        return RptTplFormPluginTest.run("detaildata.json", steps);
    }

    /**
     * Reloads fill task 800 from DataStore, so assertions see its stored state after the run.
     */
    private static DynamicObject fillTask() {
        return DataStore.load("soehrr_filltask", 800L);
    }

    /** The rows of the file an export step wrote. */
    static List<List<Object>> exported(int nth) throws IOException {
        // Finds each "exports <name>.xlsx" line in the last run's output; the lazy \S+? ends the
        // name at the first ".xlsx".
        Matcher m = Pattern.compile("exports (\\S+?\\.xlsx)").matcher(RptTplFormPluginTest.out);
        // Skips the first nth matches, so nth = 0 reads the first exported file and nth = 1 the
        // second.
        for (int i = 0; i < nth; i++) {
            m.find();
        }
        // group(1) throws when there is no current match, so the find result is asserted before
        // the name is used.
        assertTrue(m.find());
        // The printed name is relative and is resolved against ImportExport.folder().
        return ImportExport.readXlsx(ImportExport.folder().resolve(m.group(1)));
    }

    @Test
    void theListShowsTheFillTasksRowsAndKeepsItsImportContext() throws IOException {
        // An empty script only opens the list.
        FormView list = run("");
        assertEquals(List.of(1L, 2L), list.listed);
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
        // The import context is cached under "gzreport_" plus the page id, so each open list page
        // keeps its own task, collect task, classification and target entity.
        assertEquals(Map.of("filltask", "800", "collecttask", "700", "reportclassify", "41", "entityId", "soehrr_gzreport"),
            cache.getAll("gzreport_" + list.getPageId()));
        // The execution unit sits under its own key with the same page-id suffix.
        assertEquals("华东公司", cache.get("gzreport_exeunit" + list.getPageId()));
    }

    @Test
    void personRowsResolveNumbersAndRefuseUnknownNumbersAndDuplicates() throws IOException {
        run(IMPORT_STEPS);
        // The example seeds ids 1 to 3, so ids above 3 are the rows this import created.
        List<DynamicObject> rows = DataStore.loadAll("soehrr_gzreport").stream().filter(r -> r.getLong("id") > 3).collect(Collectors.toList());
        // Each row is formatted as name:persource:employee id. E002 resolves to employee 12 with
        // source 0, and the row without a number gets source 1 and no employee (0). Only two rows
        // appear because the other two data rows are refused.
        assertEquals(List.of("李四:0:12", "外聘钱七:1:0"), rows.stream()
            .map(r -> r.getString("name") + ":" + r.getString("persource") + ":" + r.getLong("employee.id")).collect(Collectors.toList()));
        assertTrue(rows.stream().allMatch(r -> r.getLong("filltask.id") == 800L && "B".equals(r.getString("fillbusinessstatus"))));
        // Row numbers in messages count from 3 for the first data row: E002 is row 3, the first
        // 外聘钱七 row 4, E404 row 5 and the repeat row 6.
        assertTrue(RptTplFormPluginTest.out.contains("row 5: 工号“E404”在系统中不存在。"));
        // A row without a number is matched on name plus company, so the second 外聘钱七 row at the
        // same company is refused.
        assertTrue(RptTplFormPluginTest.out.contains("row 6: 姓名“外聘钱七”，公司“华东公司”重复，请检查数据。"));
        assertEquals("C", fillTask().getString("fastfillstatus"));
    }

    @Test
    void organisationRowsAreLinkedToTheTaskAndRefusedWhileItCannotBeMaintained() throws IOException {
        // The scenario is loaded here instead of by name because its own steps have to be passed
        // back explicitly.
        JSONObject scenario = JSON.parseObject(Files.readString(Path.of("example", "detaildata-orgimport.json")));
        // The file keeps its steps as a JSON array, and run replaces the scenario's steps.
        // Stripping the outer brackets turns the array back into the fragment form that run wraps
        // again.
        String steps = scenario.getJSONArray("steps").toJSONString();
        FormView list = RptTplFormPluginTest.run(scenario, steps.substring(1, steps.length() - 1));
        List<DynamicObject> rows = DataStore.loadAll("soehrr_orgdetail");
        // Rows are listed in stored order, and the second and third rows are checked by index
        // below.
        assertEquals(List.of("华东总部", "华东一部", "华东二部"), rows.stream().map(r -> r.getString("orgname")).collect(Collectors.toList()));
        assertEquals(12L, rows.get(1).getLong("headcount"));
        assertEquals(700L, rows.get(2).getLong("collecttask.id"));
        // The three refusals are expected in exactly this order, one for each refused step in the
        // scenario file.
        assertEquals(List.of("抱歉，当前填报单位已进行下发，不允许维护明细数据。", "明细数据生成中，请稍后操作。", "当前数据填报任务状态已发生变化，不可操作。"),
            list.messages);
        assertTrue(fillTask().getBoolean("ismodifyafterfill"));
    }

    @Test
    void exportsAreNamedAfterTheUnitAndTheTemplateHasNoRows() throws IOException {
        run("{\"op\": \"export_from_list_hr\"}, {\"op\": \"export_from_impttpl_hr\"}");
        // Both file names are unit_明细数据信息_ followed by a 14-digit timestamp. The second name may
        // carry "(1)" when both exports land in the same second and would otherwise share a name.
        assertTrue(RptTplFormPluginTest.out.matches("(?s).*exports 华东公司_明细数据信息_\\d{14}\\.xlsx.*exports 华东公司_明细数据信息_\\d{14}(\\(1\\))?\\.xlsx.*"));
        // exported(0) is the list export and exported(1) the template export, following the order
        // of the two ops.
        List<List<Object>> data = exported(0);
        assertEquals(List.of("number", "name", "companystr", "persource", "fillbusinessstatus"), data.get(0));
        // Index 0 is the header, so index 2 is the first data row and index 3 the second.
        assertEquals(List.of("E001", "外聘王五"), List.of(data.get(2).get(0), data.get(3).get(1)));
        // Data rows start at index 2 in the list file, so the two rows of the template file leave
        // no data rows.
        assertEquals(2, exported(1).size());
    }

    @Test
    void deleteAsksThenRemovesTheSelectedRowsAndMarksTheTaskModified() throws IOException {
        // The first delete is confirmed. The change step then sets the task's billstatus to B
        // before a second delete is attempted.
        FormView list = run("""
            {"selectList": [1, 2]}, {"op": "customdelete"}, {"confirm": "Yes"},
            {"change": {"soehrr_filltask": [{"id": 800, "billstatus": "B"}]}}, {"op": "customdelete"}""");
        // The confirm text carries the number of selected rows, 2 here.
        assertEquals("删除选中的2条数据后将无法恢复，确认删除？", list.confirms.get(0).message);
        assertEquals(List.of(3L), DataStore.ids("soehrr_gzreport"));
        assertTrue(list.listed.isEmpty());
        assertEquals(List.of("删除成功。", "当前数据填报任务状态已发生变化，不可操作。"), list.messages);
        assertTrue(fillTask().getBoolean("ismodifyafterfill"));
        // The second delete is refused before any confirm, so only the first delete asked.
        assertEquals(1, list.confirms.size());
    }

    @Test
    void trainingAndCompetitionEntriesOfARowAreShownAndDeleted() throws IOException {
        // shown collects the opened dialogs in order: training view of row 1, competition view of
        // row 1, training view of row 2, competition view of row 2. The first competition delete
        // runs after hatchsolution is set to 900. The second runs after the stored row's
        // competeentity has been emptied while the dialog still shows its entries.
        FormView list = run("""
            {"selectList": [1]}, {"op": "trainview"},
            {"in": "soehrr_trainviewshow", "select": "entryentity", "rows": [1]},
            {"in": "soehrr_trainviewshow", "op": "deleteentry"}, {"in": "soehrr_trainviewshow", "confirm": "Yes"},
            {"op": "compeview"}, {"change": {"soehrr_filltask": [{"id": 800, "hatchsolution": 900}]}},
            {"in": "soehrr_competviewshow", "op": "deleteentry"},
            {"change": {"soehrr_filltask": [{"id": 800, "hatchsolution": 0}], "soehrr_gzreport": [{"id": 1, "competeentity": []}]}},
            {"in": "soehrr_competviewshow", "select": "entryentity", "rows": [0]},
            {"in": "soehrr_competviewshow", "op": "deleteentry"}, {"in": "soehrr_competviewshow", "confirm": "Yes"},
            {"selectList": [2]}, {"op": "trainview"}, {"in": "soehrr_trainviewshow", "op": "deleteentry"},
            {"op": "compeview"}, {"change": {"soehrr_filltask": [{"id": 800, "billstatus": "B"}]}},
            {"in": "soehrr_competviewshow", "op": "deleteentry"}""");
        FormView train = list.shown.get(0);
        // Entry row 1 was selected and deleted, which leaves entry 101 in the dialog.
        assertEquals(List.of("101"), train.getModel().getEntryEntity("entryentity").stream()
            .map(r -> r.getString("entryid")).collect(Collectors.toList()));
        // The deletion also reached the stored row, whose trainentity keeps only id 101.
        assertEquals(List.of(101L), DataStore.load("soehrr_gzreport", 1L).getDynamicObjectCollection("trainentity").stream()
            .map(r -> r.getLong("id")).collect(Collectors.toList()));
        assertEquals(List.of("删除成功。"), train.messages);
        assertTrue(fillTask().getBoolean("ismodifyafterfill"));
        FormView compete = list.shown.get(1);
        // Both refused deletes leave the two competition entries in the dialog.
        assertEquals(2, compete.getModel().getEntryEntity("entryentity").size());
        assertEquals(List.of("抱歉，当前填报单位已进行下发，不允许维护明细数据。", "数据已不存在，请刷新页面。"), compete.messages);
        // A row without entries: delete asks about no rows, or refuses by the task's status.
        assertEquals("删除选中的0条数据后将无法恢复，确认删除？", list.shown.get(2).confirms.get(0).message);
        assertEquals(List.of("当前数据填报任务状态已发生变化，不可操作。"), list.shown.get(3).messages);
    }

    @Test
    void anImportNeedsTheWizardTheChecksOpened() throws IOException {
        // Sets fastfillstatus to A and drops the importdata_hr step, so the import step arrives
        // with no wizard opened for it.
        run("{\"change\": {\"soehrr_filltask\": [{\"id\": 800, \"fastfillstatus\": \"A\"}]}}," + IMPORT_STEPS.substring(IMPORT_STEPS.indexOf("{\"import")));
        assertTrue(RptTplFormPluginTest.out.contains("no import wizard is open"));
        // No gzreport record is written by the refused import.
        assertNull(DataStore.load("soehrr_gzreport", 1000001L));
    }
}
