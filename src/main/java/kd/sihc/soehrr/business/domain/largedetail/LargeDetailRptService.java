/*
 * Moves the detail rows of large sheets between the client spread and per-sheet JSON files, and
 * keeps the file entries of the owning fill task or summary report in row order. Rendering reads
 * all files of a sheet, pages them and marks the sheet as loaded in the page cache. Before saving,
 * the range fetch keeps only loaded sheets, and the compressed values that come back are written
 * as new files handed to the form plugin. Excel import, test data, workbook values and summarizing
 * all go through addFile, which numbers each new file after the sheet's existing rows.
 */
package kd.sihc.soehrr.business.domain.largedetail;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.beanutils.MethodUtils;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.collecttask.SumReportHelper;
import kd.sihc.soehrr.business.domain.report.ReportService;
import kd.sihc.soehrr.business.external.SystemParamExternalService;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;
import kd.sihc.soehrr.common.entity.DetailFileData;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;

/**
 * @description 大型明细表：各工作表填报区的行不存于工作簿，而存为明细文件（本机临时目录中的JSON行数组，可分多个文件），
 * 文件记于填报任务的分录 entryentity（contenttype "0"；汇总报表为 fileentryentity）：工作表（rpttplnum）、路径（url）、
 * 行数（totalnum）及其末行在工作表明细行中的序号（endnum）。
 * <p>
 * 页面以虚拟模式分页显示，每页为可编辑的最大行数（系统参数），超过的工作表只读；保存时取客户端已加载的工作表填报区的值，
 * 每个工作表写成一个新的明细文件。
 */
public class LargeDetailRptService {

    /**
     * Entity name that decides which entry holds the files and whether the content type filter
     * applies.
     */
    private static final String FILL_TASK = "soehrr_filltask";

    /**
     * 页面缓存：客户端已加载（显示过）的工作表序号
     */
    private static final String LOADED_SHEET = "largedetail_loaded_";

    /**
     * Source of the page size (the editable row maximum) and of the maximum rows per file used
     * when summarizing.
     */
    private static final SystemParamExternalService SYSTEM_PARAM = new SystemParamExternalService();

    /**
     * 汇总报表显示当前工作表的一页明细行（只读；其明细文件只由Excel导入改变，取库中的）
     */
    public void renderSyncDetailPage(SpreadModelParam spreadParam, SpreadCBackParam param, List<String> order, String activeSheet) {
        // Summary reports render read-only from the stored record, never from unsaved page data.
        renderSyncDetailPage(spreadParam, param, order, activeSheet, "1", true);
    }

    /**
     * 显示当前工作表填报区的一页明细行：param 为空时第一页，否则为客户端请求的页（{"page": 页序号}）；
     * loadFromDb 时取库中的明细文件，否则取页面数据中的；traceFlag 为 "1"（跟踪查看）时只读显示
     */
    public void renderSyncDetailPage(SpreadModelParam spreadParam, SpreadCBackParam param, List<String> order, String activeSheet,
            String traceFlag, boolean loadFromDb) {
        IFormView view = spreadParam.getView();
        AreaSettingDto area = RepCacheService.ins().getFillOrTotalArea(spreadParam.getSheetManager().getInvokerByName(activeSheet));
        // A sheet without a fill or total area is neither rendered nor marked loaded, so its
        // values are never fetched for saving.
        if (area == null) {
            return;
        }
        DynamicObject owner = view.getModel().getDataEntity(true);
        if (loadFromDb) {
            // Reloading replaces the page's entity, so unsaved file entries on the page are not
            // shown.
            owner = BusinessDataServiceHelper.loadSingle(owner.getPkValue(), view.getEntityId());
        }
        List<List<Object>> rows = readRows(getFiles(owner, activeSheet));
        int pageSize = SYSTEM_PARAM.getAllowMaxRow();
        // The page index is zero-based and read from the client's map; any Number type is
        // accepted.
        int page = param == null ? 0 : ((Number) ((Map<?, ?>) param.getSpreadParam()).get("page")).intValue();
        // With 500 rows a page and 1200 rows, page 2 starts at 1000 and sends rows 1000 to 1199,
        // placed at the area's start row plus 1000. A page past the end clamps to an empty slice.
        int from = Math.min(page * pageSize, rows.size());
        SpreadSelector selector = area.convert2Selector();
        int sheetIndex = order.indexOf(activeSheet);
        Map<String, Object> args = new LinkedHashMap<>();
        args.put("si", sheetIndex);
        args.put("row", selector.getStartRow() + from);
        args.put("col", selector.getStartCol());
        // The total row count lets the client size the whole virtual area, not just this page.
        args.put("rowCount", rows.size());
        args.put("locked", "1".equals(traceFlag));
        args.put("data", rows.subList(from, Math.min(from + pageSize, rows.size())));
        spreadParam.getProxy().invokeControlMethod(spreadParam.getSpreadKey(), "setPageData", args);
        // Keyed by the sheet's position in order, which matches the keys of the range map filtered
        // before saving.
        view.getPageCache().put(LOADED_SHEET + sheetIndex, "1");
        if (param == null) {
            // Set only on the first render after the page opens or is refreshed.
            view.getPageCache().put("init_filltask_sheet", "1");
        }
    }

