/*
 * Loads, receives, renames and edits the template sheet shown in the spreadsheet control.
 * initEntrySpreadData builds a SheetManager holding one DataTableManager for the current editing
 * version. It loads that version's stored configuration rows and cell contents, caches the manager
 * on the view, and sends the workbook JSON, area marks and toolbar to the client. The other
 * methods take that SheetManager from spreadParam, change its rows, and write it back with
 * setSheetCache, so they depend on initialisation having run. Workbook JSON is always parsed in
 * key order, so the first key under "sheets" is treated as the template's sheet.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.sdk.sihc.soehrr.business.spread.SpreadClientInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.SpreadBatchInvoker;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.enums.CollectTypeEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.RptConfRowDto;
import kd.sdk.sihc.soehrr.common.spread.DataTableManager;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.domain.rpttplarea.RptTplAreaService;
import kd.sihc.soehrr.business.domain.rpttplvalidatort.RptTplValidatorService;

/**
 * @description 报表模板表单工具：表样的加载、接收与区域设置
 */
public class RptTplFormHelper {

    /**
     * 接收样表时样表JSON所在的页面缓存
     */
    public static final String CACHE_SAMPLE_JSON = "cache_sample_json";

    /**
     * 加载当前编辑版本的表样及其配置，发送到报表控件；新模板先生成主键及当前编辑版本
     */
    public static void initEntrySpreadData(SpreadModelParam spreadParam) {
        IFormView view = spreadParam.getView();
        DynamicObject rptTpl = view.getModel().getDataEntity(true);
        // An id of 0 means the template has never been saved. A generated id lets the data table
        // and its configuration rows carry a report id before the first save.
        if (rptTpl.getLong("id") == 0L) {
            rptTpl.set("id", ID.genLongId());
        }
        DynamicObject entry = RptTplService.getInstance().getCurrentEntry(rptTpl);
        // A template with no editing version gets a new entry flagged as the current edit.
        if (entry == null) {
            entry = rptTpl.getDynamicObjectCollection("entryentity").addNew();
            entry.set("isnowedit", Boolean.TRUE);
        }
        // The entry needs a real id because configuration rows are tied to it through the
        // repEntryId.
        if (entry.getLong("id") == 0L) {
            entry.set("id", ID.genLongId());
        }
        JSONObject workbook = getWorkbook(rptTpl, entry);
        String sheetName = workbook.getJSONObject("sheets").keySet().iterator().next();
        DataTableManager table = new DataTableManager(sheetName, rptTpl.getLong("id"), entry.getLong("id"));
        // Loads every configuration row of this version, from all configuration services, into the
        // table's invoker.
        RptTplService.getInstance().queryConfByEntryIds(Collections.singletonList(entry.getLong("id")))
                .forEach(table.getInvoker()::load);
        readCells(table, workbook.getJSONObject("sheets").getJSONObject(sheetName));
        SheetManager sheetManager = new SheetManager();
        sheetManager.addDataTableManager(table);
        sheetManager.setSheetCache(view);
        spreadParam.setSheetManager(sheetManager);
        SpreadClientInvoker.invokeSetSpreadJsonMethod(spreadParam.getProxy(), spreadParam.getSpreadKey(), workbook.toJSONString());
        markAreas(spreadParam);
        String status = rptTpl.getString("status");
        // The first sheet (index 0) is locked when the sample is locked or when status is "B" or
        // "C". Otherwise it stays editable.
        if (rptTpl.getBoolean("islocksample") || "B".equals(status) || "C".equals(status)) {
            SpreadClientInvoker.invokeLockSheetMethod(spreadParam.getProxy(), spreadParam.getSpreadKey(),
                    Collections.singletonMap("si", Collections.singletonList(0)));
        }
        genRptTplToolParam(spreadParam);
    }

