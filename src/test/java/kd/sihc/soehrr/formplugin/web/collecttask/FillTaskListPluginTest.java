/*
 * Exercises the fill-task list: which tasks are listed, which row buttons and unit alias each row
 * shows, and the operations fill, issuetask, viewissuetask and opening a task from its name. Most
 * tests run "filltask-list.json" with inline steps. Some run it as another user through
 * FillTaskPluginTest.asUser and check the permission messages. Results are read from the listed
 * ids, shown forms and their show parameters, messages, and captured output lines.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sihc.soehrr.formplugin.web.rpttpl.RptTplFormPluginTest;

class FillTaskListPluginTest {

    private static FormView run(String steps) throws IOException {
        // Always uses "filltask-list.json". Only the steps vary.
        return RptTplFormPluginTest.run("filltask-list.json", steps);
    }

    private static BaseShowParameter shown(FormView list, int index) {
        // The cast exposes getStatus, getPkId and getBillStatus. It throws ClassCastException if
        // the shown form's parameter is of another type.
        return (BaseShowParameter) list.shown.get(index).getFormShowParameter();
    }

    @Test
    void theListLeavesTasksNotYetInEffectOutAndShowsRowButtonsByStatusAndTheUnitAlias() throws IOException {
        FormView list = run("");
        // Id 203 is absent from the listed ids.
        assertEquals(List.of(201L, 202L, 204L, 205L, 206L, 207L), list.listed);
        // The expected output lines end with \n, so each check matches a whole row line, including
        // its full set of buttons.
        assertTrue(RptTplFormPluginTest.out.contains("row 201: orgalias=华东分部 [fill] [issuetask]\n"));
        assertTrue(RptTplFormPluginTest.out.contains("row 202: orgalias=华南公司\n"));
        assertTrue(RptTplFormPluginTest.out.contains("row 204: orgalias=华东公司 [fill] [viewissuetask]\n"));
        assertTrue(RptTplFormPluginTest.out.contains("row 207: orgalias=华东公司 [fill]\n"));
    }

    @Test
    void aTaskOpensFromItsNameOrFillUnderItsStatusRightsAndMutex() throws IOException {
        FormView list = run("""
            {"link": "name", "row": 201}, {"link": "name", "row": 202},
            {"selectList": [202]}, {"op": "fill"}, {"selectList": [204]}, {"op": "fill"}, {"confirm": "Yes"}""");
        assertEquals(List.of("soehrr_filltaskapproval", OperationStatus.EDIT), List.of(list.shown.get(0).getEntityId(), shown(list, 0).getStatus()));
        assertEquals(List.of("很抱歉。您没有“修改”“数据填报任务”的数据规则权限，请联系管理员。", "仅“待上报”、“已打回”的任务允许填报。"), list.messages);
        assertEquals(List.of(204L, OperationStatus.VIEW), List.of(shown(list, 1).getPkId(), shown(list, 1).getStatus()));

        assertEquals(List.of("无“数据填报任务”的“查询”权限，请联系管理员。"), RptTplFormPluginTest.run(FillTaskPluginTest.asUser("filltask-list.json",
                "{\"id\": 2, \"dims\": {\"org\": [\"100\"], \"datarule\": [\"201\"]}}"), "{\"link\": \"name\", \"row\": 201}").messages);
        // User 1 opening task 202 by name gets the approval form in AUDIT bill status.
        list = RptTplFormPluginTest.run(FillTaskPluginTest.asUser("filltask-list.json", "{\"id\": 1}"), "{\"link\": \"name\", \"row\": 202}");
        assertEquals(BillOperationStatus.AUDIT, shown(list, 0).getBillStatus());
        // The output records the open call with its page type, caption, custom params, status and
        // pk.
        assertTrue(RptTplFormPluginTest.out.contains("opened soehrr_filltaskapproval MainNewTabPage \"数据填报任务-2027年一季度人力资源统计\" params={from=fill, id=202} AUDIT pk=202"));
    }

    @Test
    void aTaskOpenedFromItsNameKeepsTheFiguresSavedThereAndTheIssueFormTakesTheUnitsItsBatchDialogReturns() throws IOException {
        FormView list = CollectTaskPluginTest.run("filltask-chain.json");
        assertEquals(List.of("soehrr_filltaskapproval", "soehrr_filltaskapproval", "soehrr_colltaskfillissue"), list.shown.stream().map(FormView::getEntityId).toList());
        // The figures saved in the first approval form are stored as the fill area's "row:col"
        // map.
        assertEquals("{\"1:1\":20,\"2:1\":5}", DataStore.loadAll("soehrr_filltaskarea").get(0).getString("cellvalues_tag"));
        // The second approval form is the reopened task, and its client workbook shows the saved
        // value 20 in row 1, column 1 of T01.
        JSONObject reopened = list.shown.get(1).client().getWorkbook("spreadap").getJSONObject("sheets").getJSONObject("T01");
        assertEquals(20, ExcelUtils.getCellValue(reopened, 1, 1));
        assertEquals(List.of("请设置填报对象的“填报单位”。"), list.shown.get(2).messages);
        // hatchsolution on fill task 201 points to the collect task that the issue form created.
        // Its second row holds the units the batch dialog returned.
        long issued = DataStore.load("soehrr_filltask", 201L).getLong("hatchsolution");
        assertEquals(List.of(111L, 112L), DataStore.load("soehrr_collecttask", issued).getDynamicObjectCollection("taskfillobjs").get(1)
                .getDynamicObjectCollection("fillunits").stream().map(unit -> unit.getLong("fbasedataid_id")).toList());
    }

    @Test
    void issueOpensTheIssueFormOnlyForADraftAwaitingReportAndDetailOperationsNeedTheirItem() throws IOException {
        FormView list = run("""
            {"selectList": [201]}, {"op": "issuetask"}, {"selectList": [202]}, {"op": "issuetask"},
            {"selectList": [204]}, {"op": "viewissuetask"}, {"selectList": [205]}, {"op": "fill"}""");
        assertEquals(List.of("soehrr_colltaskfillissue", "soehrr_clcttaskdet"), list.shown.stream().map(FormView::getEntityId).toList());
        // The issue form receives the fill-task id as its "filltask" custom parameter.
        assertEquals(201L, list.shown.get(0).getFormShowParameter().getCustomParams().get("filltask"));
        // viewissuetask opens the collect-task detail page of the task issued from 204, which is
        // id 95.
        assertEquals(95L, list.shown.get(1).getFormShowParameter().getCustomParams().get("id"));
        assertEquals(List.of("仅任务状态为“待上报”、单据状态为“暂存”的填报任务允许下发任务。", "无“数据填报任务”的“填报”权限，请联系管理员。"), list.messages);
    }
}
