/*
 * Checks the summary of large detail fill tasks. The largedetail-sum scenario sums the units'
 * detail rows into a soehrr_sumreports record. That record's per-sheet detail files are read back
 * through LargeDetailRptService and compared with the summed tasks' rows in order. The captured
 * output of RptTplFormPluginTest shows the tips, the download, the import counts and the page data
 * sent to the spreadsheet control.
 */
package kd.sihc.soehrr.formplugin.web.largedetail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;
import kd.sihc.soehrr.business.domain.largedetail.LargeDetailRptService;
import kd.sihc.soehrr.formplugin.web.rpttpl.RptTplFormPluginTest;

class DetailSumReportPluginTest {

    private static List<List<Object>> sumRows(String sheet) {
        // Reads the rows for a sheet from the detail files of the first stored summary report, in
        // file order.
        return LargeDetailRptService.readRows(LargeDetailRptService.getFiles(DataStore.loadAll("soehrr_sumreports").get(0), sheet));
    }

    @Test
    void theSummaryListsTheUnitsRowsTogetherAndTakesAnImportedWorkbook() throws IOException {
        JSONObject scenario = JSON.parseObject(Files.readString(Path.of("example", "largedetail-sum.json")));
        // Runs only the first five steps, so the summary can be checked before the later steps
        // import a workbook; the whole scenario runs again below.
        String summing = JSON.toJSONString(scenario.getJSONArray("steps").subList(0, 5));
        RptTplFormPluginTest.run(scenario, summing.substring(1, summing.length() - 1));
        assertTrue(RptTplFormPluginTest.out.contains("tip: 仅“已上报”的填报任务允许汇总。"));
        List<List<Object>> units = new ArrayList<>(FillDetailRptPluginTest.rows(201, "T02"));
        units.addAll(FillDetailRptPluginTest.rows(202, "T02"));
        assertEquals(units, sumRows("T02"));
        DynamicObject sum = DataStore.loadAll("soehrr_sumreports").get(0);
        // The summed T02 rows are stored in three files holding 4, 4 and 1 rows.
        assertEquals(List.of(4, 4, 1), LargeDetailRptService.getFiles(sum, "T02").stream().map(file -> file.getInt("totalnum")).toList());
        assertEquals("汇总版本-1", sum.getString("name"));

        FillDetailRptPluginTest.run("largedetail-sum.json");
        String out = RptTplFormPluginTest.out;
        assertTrue(out.contains("download http://localhost") && out.contains("returns {T01=2, T02=7}"));
        assertTrue(out.contains("[soehrr_detailfilltask] spreadap setPageData [{\"si\":0,\"row\":1,\"col\":0,\"rowCount\":3,\"locked\":true"));
        assertEquals(List.of("郑三", "合规", "4"), sumRows("T02").get(6));
        assertTrue(out.contains("setPageData [{\"si\":0,\"row\":1,\"col\":0,\"rowCount\":2,\"locked\":true,\"data\":[[\"周一\",\"经理\"],[\"吴二\",\"主管\"]]}]"));
    }

    @Test
    void aUnitWithoutCodeIsSummedAfterTheOthers() throws IOException {
        FillDetailRptPluginTest.run("largedetail-sum-codes.json");
        // Unit 202 comes first here, because 201 has no code in this scenario and is summed after
        // the others.
        List<List<Object>> units = new ArrayList<>(FillDetailRptPluginTest.rows(202, "Q1"));
        units.addAll(FillDetailRptPluginTest.rows(201, "Q1"));
        assertEquals(units, sumRows("Q1"));
    }

    @Test
    void switchingFromSheetQ12ToQ1SendsQ1sFirstPageOnce() throws IOException {
        FillDetailRptPluginTest.run("largedetail-sum-codes.json");
        String out = RptTplFormPluginTest.out;
        assertTrue(out.contains("setPageData [{\"si\":1,\"row\":1,\"col\":0,\"rowCount\":9"));
        // Equal first and last positions mean the page starting at row 1 of sheet index 1 was sent
        // exactly once.
        assertEquals(out.indexOf("\"si\":1,\"row\":1,"), out.lastIndexOf("\"si\":1,\"row\":1,"));
    }
}
