/*
 * Tests importing an Excel workbook into large detail fill task 201. The import scenario replaces
 * the rows of the workbook's sheets and runs a job for the rows beyond the limit. The stored
 * detail files are then read back for their sizes and contents. A second test calls
 * SaveExcelDataTask directly with a workbook location that no longer exists.
 */
package kd.sihc.soehrr.formplugin.web.largedetail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.stub.DataStore;
import kd.sihc.soehrr.business.domain.largedetail.LargeDetailRptService;
import kd.sihc.soehrr.formplugin.web.rpttpl.RptTplFormPluginTest;

class ImportExcelPluginTest {

    @Test
    void aWorkbookReplacesTheRowsOfItsSheetsAndTheJobImportsThoseBeyondTheLimit() throws IOException {
        FillDetailRptPluginTest.run("largedetail-import.json");
        String out = RptTplFormPluginTest.out;
        assertTrue(out.contains("[soehrr_importexcel] error: 数据导入失败，请检查上传的文件后重试。"));
        assertTrue(out.contains("returns {T01=4, T02=12}") && out.contains("download http://localhost"));
        assertTrue(out.contains("tip: 仅“暂存”、“待重新提交”、“待重新上报”的数据允许导入。"));
        DynamicObject task = DataStore.load("soehrr_filltask", 201);
        assertTrue(task.getBoolean("isimportsuccess"));
        // Twelve T02 rows end up in files of 5, 4 and 3 rows; index 11 is the last of them.
        assertEquals(List.of(5, 4, 3), LargeDetailRptService.getFiles(task, "T02").stream().map(file -> file.getInt("totalnum")).toList());
        assertEquals(List.of("冯四", "法务", "2"), FillDetailRptPluginTest.rows(201, "T02").get(11));
        assertTrue(out.contains("returns {T01=2}"));
        assertEquals(List.of(List.of("周一", "经理"), List.of("王五", "主管")), FillDetailRptPluginTest.rows(201, "T01"));
        // Area 2102's areapoint records twelve rows after the import.
        assertEquals("1:0:12:3", DataStore.load("soehrr_filltaskarea", 2102).getString("areapoint"));
    }

    @Test
    void aJobWhoseWorkbookIsGoneFailsAndLeavesTheTaskImportable() throws IOException {
        FillDetailRptPluginTest.run("largedetail-import.json", "");
        // Marking the import as unfinished first lets the test show that the failed job sets
        // isimportsuccess back to true, so the task can be imported again.
        DataStore.mergeRow("soehrr_filltask", JSON.parseObject("{\"id\": 201, \"isimportsuccess\": false}"));
        // gone.xlsx names no stored workbook, so execute throws KDBizException.
        Map<String, Object> params = Map.of("filltaskid", "201", "pageNumebr", "soehrr_filltask", "serverUrl", "gone.xlsx", "json", "{}");
        assertThrows(KDBizException.class, () -> new SaveExcelDataTask().execute(null, params));
        assertTrue(DataStore.load("soehrr_filltask", 201).getBoolean("isimportsuccess"));
    }
}