    /**
     * 版本的表样，没有时为以模板编码命名的空白工作表
     */
    private static JSONObject getWorkbook(DynamicObject rptTpl, DynamicObject entry) {
        // Falls back to a blank one-sheet workbook when nothing is stored. The sheet is named by
        // the template number, or "Sheet1" when the number is empty, and has an empty ordered
        // dataTable.
        String json = GzipTools.uncompressJson(entry.getString("json_tag"));
        if (json != null && !json.isEmpty()) {
            return JSON.parseObject(json, Feature.OrderedField);
        }
        String number = rptTpl.getString("number");
        String sheetName = number == null || number.isEmpty() ? "Sheet1" : number;
        JSONObject sheet = new JSONObject(true);
        sheet.put("name", sheetName);
        sheet.put("index", 0);
        sheet.put("data", Collections.singletonMap("dataTable", new JSONObject(true)));
        JSONObject sheets = new JSONObject(true);
        sheets.put(sheetName, sheet);
        JSONObject workbook = new JSONObject(true);
        workbook.put("sheets", sheets);
        return workbook;
    }

    /**
     * dataTable maps row-index keys to column-index keys to cell objects. For example,
     * {"2":{"3":{"value":5}}} sets cell (2,3) to value 5 with a null formula. Cells absent from
     * the JSON are left as they are in the table.
     */
    private static void readCells(DataTableManager table, JSONObject sheet) {
        JSONObject data = sheet.getJSONObject("data");
        JSONObject dataTable = data == null ? null : data.getJSONObject("dataTable");
        if (dataTable == null) {
            return;
        }
        dataTable.forEach((r, cols) -> ((JSONObject) cols).forEach((c, cellJson) -> {
            JSONObject cell = (JSONObject) cellJson;
            table.getCell(Integer.parseInt(r), Integer.parseInt(c)).setValue(cell.get("value"));
            table.getCell(Integer.parseInt(r), Integer.parseInt(c)).setFormula(cell.getString("formula"));
        }));
    }

    /**
     * 在表样中标识当前工作表的各区域
     */
    static void markAreas(SpreadModelParam spreadParam) {
        // Builds one style command per enabled area of the active sheet and sends them together in
        // a single batch call.
        List<AreaSettingDto> areas = spreadParam.getSheetManager().getInvoker().getAllEnableByEntityId(AreaSettingDto.ENTITY_ID);
        SpreadBatchInvoker.getInstance(spreadParam, areas.stream().map(area -> RptTplAreaService.styleCommand(area, true))
                .collect(Collectors.toList())).call();
    }

    /**
     * 报表分类为周期报表时显示计划表与实际表
     */
    public static void isShowPeriodType(IFormView view, DynamicObject rptClassify) {
        view.setVisible(rptClassify != null && rptClassify.getBoolean("iscycrpt"), "periodtype");
    }

    /**
     * 接收样表：工作表以模板编码命名，保存为当前版本的样表与表样；onlySaveSample为0时重新发送表样
     */
    public static void receiveSampleSpread(SpreadModelParam spreadParam, String onlySaveSample) {
        IFormView view = spreadParam.getView();
        // When no sample is cached, the call does nothing. The key is removed right after it is
        // read, so the same sample is applied only once.
        String json = view.getPageCache().get(CACHE_SAMPLE_JSON);
        if (json == null) {
            return;
        }
        view.getPageCache().remove(CACHE_SAMPLE_JSON);
        DynamicObject rptTpl = view.getModel().getDataEntity(true);
        JSONObject workbook = JSON.parseObject(json, Feature.OrderedField);
        String number = rptTpl.getString("number");
        JSONObject sheets = workbook.getJSONObject("sheets");
        String oldName = sheets.keySet().iterator().next();
        // If the template has no number, the sample keeps its own first sheet name.
        String sheetName = number == null || number.isEmpty() ? oldName : number;
        renameSheet(workbook, oldName, sheetName);
        String compressJson = GzipTools.compressJson(workbook.toJSONString());
        DynamicObject entry = RptTplService.getInstance().getCurrentEntry(rptTpl);
        // The sample copy and the displayed layout are both set to the same renamed JSON.
        entry.set("samplejson_tag", compressJson);
        entry.set("json_tag", compressJson);
        SheetManager sheetManager = spreadParam.getSheetManager();
        DataTableManager table = sheetManager.getActiveDataTableManager();
        // The sheet manager is renamed before the cells are read, so the cells are written under
        // the new name.
        sheetManager.updateSheetName(table.getSheetName(), sheetName);
        readCells(table, workbook.getJSONObject("sheets").getJSONObject(sheetName));
        sheetManager.setSheetCache(view);
        // Only "0" resends the workbook, redraws the areas and locks sheet 0. Any other value just
        // stores the sample on the entry and in the cache.
        if ("0".equals(onlySaveSample)) {
            SpreadClientInvoker.invokeSetSpreadJsonMethod(spreadParam.getProxy(), spreadParam.getSpreadKey(), workbook.toJSONString());
            markAreas(spreadParam);
            SpreadClientInvoker.invokeLockSheetMethod(spreadParam.getProxy(), spreadParam.getSpreadKey(),
                    Collections.singletonMap("si", Collections.singletonList(0)));
        }
    }

