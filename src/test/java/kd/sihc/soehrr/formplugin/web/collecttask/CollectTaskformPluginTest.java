/*
 * Covers the collect-task detail page, the info form embedded in it, and the complete and stop
 * operations. Each test loads a scenario through CollectTaskPluginTest.scenario or run and
 * executes it with RptTplFormPluginTest.run. It then checks messages, confirmations, shown forms,
 * field visibility, and the statuses stored in the DataStore. Variants edit the parsed scenario,
 * for example by removing a data row, before running it.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;
import kd.sihc.soehrr.formplugin.web.rpttpl.RptTplFormPluginTest;

class CollectTaskformPluginTest {

    private static List<String> fillTaskStatuses() {
        // Returns the status of every stored fill task, in DataStore order.
        return DataStore.loadAll("soehrr_filltask").stream().map(t -> t.getString("taskstatus")).toList();
    }

    @Test
    void theDetailShowsTheNoticeOnceOpensTheTrackTabOfARunningTaskAndEmbedsEachTab() throws IOException {
        // Clicking flexactive0 and flexactive2 switches tabs. Each switch adds embedded forms to
        // view.shown, which gives the six-entry sequence asserted below.
        FormView view = RptTplFormPluginTest.run(CollectTaskPluginTest.scenario("clcttaskdet-stop.json"), """
            {"click": "flexactive0"}, {"click": "flexactive2"}""");
        assertEquals(List.of("发布成功。"), view.messages);
        assertEquals("B", view.getModel().getValue("taskstatus"));
        assertEquals(List.of("soebs_nodata", "soehrr_tasktraceview", "soebs_nodata", "soehrr_collecttaskinfo", "soebs_nodata", "bos_list"),
                view.shown.stream().map(FormView::getEntityId).toList());
        // The container "flex_def" gets the collect-task id as a Long custom parameter.
        assertEquals(Long.valueOf(91L), view.containers.get("flex_def").getFormShowParameter().getCustomParam("collectTaskId"));
        JSONObject scenario = CollectTaskPluginTest.scenario("clcttaskdet-stop.json");
        // With no fill-task records in the data, the task still opens with status "B".
        scenario.getJSONObject("data").remove("soehrr_filltask");
        assertEquals("B", RptTplFormPluginTest.run(scenario, "").getModel().getValue("taskstatus"));
    }

    @Test
    void theEmbeddedInfoShowsTheLargeFlagOnlyWhenTheClassificationHasADetailTemplate() throws IOException {
        FormView view = CollectTaskPluginTest.run("collecttaskinfo.json");
        assertEquals(Boolean.TRUE, view.visible.get("islarge"));
        assertEquals(Boolean.FALSE, view.visible.get("isfastautofill"));
        JSONObject scenario = CollectTaskPluginTest.scenario("collecttaskinfo.json");
        // Removing the third soehrr_rpttpl record hides the large flag, so that record decides its
        // visibility.
        scenario.getJSONObject("data").getJSONArray("soehrr_rpttpl").remove(2);
        assertEquals(Boolean.FALSE, RptTplFormPluginTest.run(scenario, "").visible.get("islarge"));
    }

    @Test
    void completeOnYesFinishesTheTaskAndEndsItsFillTasks() throws IOException {
        FormView view = CollectTaskPluginTest.run("clcttaskdet-complete.json");
        // The scenario steps complete the task once and then try again. The second attempt gives
        // the status message because the task is already done.
        assertEquals(List.of("完成采集任务。", "仅“进行中”、“待汇总”的采集任务允许完成。"), view.messages);
        assertEquals(1, view.confirms.size());
        assertEquals("D", DataStore.load("soehrr_collecttask", 91L).getString("status"));
        assertEquals(List.of("D", "D"), fillTaskStatuses());
        // A fill task that was not yet reported receives a stop reason when the task completes.
        assertEquals("采集任务已完成，填报任务未上报。", DataStore.load("soehrr_filltask", 1002L).getString("stopreason"));
    }

    @Test
    void completeNeedsASummaryMarkedFinal() throws IOException {
        JSONObject scenario = CollectTaskPluginTest.scenario("clcttaskdet-complete.json");
        // Dropping the second summary record leaves no final summary. Complete is then refused and
        // the status stays "B".
        scenario.getJSONObject("data").getJSONArray("soehrr_sumreports").remove(1);
        FormView view = RptTplFormPluginTest.run(scenario, "{\"op\": \"complete\"}");
        assertEquals(List.of("请设置最终版本的汇总数据。"), view.messages);
        assertEquals("B", DataStore.load("soehrr_collecttask", 91L).getString("status"));
    }

    @Test
    void stopOnYesStopsTheTaskOnceAndOnlyARunningTaskMayStop() throws IOException {
        FormView view = CollectTaskPluginTest.run("clcttaskdet-stop.json");
        // The fourth message comes from a second stop attempt on a task that is already stopped.
        assertEquals(List.of("发布成功。", "请先进行数据汇总。", "终止成功。", "仅“进行中”、“待汇总”的采集任务允许终止。"), view.messages);
        assertEquals("E", DataStore.load("soehrr_collecttask", 91L).getString("status"));
        // The status is checked on both the stored record and the open detail page's model.
        assertEquals("E", view.getModel().getValue("taskstatus"));
        assertEquals(List.of("D", "D"), fillTaskStatuses());
    }
}
