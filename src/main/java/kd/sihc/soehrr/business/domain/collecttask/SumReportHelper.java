/*
 * Builds a summary workbook from the selected fill tasks. Tasks are sorted by execution-unit code
 * and each task's published sheet JSON is unpacked; the first copy of each template's sheet
 * becomes the base sheet. For each template, sumSheet reads every task's stored cell values and
 * either adds numeric values per cell or lists each task's rows one after another in the target
 * area. It writes the results into the sheet JSON and returns a record of units and per-cell
 * contributions. getLinkedData reads that record back to list drill-down cells outside locked
 * areas.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import org.apache.commons.lang3.math.NumberUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.CollectTypeEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.domain.report.ReportService;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;

/**
 * @description 汇总：所选填报任务各工作表填报区的值（soehrr_filltaskarea.cellvalues_tag）汇入汇总工作簿
 * <p>
 * 工作簿取各填报任务发布时的表样（trepcontent_tag），每个报表模板一张，按填报对象行序。汇总方式为汇总的工作表，各单元格为各填报单位
 * 数值之和；罗列的工作表，各填报单位有值的行按单位编码依次列于罗列汇总区（无罗列汇总区时为填报区）起始行，超出区域行数时其下各行下移。
 * <p>
 * 汇总记录（recordJson，按工作表编码）：fillArea 汇总的区域，collecttype、rpttype，rptId 模板，rptEntryId 模板版本，
 * orgs 各填报单位 [{orgId, orgName, taskId, sortcode, insteadunit}]，cellSumDetail 各单元格（"行:列"）各填报单位的值
 * [{orgId, insteadunit, v}]，供穿透查看。
 */
public class SumReportHelper {

    /**
     * 填报任务按执行单位编码排序，无编码的在后
     */
    public static final Comparator<DynamicObject> BY_UNIT_SORTCODE = Comparator.comparing(fillTask -> fillTask.getString("exeunit.sortcode"),
            Comparator.nullsLast(Comparator.naturalOrder()));

    /**
     * 汇总所选填报任务：sheetJson 压缩的汇总工作簿，recordJson 汇总记录；没有填报任务时为null
     */
    public static Map<String, String> sumReport(List<Long> fillTaskIds, Long collectTaskId) {
        // The sort fixes the order of orgs in every record and the order in which listed rows are
        // placed.
        List<DynamicObject> fillTasks = Arrays.stream(FillTaskService.ins().getFillTasks(fillTaskIds))
                .sorted(BY_UNIT_SORTCODE).collect(Collectors.toList());
        // No loaded tasks means no workbook and a null result.
        if (fillTasks.isEmpty()) {
            return null;
        }
        Map<String, JSONObject> published = new HashMap<>();
        // Several tasks can carry the same template sheet; putIfAbsent keeps the copy of the first
        // task in unit-code order. OrderedField keeps the JSON key order when the sheet is written
        // out again.
        fillTasks.forEach(fillTask -> JSON.parseObject(GzipTools.uncompressJson(fillTask.getString("trepcontent_tag")), Feature.OrderedField)
                .getJSONObject("sheets").forEach((number, sheet) -> published.putIfAbsent(number, (JSONObject) sheet)));
        // Fill-area rows of all selected tasks grouped by template number; each group still mixes
        // tasks and sumSheet splits it per task.
        Map<String, List<DynamicObject>> fillAreas = Arrays.stream(new ReportService().loadDynamicObjectArray(
                new QFilter("filltask", "in", fillTaskIds).toArray())).collect(Collectors.groupingBy(area -> area.getString("rpttplnum")));
        JSONObject sheets = new JSONObject(true);
        JSONObject record = new JSONObject(true);
        for (DynamicObject fillObj : CollectTaskService.ins().getFillObjsOfFillTasks(collectTaskId, fillTaskIds)) {
            String number = fillObj.getString("rpttpl.number");
            JSONObject sheet = published.get(number);
            // The published sheet object is changed in place and reused; index follows insertion
            // order, so the first fill object's sheet gets 0.
            sheet.put("index", sheets.size());
            sheets.put(number, sheet);
            record.put(number, sumSheet(sheet, fillObj, fillTasks, fillAreas.getOrDefault(number, Collections.emptyList())));
        }
        JSONObject workbook = new JSONObject(true);
        workbook.put("sheets", sheets);
        workbook.put("sheetCount", sheets.size());
        workbook.put("activeSheetIndex", 0);
        Map<String, String> sumData = new HashMap<>(2);
        // Compressed with the same helper that decompresses trepcontent_tag.
        sumData.put("sheetJson", GzipTools.compressJson(workbook.toJSONString()));
        sumData.put("recordJson", record.toJSONString());
        return sumData;
    }