    /**
     * 工作表改名，公式中对该表的引用一并修改
     */
    static void renameSheet(JSONObject workbook, String oldName, String newName) {
        // Rewrites formulas in every sheet, not only the renamed one. Example: with oldName
        // "Sheet1" and newName "R01", "=Sheet1!A1+1" becomes "=R01!A1+1".
        if (oldName.equals(newName)) {
            return;
        }
        JSONObject sheets = workbook.getJSONObject("sheets");
        // The sheets are copied into a new ordered object so the renamed sheet keeps its position.
        // This matters because callers later take the first key as the template's sheet.
        JSONObject renamed = new JSONObject(true);
        sheets.forEach((name, sheetJson) -> {
            JSONObject sheet = (JSONObject) sheetJson;
            JSONObject data = sheet.getJSONObject("data");
            JSONObject dataTable = data == null ? null : data.getJSONObject("dataTable");
            if (dataTable != null) {
                dataTable.values().forEach(cols -> ((JSONObject) cols).values().forEach(cell -> {
                    String formula = ((JSONObject) cell).getString("formula");
                    if (formula != null) {
                        ((JSONObject) cell).put("formula", formula.replace(oldName + "!", newName + "!"));
                    }
                }));
            }
            if (name.equals(oldName)) {
                // Both the map key and the sheet's own name field change, so the two stay equal.
                sheet.put("name", newName);
                renamed.put(newName, sheet);
            } else {
                renamed.put(name, sheet);
            }
        });
        workbook.put("sheets", renamed);
    }

    /**
     * 报表控件工具栏：按汇总方式提供可设置的区域、清除区域、校验规则，及快速填报规则、单元格简称、反查设置；与页面缓存中的相同时不重复发送
     */
    public static void genRptTplToolParam(SpreadModelParam spreadParam) {
        IFormView view = spreadParam.getView();
        // A list collect type offers dynamic-summary and total-summary areas, while any other type
        // offers a fill area. This gives 10 toolbar items for list templates and 9 for the rest.
        boolean list = CollectTypeEnum.LIST.getValue().equals(view.getModel().getValue("collecttype"));
        List<Map<String, String>> items = new ArrayList<>();
        items.add(toolItem(list ? AreaSettingEnum.DYNAMIC_SUMMARY : AreaSettingEnum.FILL));
        if (list) {
            items.add(toolItem(AreaSettingEnum.TOTAL_SUMMARY));
        }
        items.add(toolItem(AreaSettingEnum.LOCK));
        items.add(toolItem(AreaSettingEnum.CAL));
        items.add(callbackItem(ResManager.loadKDString("清除区域", "RptTplFormHelper_0", "sihc-soehrr-business"), CallBackEnum.CLEAR_AREA));
        items.add(callbackItem(ResManager.loadKDString("删除校验规则", "RptTplFormHelper_1", "sihc-soehrr-business"), CallBackEnum.DEL_DATA_CHECK));
        items.add(callbackItem(ResManager.loadKDString("设置校验规则", "RptTplFormHelper_3", "sihc-soehrr-business"), CallBackEnum.SET_DATA_CHECK));
        items.add(callbackItem(ResManager.loadKDString("快速填报规则", "RptTplFormHelper_4", "sihc-soehrr-business"), CallBackEnum.SET_RAPID_ACCESS));
        items.add(callbackItem(ResManager.loadKDString("单元格简称", "RptTplFormHelper_5", "sihc-soehrr-business"), CallBackEnum.SET_ABBREVIATION));
        items.add(callbackItem(ResManager.loadKDString("反查设置", "RptTplFormHelper_6", "sihc-soehrr-business"), CallBackEnum.SET_REVERSE_CHECK));
        String toolParam = JSON.toJSONString(items);
        // The toolbar JSON is compared with the last one sent, kept under this cache key, so an
        // unchanged toolbar is not resent to the client.
        if (toolParam.equals(view.getPageCache().get("cache_spreadap_style"))) {
            return;
        }
        view.getPageCache().put("cache_spreadap_style", toolParam);
        spreadParam.getProxy().invokeControlMethod(spreadParam.getSpreadKey(), "setToolbar", items);
    }

