/*
 * Tests the collect-task list plugin on the collecttask-list.json scenario. Apart from the licence
 * test, each test calls list, which opens the view without its configured plugins and attaches a
 * fresh plugin by hand. clickNumber relies on that plugin field, so list must run first.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;
import kd.bos.stub.ListView;
import kd.bos.stub.Permissions;
import kd.sihc.soehrr.formplugin.web.rpttpl.RptTplFormPluginTest;

/** The list's licence check refuses every opening; its other jobs are driven on a list view the plugin joins after it. */
class CollectTaskListPluginTest {

    private CollectTaskListPlugin plugin;

    private ListView list() throws IOException {
        JSONObject scenario = CollectTaskPluginTest.scenario("collecttask-list.json");
        scenario.getJSONObject("open").remove("plugins");
        ListView view = (ListView) RptTplFormPluginTest.run(scenario, "");
        plugin = new CollectTaskListPlugin();
        plugin.setView(view);
        view.getPlugins().add(plugin);
        return view;
    }

    /**
     * Selects one row, fires a hyperlink click on number, and returns whether the plugin cancelled
     * the default handling.
     */
    private boolean clickNumber(ListView view, long id) {
        view.select(List.of(id));
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(view, "number"));
        plugin.billListHyperLinkClick(args);
        return args.isCancel();
    }

    @Test
    void theListDoesNotOpenWithoutALicence() throws IOException {
        FormView view = CollectTaskPluginTest.run("collecttask-list.json");
        assertTrue(RptTplFormPluginTest.out.contains("[licence] HR_SOEHRR refused"));
        assertTrue(RptTplFormPluginTest.out.contains("open cancelled"));
        assertEquals(List.of(), view.shown);
    }

    @Test
    void theNumberOpensTheDetailOfARunningTaskTheIssueFormOfAHatchedDraftOrTellsOfNoPermission() throws IOException {
        ListView view = list();
        // Both clicks are cancelled. Task 91 opens the detail form, and task 92 opens the issue
        // form with fill task 1002 as filltask.
        assertTrue(clickNumber(view, 91L));
        assertTrue(clickNumber(view, 92L));
        assertEquals(List.of("soehrr_clcttaskdet", "soehrr_colltaskfillissue"), view.shown.stream().map(FormView::getEntityId).toList());
        assertEquals(Long.valueOf(1002L), view.shown.get(1).getFormShowParameter().getCustomParam("filltask"));
        // Limiting disunit to 120 makes the next click on 91 end in the no-query-permission
        // message.
        Permissions.restrict(java.util.Map.of("disunit", java.util.Set.of("120")));
        clickNumber(view, 91L);
        assertEquals(List.of("无”数据采集任务“的“查询”权限，请联系管理员。"), view.messages);
    }

    @Test
    void deleteTakesAtMost200AndUnlinksTheFillTaskThatHatchedTheTask() throws IOException {
        ListView view = list();
        // 201 selected rows exceed the limit of 200 and are refused. Deleting task 92 alone then
        // resets hatchsolution of fill task 1002 to 0 and removes the task.
        LongStream.rangeClosed(1, 201).forEach(id -> view.getSelectedRows().add(new kd.bos.entity.datamodel.ListSelectedRow(id)));
        view.invokeOperation("delete");
        assertEquals(List.of("最多可选择200条数据执行。"), view.messages);
        view.select(List.of(92L));
        view.invokeOperation("delete");
        assertEquals(0L, DataStore.load("soehrr_filltask", 1002L).getLong("hatchsolution"));
        assertEquals(null, DataStore.load("soehrr_collecttask", 92L));
    }

    @Test
    void publishTakesOneRowThatStillExistsAndConfirmsEachTimeATemplateIsUnaudited() throws IOException {
        ListView view = list();
        // Two selected rows, and then a row deleted behind the list, are each refused with their
        // own message.
        view.select(List.of(93L, 94L));
        view.invokeOperation("publish");
        view.select(List.of(92L));
        DataStore.delete("soehrr_collecttask", 92L);
        view.invokeOperation("publish");
        assertEquals(List.of("仅支持一条数据操作。", "数据已不存在，请刷新页面。"), view.messages);
        view.select(List.of(93L));
        // Publishing 93 asks about an unaudited template. Yes sets the task to B, creates fill
        // tasks for units 110, 120 and 130 alongside the existing fill task 1002, and shows the
        // message-send form.
        view.invokeOperation("publish");
        view.answer("Yes");
        assertEquals("B", DataStore.load("soehrr_collecttask", 93L).getString("status"));
        assertEquals(List.of(1002L, 110L, 120L, 130L), DataStore.loadAll("soehrr_filltask").stream().map(t -> t.getLong("exeunit.id") == 120L
                && t.getLong("solution") == 91L ? 1002L : t.getLong("exeunit.id")).toList());
        assertEquals("soehrr_msgsendview_inh", view.shown.get(0).getEntityId());
        view.select(List.of(94L));
        // Publishing 94 asks again, and without an answer 94 stays in A.
        view.invokeOperation("publish");
        assertEquals(2, view.confirms.size());
        assertEquals("A", DataStore.load("soehrr_collecttask", 94L).getString("status"));
    }
}