    /**
     * 汇总一张工作表，返回其汇总记录
     */
    private static JSONObject sumSheet(JSONObject sheet, DynamicObject fillObj, List<DynamicObject> fillTasks, List<DynamicObject> fillAreas) {
        DynamicObject rptTpl = fillObj.getDynamicObject("rpttpl");
        // Only the area configurations of this template version are kept.
        List<AreaSettingDto> areas = RptTplService.getInstance().queryConfByEntryIds(Collections.singletonList(fillObj.getLong("repentryid"))).stream()
                .filter(conf -> conf instanceof AreaSettingDto).map(conf -> (AreaSettingDto) conf).collect(Collectors.toList());
        boolean list = CollectTypeEnum.LIST.getValue().equals(rptTpl.getString("collecttype"));
        // For a list-type template, the first total-summary area wins; otherwise, or when there is
        // none, the first unlocked area; null when neither exists.
        AreaSettingDto targetArea = areas.stream().filter(area -> list && area.getAreaSetting() == AreaSettingEnum.TOTAL_SUMMARY).findFirst()
                .orElse(areas.stream().filter(area -> !area.getAreaSetting().getIsLock()).findFirst().orElse(null));
        SpreadSelector target = targetArea == null ? null : targetArea.convert2Selector();
        Map<String, List<JSONObject>> cellSumDetail = new LinkedHashMap<>();
        JSONArray orgs = new JSONArray();
        List<List<JSONObject>> listedRows = new ArrayList<>();
        // Looping per task keeps each task's rows together in unit-code order; a task with no
        // fill-area rows still appears in orgs.
        for (DynamicObject fillTask : fillTasks) {
            JSONObject org = org(fillTask);
            orgs.add(org);
            for (DynamicObject fillArea : fillAreas) {
                if (fillArea.getLong("filltask") != fillTask.getLong("id")) {
                    continue;
                }
                // TreeMap sorts row numbers numerically, so row 10 follows row 9, and each
                // distinct row becomes one listed row.
                Map<Integer, List<JSONObject>> rows = new TreeMap<>();
                // cellvalues_tag maps "row:col" to a value. Each entry becomes a detail tagged
                // with the unit, and its cell key is kept for regrouping and removed later.
                JSON.parseObject(fillArea.getString("cellvalues_tag"), Feature.OrderedField).forEach((cell, value) -> {
                    JSONObject detail = new JSONObject(true);
                    detail.put("orgId", org.get("orgId"));
                    detail.put("insteadunit", org.get("insteadunit"));
                    detail.put("v", value);
                    detail.put("cell", cell);
                    rows.computeIfAbsent(Integer.parseInt(cell.split(":")[0]), row -> new ArrayList<>()).add(detail);
                });
                listedRows.addAll(rows.values());
            }
        }
        // Listing needs a target area; a list-type sheet without one keeps its original cell keys
        // and takes the first value per cell.
        if (list && target != null) {
            int listed = listedRows.size();
            // Example: target rows 10..12 (span 3) and 5 listed rows; rows from 13 down shift by
            // 2, so the listed rows fill 10..14.
            if (listed > target.getSpanRow()) {
                int fromRow = target.getEndRow() + 1;
                int count = listed - target.getSpanRow();
                ExcelUtils.shiftRows(sheet, r -> r >= fromRow ? r + count : r);
            }
            for (int i = 0; i < listed; i++) {
                for (JSONObject detail : listedRows.get(i)) {
                    // The i-th listed row goes to startRow + i and keeps its column.
                    detail.put("cell", (target.getStartRow() + i) + ":" + detail.getString("cell").split(":")[1]);
                }
            }
            // The span becomes max(listed, original), so the recorded fillArea covers every listed
            // row; with fewer rows the original size stays.
            target = new SpreadSelector(target.getStartRow() + ":" + target.getStartCol() + ":" + Math.max(listed, target.getSpanRow()) + ":" + target.getSpanCol());
        }
        // Details are regrouped by final cell key in first-seen order; removing "cell" keeps it
        // out of the saved record.
        listedRows.stream().flatMap(List::stream).forEach(detail -> cellSumDetail.computeIfAbsent((String) detail.remove("cell"), cell -> new ArrayList<>()).add(detail));
        cellSumDetail.forEach((cell, details) -> {
            int row = Integer.parseInt(cell.split(":")[0]);
            int col = Integer.parseInt(cell.split(":")[1]);
            // List mode writes the first detail's value. Sum mode writes the BigDecimal total,
            // e.g. "3", "4.5" and "abc" give 7.5.
            ExcelUtils.setCellValue(sheet, row, col, list ? details.get(0).get("v") : sum(details));
        });
        JSONObject record = new JSONObject(true);
        // Empty string when no target area was found.
        record.put("fillArea", target == null ? "" : target.getAreaPoint());
        record.put("collecttype", rptTpl.getString("collecttype"));
        record.put("rpttype", rptTpl.getString("rpttype"));
        record.put("rptId", rptTpl.getLong("id"));
        record.put("rptEntryId", fillObj.getLong("repentryid"));
        record.put("orgs", orgs);
        record.put("cellSumDetail", cellSumDetail);
        return record;
    }