    private static Map<String, String> callbackItem(String name, CallBackEnum callBack) {
        // Map.of rejects null keys and values, so the name must be non-null.
        return Map.of("name", name, "callback", callBack.getM());
    }

    private static Map<String, String> toolItem(AreaSettingEnum areaSetting) {
        // arg carries the area-setting value, which the SET_AREA callback turns back into an enum
        // with AreaSettingEnum.of.
        return Map.of("name", areaSetting.getName(), "callback", CallBackEnum.SET_AREA.getM(), "arg", areaSetting.getValue());
    }

    /**
     * 清除选中单元格所在的区域；isClearRule为true时一并删除区域内单元格的校验规则
     */
    public static void clearArea(SpreadModelParam spreadParam, AbstractFormPlugin plugin, boolean isClearRule) {
        // Unlike the callback handler, this shows no tip when nothing is selected; it simply
        // returns.
        SpreadSelector selector = SpreadSelector.getFromCache(plugin.getView().getPageCache());
        if (selector == null) {
            return;
        }
        // Every area of any type that overlaps the selection is removed, not only the one under
        // the top-left cell.
        List<AreaSettingDto> removed = RptTplAreaService.ins().removeAreas(spreadParam,
                area -> area.convert2Selector().intersects(selector));
        if (isClearRule && !removed.isEmpty()) {
            String sheetName = spreadParam.getSheetManager().getActiveSheetName();
            // Each removed area expands into one cell reference per cell. For example, a 2×2 area
            // yields four references, and any validator targeting one of them is removed.
            Set<String> cellRefs = removed.stream().flatMap(area -> area.convert2Selector().convertRegionToPairs().stream())
                    .map(pair -> ExcelUtils.cellRef(sheetName, pair.getLeft(), pair.getRight())).collect(Collectors.toSet());
            RptTplValidatorService.getInstance().removeValidators(spreadParam.getSheetManager().getInvoker(), cellRefs);
            spreadParam.getSheetManager().setSheetCache(plugin.getView());
        }
        // The success message is shown even when the count is 0.
        plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("已清除%s个区域。",
                "RptTplFormHelper_2", "sihc-soehrr-business"), removed.size()));
    }

    /**
     * 清除全部报表区域，保留其他规则
     */
    public static void clearAllDataArea(SpreadModelParam spreadParam) {
        // The always-true predicate removes every area. Validators and the other configuration
        // rows are kept.
        RptTplAreaService.ins().removeAreas(spreadParam, area -> true);
    }

    /**
     * 校验规则设置界面返回的规则写入当前工作表缓存，目标单元格已有的规则被替换
     */
    public static void setDataValidation(DynamicObject validator, SpreadModelParam spreadParam) {
        SheetManager sheetManager = spreadParam.getSheetManager();
        DataTableManager table = sheetManager.getActiveDataTableManager();
        RptConfRowDto conf = new RptConfRowDto(validator);
        conf.setEntityId(RptTplValidatorService.ENTITY_ID);
        // An id of 0 marks the row as new, and it is linked to the active sheet's template and
        // version entry.
        conf.setId(0L);
        conf.setReportId(table.getReportId());
        conf.setRepEntryId(table.getRepEntryId());
        // Existing rules for the same target cell are removed before the new one is added. Each
        // cell therefore keeps at most one rule.
        RptTplValidatorService.getInstance().removeValidators(table.getInvoker(), Set.of(conf.getString("tarvalue")));
        table.getInvoker().add(conf);
        sheetManager.setSheetCache(spreadParam.getView());
    }
}
