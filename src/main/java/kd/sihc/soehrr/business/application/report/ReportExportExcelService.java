/*
 * Exports a workbook JSON to an xlsx download and moves large detail import files between local
 * file directories. exportExcel writes each JSON sheet's cell values into a POI sheet, overlays
 * the rows of that sheet's detail files at its fill area found through the sheet manager, and
 * hands the bytes to the temp file cache for download. The file methods copy streams into the
 * tempfile and upload directories that LargeDetailRptService resolves, naming each copy with a
 * random UUID.
 */
package kd.sihc.soehrr.business.application.report;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.url.UrlService;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.largedetail.LargeDetailRptService;

/**
 * @description 大型明细表的Excel：导出（表样取工作簿，填报区取明细文件的行，工作表以模板编码命名，可再导入），
 * 及导入文件的下载、上传（文件服务器为本机临时目录）
 */
public class ReportExportExcelService {

    /**
     * Resource project name for the localized error messages.
     */
    private static final String PROJECT = "sihc-soehrr-business";

    public void exportExcel(String json, Map<String, List<DynamicObject>> detailFiles, SpreadModelParam spreadParam, IFormView view,
            String fileName, String spreadKey) {
        exportExcel(json, detailFiles, spreadParam, view, fileName, spreadKey, true);
    }

    /**
     * 导出Excel并下载：工作簿每个工作表一页，表样为其单元格的值，填报区为其明细文件（按模板编码）的行；protect 时各页保护为只读
     */
    public void exportExcel(String json, Map<String, List<DynamicObject>> detailFiles, SpreadModelParam spreadParam, IFormView view,
            String fileName, String spreadKey, boolean protect) {
        // json may be plain or gzip-compressed; OrderedField keeps the sheets in their JSON order,
        // so workbook tabs come out in that order.
        JSONObject sheets = JSON.parseObject(GzipTools.uncompressJson(json), Feature.OrderedField).getJSONObject("sheets");
        try (Workbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String sheetName : sheets.keySet()) {
                Sheet sheet = book.createSheet(sheetName);
                JSONObject data = sheets.getJSONObject(sheetName).getJSONObject("data");
                JSONObject table = data == null ? null : data.getJSONObject("dataTable");
                if (table != null) {
                    // Row and column keys are zero-based indices, written straight to the same POI
                    // positions.
                    table.forEach((r, cols) -> ((JSONObject) cols).forEach((c, cell) ->
                            setCellValue(sheet, Integer.parseInt(r), Integer.parseInt(c), ((JSONObject) cell).get("value"))));
                }
                // Detail files are keyed by sheet name; the fill area is looked up only when files
                // exist, so a sheet without them needs no fill area.
                List<DynamicObject> files = detailFiles.getOrDefault(sheetName, Collections.emptyList());
                if (!files.isEmpty()) {
                    SpreadSelector selector = getSpreadSelector(spreadParam, sheetName);
                    List<List<Object>> rows = LargeDetailRptService.readRows(files);
                    for (int r = 0; r < rows.size(); r++) {
                        for (int c = 0; c < rows.get(r).size(); c++) {
                            // Detail rows overwrite template cells: with the fill area starting at
                            // row 3, column 1, detail row 0, column 2 lands on row 3, column 3.
                            setCellValue(sheet, selector.getStartRow() + r, selector.getStartCol() + c, rows.get(r).get(c));
                        }
                    }
                }
                if (protect) {
                    sheet.protectSheet("");
                }
            }
            book.write(out);
            // The bytes are saved to the temp file cache, and the view downloads the returned URL.
            view.download(CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName + ".xlsx", new ByteArrayInputStream(out.toByteArray()), 5000));
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static void setCellValue(Sheet sheet, int r, int c, Object value) {
        // Null values leave the cell absent, so template blanks stay empty.
        if (value == null) {
            return;
        }
        Row row = sheet.getRow(r) == null ? sheet.createRow(r) : sheet.getRow(r);
        // createCell replaces any cell already at that column, which is how detail rows overwrite
        // the template.
        Cell cell = row.createCell(c);
        if (value instanceof Number) {
            // Numbers are stored as doubles; every other value is written as its toString text.
            cell.setCellValue(((Number) value).doubleValue());
        } else {
            cell.setCellValue(value.toString());
        }
    }

    /**
     * 工作表的填报区
     */
    public SpreadSelector getSpreadSelector(SpreadModelParam spreadParam, String sheetName) {
        // The invoker is found by sheet name, so the sheet manager must know every exported sheet
        // that has detail files.
        AreaSettingDto area = RepCacheService.ins().getFillOrTotalArea(spreadParam.getSheetManager().getInvokerByName(sheetName));
        if (area == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("工作表%s没有填报区。", "ReportExportExcelService_0", PROJECT), sheetName));
        }
        return area.convert2Selector();
    }

    /**
     * 文件服务器上的文件下载到本机临时目录，返回本地路径
     */
    public String downloadFile(String url) throws IOException {
        // The url is opened as a local file path.
        try (InputStream in = Files.newInputStream(Paths.get(url))) {
            return saveTempFile(in);
        }
    }

    /**
     * 上传的临时文件（下载地址）下载到本机临时目录，返回本地路径
     */
    public String downloadTempFile(String url) throws IOException {
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            return saveTempFile(in);
        }
    }

    private static String saveTempFile(InputStream in) throws IOException {
        // A random UUID name keeps copies apart; Files.copy without options fails if the target
        // already exists.
        Path file = LargeDetailRptService.getFileDir("tempfile").resolve(UUID.randomUUID() + ".xlsx");
        Files.copy(in, file);
        return file.toString();
    }

    /**
     * 本地路径须在该类文件的目录中，返回规范的路径
     */
    public String checkUrl(String type, String path) {
        // Normalizing first resolves .. segments, and Path.startsWith compares whole name
        // elements, so a path that ends up in a sibling directory fails the check.
        Path file = Paths.get(path).toAbsolutePath().normalize();
        if (!file.startsWith(LargeDetailRptService.getFileDir(type))) {
            throw new KDBizException(ResManager.loadKDString("文件路径不合法。", "ReportExportExcelService_1", PROJECT));
        }
        return file.toString();
    }

    /**
     * 本地文件上传到文件服务器：serverUrl 服务器上的路径，uploadid，clientUrl 下载地址
     */
    public Map<String, String> uploadFile(String name, String localPath) throws IOException {
        String uploadId = UUID.randomUUID().toString();
        // Each upload gets its own UUID directory, so two uploads with the same file name don't
        // collide.
        Path file = Files.createDirectories(LargeDetailRptService.getFileDir("upload").resolve(uploadId)).resolve(name);
        Files.copy(Paths.get(localPath), file);
        Map<String, String> result = new LinkedHashMap<>();
        result.put("serverUrl", file.toString());
        result.put("uploadid", uploadId);
        // The local server path is appended to the download URL as is.
        result.put("clientUrl", UrlService.getDomainContextUrl() + "/attachment/download.do?path=" + file);
        return result;
    }
}
