/*
 * Stores one soehrr_filltaskarea row per fill area of each sheet of a fill task and fills each row
 * with cell values read from the fill task's saved workbook. The list overload of
 * updateFillAreaWhenFillTask rebuilds all rows from the sheets' area settings and then calls
 * updateFillAreaValues. The string overload moves one sheet's area. queryFillAreas and
 * queryFillArea read the positions back, grouped by sheet.
 */
package kd.sihc.soehrr.business.domain.report;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.spread.DataTableManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.application.report.ReportApplicationService;

/**
 * @description 填报任务的填报区（soehrr_filltaskarea）：每个工作表每个填报区一行，记区域位置（明细表增删行后随之变化）
 * 及填报任务已保存工作簿中区域内各单元格的值（cellvalues_tag，{"行:列": 值}），汇总时按工作表、单元格相加
 */
public class ReportService extends HRBaseServiceHelper {

    public static final String ENTITY_ID = "soehrr_filltaskarea";

    private static final ReportService INSTANCE = new ReportService();

    public ReportService() {
        super(ENTITY_ID);
    }

    public static ReportService ins() {
        return INSTANCE;
    }

    /**
     * 按各工作表当前的填报区重写填报任务的填报区，并取其值
     */
    public void updateFillAreaWhenFillTask(List<DataTableManager> dataTableManagers, Long fillTaskId) {
        // All existing rows of the fill task are deleted first, so areas removed from a sheet do
        // not linger and the save below does not duplicate rows.
        deleteByFilter(new QFilter("filltask", "=", fillTaskId).toArray());
        List<DynamicObject> fillAreas = new ArrayList<>();
        for (DataTableManager table : dataTableManagers) {
            for (AreaSettingDto area : table.getInvoker().<AreaSettingDto>getAllEnableByEntityId(AreaSettingDto.ENTITY_ID)) {
                // Locked areas get no row, so their cell values are never stored.
                if (!area.getAreaSetting().getIsLock()) {
                    DynamicObject fillArea = BusinessDataServiceHelper.newDynamicObject(ENTITY_ID);
                    fillArea.set("filltask", fillTaskId);
                    fillArea.set("rpttplnum", table.getSheetName());
                    fillArea.set("areasetting", area.getAreaSetting().getValue());
                    fillArea.set("areapoint", area.getAreaPoint());
                    fillAreas.add(fillArea);
                }
            }
        }
        // Rows are saved before updateFillAreaValues, which loads them back by fill task to fill
        // in their values.
        SaveServiceHelper.save(fillAreas.toArray(new DynamicObject[0]));
        updateFillAreaValues(fillTaskId);
    }

    /**
     * 填报任务各填报区的值取自其已保存的工作簿
     */
    public void updateFillAreaValues(long fillTaskId) {
        DynamicObject fillTask = new HRBaseServiceHelper("soehrr_filltask").loadSingle(fillTaskId);
        // dataRetrival is run on the loaded fill task before its reportcontent_tag is decompressed
        // and read.
        ReportApplicationService.dataRetrival(fillTask);
        JSONObject sheets = JSON.parseObject(GzipTools.uncompressJson(fillTask.getString("reportcontent_tag"))).getJSONObject("sheets");
        DynamicObject[] fillAreas = loadDynamicObjectArray(new QFilter("filltask", "=", fillTaskId).toArray());
        for (DynamicObject fillArea : fillAreas) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (Pair<Integer, Integer> cell : new SpreadSelector(fillArea.getString("areapoint")).convertRegionToPairs()) {
                // The sheet is found in the workbook by the row's rpttplnum, the sheet name stored
                // when the row was made.
                Object value = ExcelUtils.getCellValue(sheets.getJSONObject(fillArea.getString("rpttplnum")), cell.getLeft(), cell.getRight());
                // Null and empty-string cells are left out, and keys are row and column joined by
                // a colon: a value 12 at row 3, column 5 is stored as "3:5": 12.
                if (value != null && !"".equals(value)) {
                    values.put(cell.getLeft() + ":" + cell.getRight(), value);
                }
            }
            fillArea.set("cellvalues_tag", JSON.toJSONString(values));
        }
        update(fillAreas);
    }

    /**
     * 大型明细表：改写填报任务中工作表（第一个）填报区的位置，行数随明细行数变化
     */
    public void updateFillAreaWhenFillTask(String areaPoint, Long fillTaskId, String sheet) {
        // Reuses the row of this fill task and sheet if one exists, else makes one; on an existing
        // row only areapoint changes and cellvalues_tag stays as it was.
        DynamicObject fillArea = loadDynamicObject(new QFilter("filltask", "=", fillTaskId).and("rpttplnum", "=", sheet));
        if (fillArea == null) {
            fillArea = BusinessDataServiceHelper.newDynamicObject(ENTITY_ID);
            fillArea.set("filltask", fillTaskId);
            fillArea.set("rpttplnum", sheet);
        }
        fillArea.set("areapoint", areaPoint);
        SaveServiceHelper.save(new DynamicObject[]{fillArea});
    }

    /**
     * 填报任务中各工作表（第一个）填报区的位置
     */
    public Map<String, String> queryFillArea(long fillTaskId, List<String> sheets) {
        Map<String, String> areas = new LinkedHashMap<>();
        queryFillAreas(fillTaskId).forEach((sheet, areaPoints) -> {
            // Sheets not in the list, and listed sheets with no row, are absent from the result;
            // each present sheet gets its first recorded position.
            if (sheets.contains(sheet)) {
                areas.put(sheet, areaPoints.get(0));
            }
        });
        return areas;
    }

    /**
     * 填报任务各工作表已记的填报区位置（按记入顺序）
     */
    public Map<String, List<String>> queryFillAreas(long fillTaskId) {
        Map<String, List<String>> areas = new LinkedHashMap<>();
        for (DynamicObject fillArea : loadDynamicObjectArray(new QFilter("filltask", "=", fillTaskId).toArray())) {
            // Positions are grouped by sheet name in load order, so a sheet with several areas
            // gets several entries.
            areas.computeIfAbsent(fillArea.getString("rpttplnum"), k -> new ArrayList<>()).add(fillArea.getString("areapoint"));
        }
        return areas;
    }
}