    /**
     * 取区域值前：只取客户端已加载的工作表，未加载的工作表保留已存的明细文件
     */
    public void beforeGetRangeCommand(Map<Integer, SpreadSelector> ranges, IFormView view) {
        // Removing from the key set removes the map entry, so unloaded sheets return no values and
        // their stored files are left untouched.
        ranges.keySet().removeIf(sheetIndex -> view.getPageCache().get(LOADED_SHEET + sheetIndex) == null);
    }

    /**
     * 客户端返回的（压缩）区域值 {"工作表序号": [[值...]...]}：每个工作表写成一个明细文件，交给插件的 returnFileData
     */
    public void writeCompressData(SpreadModelParam spreadParam, SpreadCBackParam param, AbstractFormPlugin plugin, List<String> order) {
        // The payload is a compressed JSON object whose keys are sheet positions in order.
        JSONObject ranges = JSON.parseObject(GzipTools.uncompressJson((String) param.getSpreadParam()));
        List<DetailFileData> fileDatas = new ArrayList<>();
        ranges.forEach((sheetIndex, rows) -> {
            int index = Integer.parseInt(sheetIndex);
            // Every returned sheet gets a new file named after its sheet number, even when its row
            // list is empty.
            fileDatas.add(new DetailFileData(index, writeFile(order.get(index), (List<?>) rows), ((List<?>) rows).size()));
        });
        try {
            // The method is found reflectively by name, so the plugin needs a public
            // returnFileData that accepts a list; any lookup or invocation failure becomes a
            // system error.
            MethodUtils.invokeMethod(plugin, "returnFileData", fileDatas);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
    }

    /**
     * 刷新页面前：清除各工作表已加载的标记
     */
    public void beforePageRefresh(IFormView view, List<String> order) {
        // Clears the same position-based keys that rendering set, so after a refresh a sheet must
        // be shown again before its values are saved.
        for (int i = 0; i < order.size(); i++) {
            view.getPageCache().remove(LOADED_SHEET + i);
        }
        view.getPageCache().remove("init_filltask_sheet");
    }

    /**
     * 生成测试用明细数据：当前工作表的填报区写满可编辑的最大行数（单元格值为“行-列”），替换其明细文件后显示第一页
     */
    public void genDetailTestData(SpreadModelParam spreadParam, List<String> order, String activeSheet) {
        IFormView view = spreadParam.getView();
        SheetManager sheetManager = spreadParam.getSheetManager();
        AreaSettingDto area = RepCacheService.ins().getFillOrTotalArea(sheetManager.getInvokerByName(activeSheet));
        if (area == null) {
            return;
        }
        SpreadSelector selector = area.convert2Selector();
        List<List<Object>> rows = new ArrayList<>();
        // Generates exactly one page of rows; with three columns, row 2 reads 2-1, 2-2, 2-3.
        for (int r = 1; r <= SYSTEM_PARAM.getAllowMaxRow(); r++) {
            List<Object> row = new ArrayList<>();
            for (int c = 1; c <= selector.getSpanCol(); c++) {
                row.add(r + "-" + c);
            }
            rows.add(row);
        }
        DynamicObject fillTask = view.getModel().getDataEntity(true);
        // Removing the sheet's old entries first makes the new file start at row 0, so its endnum
        // is the row count minus one.
        getFileEntries(fillTask).removeAll(getFiles(fillTask, activeSheet));
        addFile(fillTask, activeSheet, rows);
        // Saved before the fill area is widened to the generated row count and stored for the
        // task.
        SaveServiceHelper.save(new DynamicObject[]{fillTask});
        selector.setSpanRow(rows.size());
        area.setAreaPoint(selector.getAreaPoint());
        sheetManager.setSheetCache(view);
        ReportService.ins().updateFillAreaWhenFillTask(area.getAreaPoint(), fillTask.getLong("id"), activeSheet);
        renderSyncDetailPage(spreadParam, null, order, activeSheet, "0", false);
    }

    /**
     * Excel导入前删除填报任务（或汇总报表）中导入的工作表（sheets）已有的明细文件，其他工作表的保留
     */
    public void deleteBeforeImport(long id, String entityNumber, Collection<String> sheets) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        DynamicObject owner = helper.loadDynamicObject(new QFilter("id", "=", id));
        // For a fill task only the detail file entries (content type "0") of the named sheets are
        // removed; for any other entity every entry of those sheets is removed.
        getFileEntries(owner).removeIf(file -> sheets.contains(file.getString("rpttplnum"))
                && (!FILL_TASK.equals(entityNumber) || "0".equals(file.getString("contenttype"))));
        helper.saveOne(owner);
    }

