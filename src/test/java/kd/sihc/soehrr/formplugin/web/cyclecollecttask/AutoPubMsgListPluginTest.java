/*
 * Runs the autocollrecord scenario on the records list of an automatic publish scheme. It checks
 * the newest-first order and the refusals for a failed or missing record. It also checks the id of
 * the collect task that is opened, and the query permission message for a user whose disunit dims
 * do not cover the task.
 */
package kd.sihc.soehrr.formplugin.web.cyclecollecttask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.FormView;
import kd.sihc.soehrr.formplugin.web.rpttpl.RptTplFormPluginTest;

class AutoPubMsgListPluginTest {

    @Test
    void aSchemesRecordsNewestFirstOpenTheirCollectTaskUnlessFailedOrNotPermitted() throws IOException {
        FormView view = CycleCollectTaskFormPluginTest.run("autocollrecord.json");
        // The listing order is read from the trace text: 705, 704, 703, 701.
        assertTrue(RptTplFormPluginTest.out.contains("of [705, 704, 703, 701]"));
        assertEquals(List.of("生成失败的数据不支持跳转查看。", "数据已不存在，请刷新页面。"), view.messages);
        assertEquals(96L, (Long) view.shown.get(0).getFormShowParameter().getCustomParam("id"));
        JSONObject scenario = CycleCollectTaskFormPluginTest.scenario("autocollrecord.json");
        // A user limited to disunit 120 gets the permission message when following record 701's
        // link.
        scenario.put("user", JSON.parseObject("{\"id\": 1, \"dims\": {\"disunit\": [\"120\"]}}"));
        view = RptTplFormPluginTest.run(scenario, "{\"link\": \"number\", \"row\": 701}");
        assertEquals(List.of("无”数据采集任务“的“查询”权限，请联系管理员。"), view.messages);
    }
}
