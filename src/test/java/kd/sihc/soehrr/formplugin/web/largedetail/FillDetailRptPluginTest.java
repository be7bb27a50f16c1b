/*
 * Exercises the fill task form for large detail reports on task 201. The form pages sheet rows
 * into the spreadsheet control, saves edited rows as detail files, reports and withdraws, and runs
 * tools such as export and fast fill. Results are checked in three places: cells in the
 * client-side workbook, rows read back through LargeDetailRptService, and the messages and
 * captured output of RptTplFormPluginTest. The run and rows helpers are shared with the summary
 * and import tests in this package.
 */
package kd.sihc.soehrr.formplugin.web.largedetail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sihc.soehrr.business.domain.largedetail.LargeDetailRptService;
import kd.sihc.soehrr.formplugin.web.rpttpl.RptTplFormPluginTest;

class FillDetailRptPluginTest {

    static FormView run(String example, String steps) throws IOException {
        // Passes the example name and a bracketless step string straight through; an empty string
        // only opens the form.
        return RptTplFormPluginTest.run(example, steps);
    }

    /** Runs an example scenario with its own steps. */
    static FormView run(String example) throws IOException {
        // Replays every step of the scenario, stripping the array brackets from the serialised
        // steps.
        JSONObject scenario = JSON.parseObject(Files.readString(Path.of("example", example)));
        String steps = scenario.getJSONArray("steps").toJSONString();
        return RptTplFormPluginTest.run(scenario, steps.substring(1, steps.length() - 1));
    }

    /** The detail rows a task keeps for a sheet, from its detail files. */
    static List<List<Object>> rows(long taskId, String sheet) {
        // Loads the task from DataStore and concatenates the rows of all its detail files for the
        // sheet, in file order.
        return LargeDetailRptService.readRows(LargeDetailRptService.getFiles(DataStore.load("soehrr_filltask", taskId), sheet));
    }

    private static Object clientCell(FormView view, String sheet, int row, int col) {
        // Reads from the workbook JSON that the client holds for spreadap, so the assertion sees
        // what was sent to the client rather than the stored rows.
        return ExcelUtils.getCellValue(view.client().getWorkbook("spreadap").getJSONObject("sheets").getJSONObject(sheet), row, col);
    }

    @Test
    void openingPagesTheRowsOfEachSheetAndTheGuardRefuses() throws IOException {
        FormView view = run("largedetail-fill.json", "");
        // Task 201 has neither a hatch solution nor an isimportdata value: it binds, quoting
        // hidden, and switches sheets.
        assertTrue(RptTplFormPluginTest.out.contains("[soehrr_filltask] visible false: importdata"));
        view.getModel().getDataEntity().set("isimportdata", null);
        // With isimportdata cleared, the next step loads the first page: T02 row 5 is filled and
        // row 6 is empty until page 1 is requested through loadNextPage, after which row 7 has
        // data.
        view.click("filltasknextstep");
        assertEquals("王五", clientCell(view, "T02", 5, 0));
        assertEquals(null, clientCell(view, "T02", 6, 0));
        view.client().request("spreadap", "invokePluginMethod", JSON.parseObject("{\"invokeMethod\": \"loadNextPage\", \"data\": {\"page\": 1}}"));
        assertEquals("合规", clientCell(view, "T02", 7, 1));

        // The fastautofill page-cache flag makes save refuse with the fast-fill message; it is
        // removed so that export meets only the import guard, which is set by storing
        // isimportsuccess false.
        view.getPageCache().put("fastautofill", "true");
        view.invokeOperation("save");
        view.getPageCache().remove("fastautofill");
        DataStore.mergeRow("soehrr_filltask", JSON.parseObject("{\"id\": 201, \"isimportsuccess\": false}"));
        view.invokeOperation("export");
        assertEquals(List.of("快速填数中，请稍后操作。", "数据导入中，请稍后操作。"), view.messages.subList(view.messages.size() - 2, view.messages.size()));
    }

    @Test
    void rowsInsertedDeletedAndTypedAreSavedAsADetailFileReportedAndWithdrawn() throws IOException {
        run("largedetail-fill.json");
        String out = RptTplFormPluginTest.out;
        assertTrue(out.contains("tip: 当前填报区超过5行，不可操作。") && out.contains("tip: 单次增行最大值999。"));
        assertEquals(List.of(List.of("张三", "主管"), List.of("王五", "专员"), List.of("孙八", "经理")), rows(201, "T01"));
        assertEquals(7, rows(201, "T02").size());
        assertTrue(out.contains("setPageData [{\"si\":0,\"row\":1,\"col\":0,\"rowCount\":3,\"locked\":false,\"data\":[[\"张三\",\"主管\"],[\"王五\",\"专员\"],[\"孙八\",\"经理\"]]}]"));
        assertTrue(out.contains("success: 上报成功。") && out.contains("tip: 仅“已提交”、“审批中”的填报任务允许撤销。"));
        assertTrue(out.contains("error: 无“数据填报任务”的“3K2N4IMPET=K”权限，请联系管理员。"));
        DynamicObject task = DataStore.load("soehrr_filltask", 201);
        // After reporting and then withdrawing, the task status and bill status are stored as A
        // and G.
        assertEquals("A/G", task.getString("taskstatus") + "/" + task.getString("billstatus"));
    }

    @Test
    void theTraceViewRepulsesAndShowsTheRepulseRecords() throws IOException {
        FormView view = run("largedetail-trace.json");
        String out = RptTplFormPluginTest.out;
        assertTrue(out.contains("shows soehrr_msgsendview MainNewTabPage params={id=201, parameteroptype=repulse"));
        assertTrue(out.contains("tip: 仅“已上报”的填报任务允许“打回”。") && out.contains("tip: 暂无打回记录。"));
        // The last form shown is the repulse record box.
        assertEquals("soehrr_repulserecordbox", view.shown.get(view.shown.size() - 1).getEntityId());
    }

    @Test
    void toolsGenerateExportFastFillQuoteAndStampAttachments() throws IOException {
        run("largedetail-tools.json");
        String out = RptTplFormPluginTest.out;
        // Cuts the temp file URL out of the captured output, from just after "download " through
        // the .xlsx suffix, and opens it from the temp file cache.
        String url = out.substring(out.indexOf("download ") + 9, out.indexOf(".xlsx") + 5);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url); Workbook book = new XSSFWorkbook(in)) {
            // Row index 5 is the sixth row of sheet T01 in the exported workbook.
            assertEquals("5-2", book.getSheet("T01").getRow(5).getCell(1).getStringCellValue());
        }
        assertTrue(out.contains("setPageData [{\"si\":0,\"row\":1,\"col\":0,\"rowCount\":5,\"locked\":false,\"data\":[[\"1-1\",2],[\"2-1\",\"2-2\"]"));
        assertTrue(out.contains("success: 校核通过。") && out.contains("tip: 没有检测到明细数据，请先“维护明细数据”，再进行“快速填数”。"));
        assertEquals("人员名单", DataStore.loadAll("bos_attachment").get(0).getString("description"));
        DynamicObject task = DataStore.load("soehrr_filltask", 201);
        assertTrue(task.getBoolean("isimportdata"));
        assertEquals(List.of(List.of("赵六", "经理"), List.of("钱七", "专员")), rows(201, "T01"));
        assertEquals("1:0:2:3", DataStore.loadAll("soehrr_filltaskarea").get(1).getString("areapoint"));
        assertTrue(out.contains("closes soehrr_mttalentdetail returning null\n  [soehrr_filltask] closed"));
    }
}