    /**
     * Excel中解析的各工作表的行追加为填报任务（或汇总报表）的明细文件，每个工作表一个
     */
    public void saveDetFileForParseExcel(long id, Map<String, List<String[]>> rowsBySheet, String entityNumber) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        DynamicObject owner = helper.loadDynamicObject(new QFilter("id", "=", id));
        rowsBySheet.forEach((sheet, rows) -> {
            // Empty sheets add no file. Non-empty ones append after rows already stored, so older
            // rows remain unless deleteBeforeImport ran first.
            if (!rows.isEmpty()) {
                addFile(owner, sheet, rows.stream().map(Arrays::asList).collect(Collectors.toList()));
            }
        });
        helper.saveOne(owner);
    }

    /**
     * 工作簿中各工作表填报区已有的值（如快速填数所填）写入该工作表的明细行，另存为其明细文件
     */
    public void saveAreaValuesOfWorkbook(SpreadModelParam spreadParam, List<String> order, long fillTaskId) {
        DynamicObject fillTask = BusinessDataServiceHelper.loadSingle(fillTaskId, FILL_TASK);
        // The workbook JSON is stored on the task, with its sheets keyed by sheet name.
        JSONObject sheets = JSON.parseObject(GzipTools.uncompressJson(fillTask.getString("reportcontent_tag"))).getJSONObject("sheets");
        for (String sheet : order) {
            AreaSettingDto area = RepCacheService.ins().getFillOrTotalArea(spreadParam.getSheetManager().getInvokerByName(sheet));
            if (area == null || sheets.getJSONObject(sheet) == null) {
                continue;
            }
            SpreadSelector selector = area.convert2Selector();
            List<List<Object>> rows = readRows(getFiles(fillTask, sheet));
            boolean filled = false;
            for (int r = 0; r < selector.getSpanRow(); r++) {
                while (rows.size() <= r) {
                    // Pads missing rows with all-null rows of the area's width: an area of 5 rows
                    // over 3 stored rows adds 2.
                    rows.add(new ArrayList<>(Collections.nCopies(selector.getSpanCol(), null)));
                }
                for (int c = 0; c < selector.getSpanCol(); c++) {
                    Object value = ExcelUtils.getCellValue(sheets.getJSONObject(sheet), selector.getStartRow() + r, selector.getStartCol() + c);
                    // Only non-empty workbook cells overwrite, so stored values survive where the
                    // workbook is blank.
                    if (value != null) {
                        rows.get(r).set(c, value);
                        filled = true;
                    }
                }
            }
            // The sheet's files are replaced by one file holding all rows, including stored rows
            // beyond the area; nothing is written when no cell held a value.
            if (filled) {
                getFileEntries(fillTask).removeAll(getFiles(fillTask, sheet));
                addFile(fillTask, sheet, rows);
            }
        }
        SaveServiceHelper.save(new DynamicObject[]{fillTask});
    }

    /**
     * 大明细采集任务的汇总：所选填报任务各工作表的明细行按填报单位编码依次相接，再按每个明细文件的最大行数分为明细文件，
     * 存为新的汇总报表（soehrr_sumreports，工作簿为发布的表样，名称“汇总版本-n”），打开其大明细汇总报表
     * （soehrr_sumlargedetail），参数 collectTaskId、fillTaskIds
     */
    @SuppressWarnings("unchecked")
    public void dispatchSplitSubFillTaskSum(IFormView view, IFormPlugin plugin, Map<String, Object> params) {
        Long collectTaskId = (Long) params.get("collectTaskId");
        // Ids arrive as any Number from the client params. They are normalized to Long and written
        // back so the opened form receives Longs too.
        List<Long> fillTaskIds = ((List<Object>) params.get("fillTaskIds")).stream().map(id -> ((Number) id).longValue()).collect(Collectors.toList());
        params.put("fillTaskIds", fillTaskIds);
        // Sorting by unit sort code fixes the order in which each task's rows are joined.
        List<DynamicObject> fillTasks = Arrays.stream(FillTaskService.ins().getFillTasks(fillTaskIds))
                .sorted(SumReportHelper.BY_UNIT_SORTCODE).collect(Collectors.toList());
        DynamicObject sumReport = BusinessDataServiceHelper.newDynamicObject("soehrr_sumreports");
        sumReport.set("name", String.format(ResManager.loadKDString("汇总版本-%s", "DetailRptSplitMergeTask_3", "sihc-soehrr-business"),
                CollectTaskService.ins().getCollecSumSerialNum(collectTaskId)));
        sumReport.set("collecttask", collectTaskId);
        sumReport.set("sumstatus", "0");
        sumReport.set("isimportsuccess", Boolean.TRUE);
        sumReport.set("trepcontent_tag", SumReportHelper.sumReport(fillTaskIds, collectTaskId).get("sheetJson"));
        for (DynamicObject fillTask : fillTasks) {
            sumReport.getDynamicObjectCollection("entryentity").addNew().set("filltask", fillTask.getLong("id"));
            sumReport.getDynamicObjectCollection("sumorgs").addNew().set("fbasedataid", fillTask.getDynamicObject("exeunit"));
        }
        List<String> sheets = new ArrayList<>();
        int fileMaxNum = SYSTEM_PARAM.getFilemaxnum();
        for (DynamicObject fillObj : CollectTaskService.ins().getFillObjsOfFillTasks(collectTaskId, fillTaskIds)) {
            String sheet = fillObj.getString("rpttpl.number");
            sheets.add(sheet);
            List<List<Object>> rows = new ArrayList<>();
            // Each sheet's rows are the rows of every task in that order; a sheet with no rows
            // adds no file.
            fillTasks.forEach(fillTask -> rows.addAll(readRows(getFiles(fillTask, sheet))));
            // Splits the rows into files of at most fileMaxNum rows: 2500 rows with a maximum of
            // 1000 give files ending at rows 999, 1999 and 2499.
            for (int from = 0; from < rows.size(); from += fileMaxNum) {
                addFile(sumReport, sheet, rows.subList(from, Math.min(from + fileMaxNum, rows.size())));
            }
        }
        sumReport.set("importreportdata", String.join("\r\n", new RptTplQueryService().queryImportDataNameByNumber(sheets).values()));
        // Saved before opening, because the form is opened by the new report's primary key.
        SaveServiceHelper.save(new DynamicObject[]{sumReport});
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("soehrr_sumlargedetail");
        parameter.setPkId(sumReport.getPkValue());
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // All incoming params, including the normalized ids, are passed on as custom params.
        params.forEach(parameter::setCustomParam);
        view.showForm(parameter);
    }

    /**
     * 工作表的明细文件分录，按行序
     */
    public static List<DynamicObject> getFiles(DynamicObject owner, String sheet) {
        // Ordering by endnum, the index of each file's last row, gives row order; for a fill task
        // only detail files (content type "0") count.
        return getFileEntries(owner).stream()
                .filter(file -> sheet.equals(file.getString("rpttplnum")) && (!isFillTask(owner) || "0".equals(file.getString("contenttype"))))
                .sorted(Comparator.comparingInt(file -> file.getInt("endnum"))).collect(Collectors.toList());
    }

    /**
     * 明细文件的行，依次相接
     */
    public static List<List<Object>> readRows(List<DynamicObject> files) {
        List<List<Object>> rows = new ArrayList<>();
        for (DynamicObject file : files) {
            try {
                // Each file holds a JSON array of row arrays. Each row is copied into a mutable
                // list so callers can set cells, and a read failure surfaces unchecked.
                JSONArray fileRows = JSON.parseArray(Files.readString(Paths.get(file.getString("url")), StandardCharsets.UTF_8));
                fileRows.forEach(row -> rows.add(new ArrayList<>((JSONArray) row)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return rows;
    }

    /**
     * 本机临时目录中该类文件的目录
     */
    public static Path getFileDir(String type) {
        // Resolved under the JVM temp directory as soehrr followed by the type; creating the
        // directory does nothing when it already exists.
        Path dir = Paths.get(System.getProperty("java.io.tmpdir"), "soehrr", type).toAbsolutePath();
        try {
            return Files.createDirectories(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static boolean isFillTask(DynamicObject owner) {
        return FILL_TASK.equals(owner.getDataEntityType().getName());
    }

    private static DynamicObjectCollection getFileEntries(DynamicObject owner) {
        // A fill task keeps its files in entryentity beside other content types; any other owner
        // keeps them in fileentryentity.
        return owner.getDynamicObjectCollection(isFillTask(owner) ? "entryentity" : "fileentryentity");
    }

    /**
     * 行写成工作表的一个明细文件，接在其已有的明细行之后
     */
    private static void addFile(DynamicObject owner, String sheet, List<?> rows) {
        // Rows already stored for the sheet set the start: 300 existing rows plus 200 new give
        // endnum 499, and an empty list gives start minus one.
        int start = getFiles(owner, sheet).stream().mapToInt(file -> file.getInt("totalnum")).sum();
        DynamicObject file = getFileEntries(owner).addNew();
        file.set("rpttplnum", sheet);
        file.set("url", writeFile(sheet, rows));
        file.set("totalnum", rows.size());
        file.set("endnum", start + rows.size() - 1);
        if (isFillTask(owner)) {
            // Only fill tasks tag the content type, which getFiles filters on.
            file.set("contenttype", "0");
        }
    }

    private static String writeFile(String sheet, List<?> rows) {
        // A random UUID in the name makes each write a new file, so saved files are never
        // overwritten.
        Path file = getFileDir("largedetail").resolve(sheet + "_" + UUID.randomUUID() + ".json");
        try {
            Files.writeString(file, JSON.toJSONString(rows), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Returns an absolute path, since the directory was made absolute; this becomes the
        // entry's url.
        return file.toString();
    }
}
