/*
 * Tests the template maintenance tools. Each test runs tool operations against rpttpltools.json or
 * rpttpltools-tasks.json and checks the messages, the printed output and the stored records.
 * workbook reads a stored version's compressed JSON, and log returns the output of the latest run.
 * The tools cover style refresh, JSON display and uncompress, export as SQL or files, renumbering,
 * download of detail files, field-mapping copy, detail-sheet style stripping and removal of the
 * locked style.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl;

import static kd.sihc.soehrr.formplugin.web.rpttpl.RptTplFormPluginTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.DataStore;
import kd.bos.stub.FormView;
import kd.sdk.sihc.soehrr.common.util.GzipTools;

class RptTplToolsPluginTest {

    /**
     * version is an index into entryentity, not an entry id; 0 is the first stored version.
     */
    private static JSONObject workbook(long rptTplId, int version) {
        DynamicObject entry = DataStore.load("soehrr_rpttpl", rptTplId).getDynamicObjectCollection("entryentity").get(version);
        return JSON.parseObject(GzipTools.uncompressJson(entry.getString("json_tag")));
    }

    private static String log() {
        return RptTplFormPluginTest.out;
    }

    @Test
    void refreshStylePrefixesTheNamedStylesWithTheNumberAndFollowsTheirReferences() throws IOException {
        // refreshstyle without numbers is refused, then runs for T01 and T02.
        FormView view = run("rpttpltools.json", """
            {"op": "refreshstyle"}, {"set": "rpttplnumbers", "value": "T01,T02"}, {"op": "refreshstyle"}""");
        assertEquals(List.of("请输入“要刷新的模板编码”字段", "刷新表样成功。"), view.messages);
        JSONObject workbook = workbook(72, 0);
        // Named styles get the template number as prefix.
        assertEquals(List.of("T02_title", "T02_num"), workbook.getJSONArray("namedStyles").stream()
                .map(style -> ((JSONObject) style).getString("name")).toList());
        // References between named styles and from cells to them follow the new names.
        assertEquals("T02_title", workbook.getJSONArray("namedStyles").getJSONObject(1).getString("parentName"));
        assertEquals("T02_title", workbook.getJSONObject("sheets").getJSONObject("T02").getJSONObject("data").getJSONObject("dataTable")
                .getJSONObject("0").getJSONObject("0").getString("style"));
        assertEquals("T01_title", workbook(71, 0).getJSONArray("namedStyles").getJSONObject(0).getString("name"));
    }

    @Test
    void showJsonShowsTheNewestAuditedVersionElseTheCurrentOne() throws IOException {
        // T09 has no template and is refused; T02 is shown in the pretty form.
        FormView view = run("rpttpltools.json", """
            {"set": "shownumber", "value": "T09"}, {"op": "showjson"}, {"set": "shownumber", "value": "T02"}, {"op": "showjson"}""");
        assertEquals(List.of("未获取到对应的表样。"), view.messages);
        assertTrue(((String) view.getModel().getValue("spreadcontent")).contains("\t\"sheets\":{\n\t\t\"T02\":{"));
        view.getModel().setValue("shownumber", "T01");
        view.invokeOperation("showjson");
        assertTrue(((String) view.getModel().getValue("spreadcontent")).contains("\"value\":\"人数\""));
    }

    @Test
    void exportWritesThePreinstallScriptOfTheTemplatesAndTheirConfigs() throws IOException {
        // 101 numbers, one more than the limit the second message states.
        String tooMany = String.join(",", java.util.Collections.nCopies(101, "T01"));
        FormView view = run("rpttpltools.json", "{\"op\": \"exportrpttpl\"}, {\"set\": \"exportrpttplnums\", \"value\": \"" + tooMany
                + "\"}, {\"op\": \"exportrpttpl\"}, {\"set\": \"exportrpttplnums\", \"value\": \"T01,T09\"}, {\"op\": \"exportrpttpl\"}");
        // Empty input, too many numbers and an unknown number are each refused with their own
        // message.
        assertEquals(List.of("请输入要导出的报表模板编码。", "一次最多导出100条报表模板数据。", "报表编码：T09的报表模板数据不存在"), view.messages);
        assertTrue(log().contains("INSERT INTO t_soehrr_rpttpl(FID,"));
        // Version 710 is exported with its JSON columns inline.
        assertTrue(log().contains("INSERT INTO t_soehrr_rpttplentry(FENTRYID,FID,FISNOWEDIT,FJSON_TAG,FSAMPLEJSON_TAG) VALUES (710,71,'0','{\"sheets\""));
        for (String table : List.of("t_soehrr_rpttplarea", "t_soehrr_rpttplverrule", "t_soehrr_rpttplvar", "t_soehrr_rapidaccess",
                "t_soehrr_rpdacrow", "t_soehrr_rpdaccol", "t_soehrr_reversecheck", "t_soehrr_reversecheckentry")) {
            assertTrue(log().contains("INSERT INTO " + table + "("), table);
        }

        // With exportjsonxml set, the JSON columns are written as NULL and the data goes out as
        // downloaded files.
        run("rpttpltools.json", """
            {"set": "exportrpttplnums", "value": "T01"}, {"set": "exportjsonxml", "value": true}, {"op": "exportrpttpl"}""");
        assertTrue(log().contains("VALUES (711,71,'1',NULL,NULL)"));
        // Splitting on the download link pattern and subtracting one counts its occurrences, three
        // here.
        assertEquals(3, log().split("download .*/tempfile/download.do\\?id=").length - 1);
        assertTrue(log().contains("&name=t_soehrr_rpdacrow.xml"));
    }

    @Test
    void uncompressShowsTheStringPretty() throws IOException {
        // The first uncompress has no input; the second gets a compressed JSON string formatted
        // into the step.
        FormView view = run("rpttpltools.json", """
            {"op": "uncompress"}, {"set": "compressspreadjson_tag", "value": "%s"}, {"op": "uncompress"}"""
                .formatted(GzipTools.compressJson("{\"sheets\":{\"T09\":{\"rowCount\":20}}}")));
        assertEquals(List.of("请输入要解压的spreadJson压缩字符串。"), view.messages);
        // The uncompressed JSON is shown tab-indented, one key per line.
        assertEquals("{\n\t\"sheets\":{\n\t\t\"T09\":{\n\t\t\t\"rowCount\":20\n\t\t}\n\t}\n}", view.getModel().getValue("spreadcontent2"));
    }

    @Test
    void renumberingRewritesTheNumberSheetsStylesFormulasAndValidatorsAndARowWithoutANewNumberLeavesItsTemplate() throws IOException {
        // Style refresh for T02 runs first. The three rows then rename T01 to T11 and T02 to T12,
        // while the T03 row has no new number.
        FormView view = run("rpttpltools.json", """
            {"set": "rpttplnumbers", "value": "T02"}, {"op": "refreshstyle"},
            {"newRows": "entryentity", "count": 3}, {"set": "oldnumber", "row": 0, "value": "T01"}, {"set": "newnumber", "row": 0, "value": "T11"},
            {"set": "oldnumber", "row": 1, "value": "T02"}, {"set": "newnumber", "row": 1, "value": "T12"},
            {"set": "oldnumber", "row": 2, "value": "T03"}, {"op": "setrefreshrpttplnum"}""");
        assertEquals(List.of("刷新表样成功。", "刷新重置报表模板编码成功。"), view.messages);
        assertEquals("T11", DataStore.load("soehrr_rpttpl", 71L).getString("number"));
        // Template 71 has two versions, and the second is checked.
        JSONObject sheet = workbook(71, 1).getJSONObject("sheets").getJSONObject("T11");
        assertEquals("SUM(T11!B2:B2)", sheet.getJSONObject("data").getJSONObject("dataTable").getJSONObject("2").getJSONObject("1").getString("formula"));
        assertEquals("T11_num", sheet.getJSONObject("data").getJSONObject("dataTable").getJSONObject("1").getJSONObject("1")
                .getJSONObject("style").getString("parentName"));
        assertEquals("T11_num", workbook(71, 1).getJSONArray("namedStyles").getJSONObject(1).getString("name"));
        // Rule expressions are rewritten for both renamed numbers.
        assertEquals("T12!B3<=T11!B3", DataStore.load("soehrr_rpttplverrule", 92L).getString("expression"));
        JSONObject t12 = workbook(72, 0);
        assertEquals("T12_title", t12.getJSONArray("namedStyles").getJSONObject(1).getString("parentName"));
        assertEquals("T11!B2-T12!B2", t12.getJSONObject("sheets").getJSONObject("T12").getJSONObject("data").getJSONObject("dataTable")
                .getJSONObject("3").getJSONObject("1").getString("formula"));
        // T03 keeps its number, and its formula still references T01 and T02.
        assertEquals("T03", DataStore.load("soehrr_rpttpl", 73L).getString("number"));
        assertEquals("T01!B2-T02!B2", workbook(73, 0).getJSONObject("sheets").getJSONObject("T03").getJSONObject("data").getJSONObject("dataTable")
                .getJSONObject("1").getJSONObject("0").getString("formula"));
    }

    @Test
    void downloadsTheDetailFilesOfAFillTaskAndASummaryReport() throws IOException {
        // Downloads the files of fill task 301 and summary report 401.
        FormView view = run("rpttpltools-tasks.json", """
            {"set": "filltaskid", "value": 301}, {"set": "sumreportid", "value": 401}, {"op": "downloaddetailfile"}""");
        assertEquals(3, log().split("download http://localhost:8080/ierp/attachment/download.do\\?path=soehrr/detail/").length - 1);
        assertTrue(log().contains("path=soehrr/detail/401/汇总.xlsx"));
        // Task 304 with no summary report gives no files.
        view.getModel().setValue("filltaskid", 304L);
        view.getModel().setValue("sumreportid", 0L);
        view.invokeOperation("downloaddetailfile");
        assertEquals(List.of("暂无明细文件"), view.messages);
    }

    @Test
    void fieldMappingsAreCopiedToTheClassificationsOfTheSameQueryAndBusinessObjects() throws IOException {
        run("rpttpltools-tasks.json", "{\"op\": \"updatefieldsmapping\"}");
        // Classification 42 receives both mappings, 43 gets one and 44 none.
        assertEquals(List.of("empnumber", "dept"), DataStore.load("soehrr_reportclassify", 42L).getDynamicObjectCollection("fieldsmapping")
                .stream().map(row -> row.getString("queryfieldnumber")).toList());
        assertEquals(1, DataStore.load("soehrr_reportclassify", 43L).getDynamicObjectCollection("fieldsmapping").size());
        assertTrue(DataStore.load("soehrr_reportclassify", 44L).getDynamicObjectCollection("fieldsmapping").isEmpty());
    }

    @Test
    void modifyJsonStripsTheCellStylesOfTheDetailSheetsOnly() throws IOException {
        // The modified JSON shown on the form matches what is stored on task 301.
        FormView view = run("rpttpltools-tasks.json", "{\"set\": \"mftid\", \"value\": \"301\"}, {\"op\": \"modifyjson\"}");
        String stored = GzipTools.uncompressJson(DataStore.load("soehrr_filltask", 301L).getString("trepcontent_tag"));
        assertEquals(view.getModel().getValue("aftermodifyjson"), stored);
        JSONObject sheets = JSON.parseObject(stored).getJSONObject("sheets");
        // Cell styles are stripped from sheet T03 only, while T01 and T09 keep theirs.
        assertFalse(sheets.getJSONObject("T03").toJSONString().contains("style"));
        assertTrue(sheets.getJSONObject("T01").toJSONString().contains("\"style\":\"T01_title\""));
        assertTrue(sheets.getJSONObject("T09").toJSONString().contains("\"style\":\"T09_note\""));
    }

    @Test
    void theLockedStyleIsRemovedFromLargeDetailTasksCreatedUpToTheDate() throws IOException {
        // Missing input is refused, the first cutoff finds no large-detail tasks, and the second
        // processes them.
        FormView view = run("rpttpltools-tasks.json", """
            {"op": "batchremovelockedstyle"}, {"set": "enddate", "value": "2023-12-31"}, {"op": "batchremovelockedstyle"},
            {"set": "enddate", "value": "2024-03-01"}, {"op": "batchremovelockedstyle"}""");
        assertEquals(List.of("请输入需要处理的数据截止日期。", "未查询到大明细数据，请核实。", "移除大明细表样的锁定样式成功。"), view.messages);
        // Tasks 302 and 303 lose the locked style from trepcontent_tag, and 302 also from
        // reportcontent_tag.
        for (long id : new long[]{302, 303}) {
            assertFalse(GzipTools.uncompressJson(DataStore.load("soehrr_filltask", id).getString("trepcontent_tag")).contains("\"locked\":false"));
        }
        assertFalse(GzipTools.uncompressJson(DataStore.load("soehrr_filltask", 302L).getString("reportcontent_tag")).contains("\"locked\":false"));
        // Task 305 still has the locked style after all three runs.
        assertTrue(DataStore.load("soehrr_filltask", 305L).getString("trepcontent_tag").contains("\"locked\":false"));
    }
}
