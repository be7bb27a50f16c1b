/*
 * Tests the collect-task forms by loading JSON scenario files from the relative "example"
 * directory and running them through RptTplFormPluginTest.run. After each run the tests check the
 * returned FormView, the records kept in the stub DataStore, the user messages and the captured
 * output text. A scenario either carries its own "steps" array, which run unwraps, or gets its
 * steps inline as comma-separated JSON objects. Tests that need a variant read the file again and
 * edit the parsed JSON before running it, so the edit stays within that test. The rows and
 * fillUnits helpers flatten the task's "taskfillobjs" entry into plain lists, so expected ids can
 * be written as Long literals.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.ScenarioHost;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.formplugin.web.rpttpl.RptTplFormPluginTest;

class CollectTaskPluginTest {

    /**
     * Path.of resolves "example/<name>" against the working directory. Each call parses the file
     * again and returns a new object, so a caller may edit the result freely.
     */
    static JSONObject scenario(String example) throws IOException {
        return JSON.parseObject(Files.readString(Path.of("example", example)));
    }

    /** Runs an example scenario with its own steps. */
    static FormView run(String example) throws IOException {
        JSONObject scenario = scenario(example);
        // The steps array is serialised back to JSON text, and its outer brackets are then cut off
        // to give the inline form the runner takes. For example, [{"op":"publish"}] becomes
        // {"op":"publish"}, and an empty array becomes an empty string.
        String steps = scenario.getJSONArray("steps").toJSONString();
        return RptTplFormPluginTest.run(scenario, steps.substring(1, steps.length() - 1));
    }

    /**
     * Gives one value per fill-object row, in entry order. A base-data reference is replaced by
     * its primary key, so a template row compares equal to 71L. Dates and plain ids are returned
     * as they are.
     */
    private static List<Object> rows(DynamicObject task, String field) {
        return task.getDynamicObjectCollection("taskfillobjs").stream().map(row -> row.get(field) instanceof DynamicObject
                ? ((DynamicObject) row.get(field)).getPkValue() : row.get(field)).toList();
    }

    /**
     * The row index is zero-based. Each element of the row's multi-select "fillunits" collection
     * contributes its fbasedataid_id, in collection order.
     */
    private static List<Long> fillUnits(DynamicObject task, int row) {
        return task.getDynamicObjectCollection("taskfillobjs").get(row).getDynamicObjectCollection("fillunits").stream()
                .map(unit -> unit.getLong("fbasedataid_id")).toList();
    }

    @Test
    void aNewTaskStartsNowUnderTheUsersUnitAndAStartAfterTheEndClearsTheEnd() throws IOException {
        // The end time is set first and the start time is then set to a later day. The plugin
        // reacts to the second change by clearing endtime, which the final assertNull checks.
        FormView view = RptTplFormPluginTest.run("collecttask-new.json", """
            {"set": "endtime", "value": "2099-01-31 18:00:00"}, {"set": "starttime", "value": "2099-02-15 08:00:00"}""");
        DynamicObject task = view.getModel().getDataEntity();
        assertEquals(100L, task.getLong("org.id"));
        assertEquals(100L, task.getLong("disunit.id"));
        assertEquals("1", task.getString("ifinform"));
        assertNull(task.get("endtime"));
    }

    @Test
    void addReportNeedsAClassificationThenOffersTheTemplatesNotYetAdded() throws IOException {
        // The first addreport runs with no classification and gives the only message. Deleting the
        // third row (index 2) frees template 73, so the second addreport lists just 73. Picking it
        // adds it back as the third row with units 110, 120 and 130.
        FormView view = RptTplFormPluginTest.run(scenario("collecttask-new.json"), """
            {"op": "addreport"}, {"set": "reportclassify", "value": 41},
            {"select": "taskfillobjs", "rows": [2]}, {"op": "deleteentry"}, {"op": "addreport"}, {"pick": [73]}""");
        assertEquals(List.of("请选择“报表分类”。"), view.messages);
        assertTrue(RptTplFormPluginTest.out.contains("listing [73]"));
        DynamicObject task = view.getModel().getDataEntity();
        assertEquals(List.of(71L, 72L, 73L), rows(task, "rpttpl"));
        assertEquals(List.of(110L, 120L, 130L), fillUnits(task, 2));
    }

    @Test
    void batchSettingWritesTheDialogsUnitsAndPeriodWithBothItsDatesIntoTheSelectedRowsOnly() throws IOException {
        FormView view = run("collecttask-new.json");
        // The task is reloaded from the DataStore, so these checks read what the scenario's save
        // wrote, not the form's in-memory model.
        DynamicObject task = DataStore.load("soehrr_collecttask", view.getModel().getDataEntity().getPkValue());
        assertEquals(List.of(110L, 120L), fillUnits(task, 0));
        assertEquals(List.of(120L, 130L), fillUnits(task, 2));
        assertEquals(List.of(61L, 62L, 62L), rows(task, "belongperiod"));
        // %tF prints each date as yyyy-MM-dd. The expected string joins the start date of row 2
        // with the end date of row 1.
        assertEquals("2027-02-01/2027-02-28", String.format("%tF/%tF", rows(task, "datastarttime").get(2), rows(task, "dataendtime").get(1)));
        // Row 1 carries an end date but no start date.
        assertNull(task.getDynamicObjectCollection("taskfillobjs").get(1).get("datastarttime"));
        // The scenario's steps raise the end-before-start message exactly once.
        assertEquals(1, Collections.frequency(view.messages, "“数据截止日期”应晚于或等于“数据开始日期”。"));
        assertEquals(String.valueOf(task.getPkValue()), task.getString("idlinks"));
    }

    @Test
    void aChangeOfClassificationAnsweredNoKeepsItAndOfDispatchUnitYesResetsTheFillUnits() throws IOException {
        FormView view = run("collecttask-mistakes.json");
        // Both permission messages are expected, save first and publish second.
        assertEquals(List.of("无”数据采集任务“的“保存”权限，请联系管理员。", "无”数据采集任务“的“发布”权限，请联系管理员。"), view.messages);
        // Task 91 is stored with classification 41, and rows 0 and 2 hold only unit 110 after the
        // dispatch-unit change is answered Yes.
        DynamicObject task = DataStore.load("soehrr_collecttask", 91L);
        assertEquals(41L, task.getLong("reportclassify.id"));
        assertEquals(List.of(110L), fillUnits(task, 0));
        assertEquals(List.of(110L), fillUnits(task, 2));
    }

    @Test
    void publishMakesAFillTaskPerUnitWithItsTemplatesVersionsAsSheets() throws IOException {
        FormView view = run("collecttask-publish.json");
        DynamicObject task = DataStore.load("soehrr_collecttask", 91L);
        assertEquals("B", task.getString("status"));
        // After publishing, each fill-object row records a template version id in repentryid: 711,
        // 721 and 732 for the three rows.
        assertEquals(List.of(711L, 721L, 732L), rows(task, "repentryid"));
        List<DynamicObject> fillTasks = DataStore.loadAll("soehrr_filltask");
        // Five fill tasks are expected. Unit 120 appears three times because two of its tasks are
        // substitute tasks, as the next test shows.
        assertEquals(List.of(110L, 120L, 120L, 120L, 130L), fillTasks.stream().map(t -> t.getLong("exeunit.id")).toList());
        assertTrue(fillTasks.stream().allMatch(t -> t.getLong("solution") == 91L && "A".equals(t.getString("taskstatus"))));
        // trepcontent_tag holds gzip-compressed workbook JSON. The second fill task is
        // decompressed, parsed, and its "sheets" object is taken.
        JSONObject sheets = JSON.parseObject(GzipTools.uncompressJson(fillTasks.get(1).getString("trepcontent_tag"))).getJSONObject("sheets");
        // List.copyOf fixes the key order that keySet returns, so that order is compared with T01,
        // T02.
        assertEquals(List.of("T01", "T02"), List.copyOf(sheets.keySet()));
        assertEquals(1, sheets.getJSONObject("T02").getIntValue("index"));
        // The value at dataTable row "0", column "0" of sheet T01.
        assertEquals("单位", sheets.getJSONObject("T01").getJSONObject("data").getJSONObject("dataTable").getJSONObject("0")
                .getJSONObject("0").get("value"));
        assertEquals(1, view.shown.stream().filter(f -> f.getEntityId().equals("soehrr_msgsendview_pub")).count());
        // Splitting on the escaped literal "[app log]" gives one more piece than the number of
        // occurrences, so subtracting 1 counts them.
        assertEquals(1, RptTplFormPluginTest.out.split("\\[app log]").length - 1);
    }

    @Test
    void publishMakesATaskWithTheUnitsWorkbookForEachSubstituteUnitOfItsPlanRowForTheClassification() throws IOException {
        run("collecttask-publish.json");
        List<DynamicObject> fillTasks = DataStore.loadAll("soehrr_filltask");
        // Only the fill tasks flagged isinsteadtask are kept, in stored order.
        List<DynamicObject> insteadTasks = fillTasks.stream().filter(t -> t.getBoolean("isinsteadtask")).toList();
        assertEquals(List.of("华南代填中心", "海南办事处"), insteadTasks.stream().map(t -> t.getString("insteadunit.name")).toList());
        // Every substitute task runs under unit 120 and carries exactly the same compressed
        // workbook as fillTasks.get(1), the regular task of unit 120.
        assertTrue(insteadTasks.stream().allMatch(t -> t.getLong("exeunit.id") == 120L
                && t.getString("trepcontent_tag").equals(fillTasks.get(1).getString("trepcontent_tag"))));
    }

    @Test
    void publishWithoutMessagesOpensTheDetailPageAndAFutureStartLeavesTheFillTasksNotEffective() throws IOException {
        JSONObject scenario = scenario("collecttask-publish.json");
        // The first collect-task record of the parsed scenario is edited before the run: messages
        // are turned off, the start is moved into the future, and the third fill-object row is
        // removed.
        JSONObject task = scenario.getJSONObject("data").getJSONArray("soehrr_collecttask").getJSONObject(0);
        task.put("ismsg", false);
        task.put("starttime", "2099-01-10 08:00:00");
        task.getJSONArray("taskfillobjs").remove(2);
        // Only a publish step runs, so the scenario file's own steps are ignored.
        FormView view = RptTplFormPluginTest.run(scenario, "{\"op\": \"publish\"}");
        assertEquals("soehrr_clcttaskdet", view.shown.get(0).getEntityId());
        assertEquals(List.of("发布成功。"), view.shown.get(0).messages);
        // With the third row removed, publishing gives four fill tasks, and each has status "E".
        assertEquals(List.of("E", "E", "E", "E"), DataStore.loadAll("soehrr_filltask").stream().map(t -> t.getString("taskstatus")).toList());
    }

    @Test
    void publishLeadsThroughTheMessageDialogToTheDetailPageWhoseTabsRunAndWhichStopsTheTask() throws IOException {
        FormView view = run("collecttask-chain.json");
        // ScenarioHost.shownForm finds the detail page that was opened from the form.
        FormView detail = ScenarioHost.shownForm(view, "soehrr_clcttaskdet");
        // The detail page's messages are expected in the order the chain produces them.
        assertEquals(List.of("发布成功。", "请先进行数据汇总。", "终止成功。"), detail.messages);
        assertTrue(RptTplFormPluginTest.out.contains("[soehrr_collecttaskinfo] visible false: islarge"));
        assertTrue(RptTplFormPluginTest.out.contains("opened list of soehrr_sumreports"));
        assertTrue(RptTplFormPluginTest.out.contains("exeunit=西北公司 taskstatus=A reporttime=null [urgent]"));
        // The collect task's stored status after the stop step is "E".
        assertEquals("E", DataStore.load("soehrr_collecttask", 91L).getString("status"));
    }

    @Test
    void issuingFromAFillTaskTakesTheParentsObjectsAndAttachmentsAndLinksTheFillTaskOnSave() throws IOException {
        FormView view = run("collecttask-issue.json");
        // The issue scenario's steps raise exactly this one message.
        assertEquals(List.of("请设置填报对象的“填报单位”。"), view.messages);
        DynamicObject task = view.getModel().getDataEntity();
        assertEquals(List.of(71L, 72L), rows(task, "rpttpl"));
        assertEquals(List.of(121L, 122L), fillUnits(task, 1));
        assertEquals(120L, task.getLong("disunit.id"));
        // idlinks lists the parent task id 91 first, then the new task's own id, separated by a
        // comma.
        assertEquals("91," + task.getPkValue(), DataStore.load("soehrr_collecttask", task.getPkValue()).getString("idlinks"));
        // Saving writes the new collect task's id into hatchsolution of fill task 1002.
        assertEquals(task.getLong("id"), DataStore.load("soehrr_filltask", 1002L).getLong("hatchsolution"));
        // The parent's attachments are copied to the new task's "attachmentpanelap" panel and are
        // listed by name in this order.
        assertEquals(List.of("填报说明.docx", "指标口径.pdf"), AttachmentServiceHelper.getAttachments("soehrr_collecttask", task.getPkValue(),
                "attachmentpanelap").stream().map(file -> file.get("name")).toList());
        JSONObject scenario = scenario("collecttask-issue.json");
        // Without the "filltask" open parameter the form is opened as a plain new task. The run
        // gets no steps, so only the opening logic runs.
        scenario.getJSONObject("open").getJSONObject("params").remove("filltask");
        assertEquals(Boolean.FALSE, RptTplFormPluginTest.run(scenario, "").visible.get("islarge"));
    }
}
