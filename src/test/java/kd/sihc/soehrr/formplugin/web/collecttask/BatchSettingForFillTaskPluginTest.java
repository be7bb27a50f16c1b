/*
 * Tests the batch-setting form for fill tasks through the batchsetting.json scenario, which
 * CollectTaskPluginTest loads.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.stub.FormView;
import kd.sihc.soehrr.formplugin.web.rpttpl.RptTplFormPluginTest;

class BatchSettingForFillTaskPluginTest {

    @Test
    void saveReturnsThePickedUnitsAndThePeriodsDatesAfterAnEndBeforeTheStartWasCleared() throws IOException {
        // The steps live in the JSON file. The test expects one date-order message, picked units
        // 121, 122 and 110 in that order, the period's start and end dates, and a closed form.
        FormView view = CollectTaskPluginTest.run("batchsetting.json");
        assertEquals(List.of("“数据截止日期”应晚于或等于“数据开始日期”。"), view.messages);
        Map<?, ?> returned = (Map<?, ?>) view.returned;
        assertEquals(List.of(121L, 122L, 110L), ((DynamicObjectCollection) returned.get("fillorg")).stream()
                .map(row -> row.getLong("fbasedataid.id")).toList());
        assertEquals("2027-02-01", String.format("%tF", returned.get("datastarttime")));
        assertEquals("2027-02-20", String.format("%tF", returned.get("dataendtime")));
        assertEquals(true, view.closed);
    }

    @Test
    void picksBeyondAThousandUnitsAreCutWithATip() throws IOException {
        JSONObject scenario = CollectTaskPluginTest.scenario("batchsetting.json");
        JSONArray orgs = new JSONArray();
        // Seeds 1001 organizations and picks all of them. The form keeps 1000 and shows the limit
        // message.
        LongStream.rangeClosed(1, 1001).forEach(id -> orgs.add(new JSONObject(Map.of("id", id, "name", "单位" + id))));
        scenario.getJSONObject("data").put("haos_adminorghr", orgs);
        FormView view = RptTplFormPluginTest.run(scenario, "{\"f7\": \"fillorg\"}, {\"pick\": " + LongStream.rangeClosed(1, 1001).boxed().toList() + "}");
        assertEquals(List.of("最多可选择1000条数据。"), view.messages);
        assertEquals(1000, ((DynamicObjectCollection) view.getModel().getValue("fillorg")).size());
    }
}
