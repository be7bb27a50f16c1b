/*
 * Tests the reverse-check list that opens from a report cell. reversecheck.json supplies the task,
 * cell and rules, and the tests check which records are listed and exported, the column aliases,
 * and the permission refusals that deny steps provoke. The first test reads the exported file
 * through DetailDataCommonListTest.exported. The second edits the scenario's open parameters to
 * switch the list into summary mode over two tasks.
 */
package kd.sihc.soehrr.formplugin.web.quickfill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.stub.FormView;
import kd.bos.stub.ListView;
import kd.sihc.soehrr.formplugin.web.rpttpl.RptTplFormPluginTest;

class ReverseCheckDataListPluginTest {

    @Test
    void theCellsRowAndColumnRulesPickTheTasksRecordsShownAndExportedUnderTheirAliases() throws IOException {
        // Exports once, then denies one permission and exports again, so only the second export is
        // refused.
        ListView list = (ListView) RptTplFormPluginTest.run("reversecheck.json", """
            {"op": "export_from_list_hr"}, {"deny": ["3K2MVHR7J/3W"]}, {"op": "export_from_list_hr"}""");
        assertEquals(List.of(1L, 2L), list.listed);
        assertEquals(List.of(Map.of("name", "张三", "number", "E001", "companystr", "华东公司"),
            Map.of("name", "李四", "number", "E002", "companystr", "华东公司")), list.rows());
        // The total label shows the count of listed records, 2 here.
        assertTrue(RptTplFormPluginTest.out.contains("labeltotal setText （2）"));
        // The list columns are printed with their display aliases, which the exported header
        // repeats.
        assertTrue(RptTplFormPluginTest.out.contains("billlistap columns [name \"姓名\", number \"员工工号\", companystr \"所属公司\"]"));
        assertTrue(RptTplFormPluginTest.out.contains("exports 华东公司_人才统计表"));
        List<List<Object>> file = DetailDataCommonListTest.exported(0);
        // Index 1 holds the alias header and index 3 the second listed record, 李四.
        assertEquals(List.of("姓名", "员工工号", "所属公司"), file.get(1));
        assertEquals(List.of("李四", "E002", "华东公司"), file.get(3));
        assertEquals(List.of("无“数据填报任务”的“引出”权限，请联系管理员。"), list.messages);
    }

    @Test
    void aSummaryListsTheRecordsOfEveryTaskAndChecksTheCollectTaskPermission() throws IOException {
        JSONObject scenario = JSON.parseObject(Files.readString(Path.of("example", "reversecheck.json")));
        JSONObject params = scenario.getJSONObject("open").getJSONObject("params");
        // The three params switch the open into summary mode over fill tasks 800 and 801.
        // filltaskids is passed as a JSON array text, not as a list.
        params.put("isFromSumDetail", true);
        params.put("filltaskids", "[800, 801]");
        params.put("from", "sum");
        FormView list = RptTplFormPluginTest.run(scenario, "{\"deny\": [\"3K2MSNWCB4QZ\"]}, {\"op\": \"export_from_list_hr\"}");
        // Record 5 comes in beside the two records of task 800 because both task ids are listed.
        assertEquals(List.of(1L, 2L, 5L), list.listed);
        // In summary mode the denied permission is the collect task's, and its refusal is the only
        // message.
        assertEquals(List.of("无“数据采集任务”的“汇总报表”权限，请联系管理员。"), list.messages);
    }
}