    /**
     * 填报单位：执行单位，代填单位，名称（代填单位、填报组织别名或执行单位的名称）
     */
    private static JSONObject org(DynamicObject fillTask) {
        DynamicObject insteadUnit = fillTask.getDynamicObject("insteadunit");
        JSONObject org = new JSONObject(true);
        org.put("orgId", fillTask.getLong("exeunit.id"));
        // The name comes from the instead unit, then orgalias when it is non-null (even if blank),
        // then the execution unit's name.
        org.put("orgName", insteadUnit != null ? insteadUnit.getString("name")
                : fillTask.get("orgalias") != null ? fillTask.getString("orgalias") : fillTask.getString("exeunit.name"));
        org.put("taskId", fillTask.getLong("id"));
        org.put("sortcode", fillTask.getString("exeunit.sortcode"));
        org.put("insteadunit", insteadUnit == null ? null : insteadUnit.getLong("id"));
        return org;
    }

    /**
     * 各填报单位数值之和，非数值不计
     */
    private static BigDecimal sum(List<JSONObject> details) {
        // String.valueOf turns null into "null", which isCreatable rejects, so empty cells add
        // nothing; a cell with no numeric value sums to 0.
        return details.stream().map(detail -> String.valueOf(detail.get("v"))).filter(NumberUtils::isCreatable)
                .map(NumberUtils::createBigDecimal).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 工作表中可穿透的汇总单元格（不在锁定区内），"行:列:1:1"
     */
    public static List<String> getLinkedData(String recordJson, String sheetName, List<AreaSettingDto> lockAreas) {
        JSONObject sheetRecord = JSON.parseObject(recordJson).getJSONObject(sheetName);
        // A sheet absent from the record has no drill-down cells.
        if (sheetRecord == null) {
            return Collections.emptyList();
        }
        // A cell is kept only if no lock area contains it, and is returned as a one-cell area
        // point "row:col:1:1".
        return sheetRecord.getJSONObject("cellSumDetail").keySet().stream().filter(cell -> lockAreas.stream().noneMatch(area ->
                area.convert2Selector().contains(Integer.parseInt(cell.split(":")[0]), Integer.parseInt(cell.split(":")[1]))))
                .map(cell -> cell + ":1:1").collect(Collectors.toList());
    }
}
