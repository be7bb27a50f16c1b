/*
 * Stand-in for the data check service (国资委校核) a deployment names in the app's system parameter
 * (soehrr_sysparam.datavaliservice): the check rules of the state-owned assets body are not
 * rebuilt. It checks the figures the fill task last saved in its fill areas (soehrr_filltaskarea)
 * of statistics sheets (template rpttype "0"): each must be a number not below zero; of a summary,
 * its summed cells. The cells of a detail sheet are not figures and are not checked. A failed result
 * per such cell, a passed one per sheet without any; no saved figures give one general error ("-1").
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.sihc.soehrr.business.datavali.IDataValiService;
import kd.sdk.sihc.soehrr.common.datavali.ReportXcDataValiResult;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sdk.sihc.soehrr.common.util.GzipTools;

public class DataValiService implements IDataValiService {

    @Override
    public List<ReportXcDataValiResult> dataVali(Long fillTaskId) {
        List<Map.Entry<String, Map<String, Object>>> areas = new ArrayList<>();
        for (DynamicObject fillArea : BusinessDataServiceHelper.load("soehrr_filltaskarea", "id", new QFilter("filltask", "=", fillTaskId).toArray())) {
            DynamicObject[] rptTpl = BusinessDataServiceHelper.load("soehrr_rpttpl", "rpttype", new QFilter("number", "=", fillArea.getString("rpttplnum")).toArray());
            areas.add(Map.entry(fillArea.getString("rpttplnum"), figures(rptTpl.length == 0 ? null : rptTpl[0].getString("rpttype"),
                    JSON.parseObject(fillArea.getString("cellvalues_tag")))));
        }
        return check(areas, "填报任务尚未保存数据。");
    }

    /** A summary's summed cells (its record's cellSumDetail), with their values in its workbook. */
    @Override
    public List<ReportXcDataValiResult> dataVali4SumReport(Long sumReportId) {
        DynamicObject sumReport = BusinessDataServiceHelper.loadSingle(sumReportId, "soehrr_sumreports");
        List<Map.Entry<String, Map<String, Object>>> areas = new ArrayList<>();
        if (sumReport.getString("recordjson_tag") != null) {
            JSONObject sheets = JSON.parseObject(GzipTools.uncompressJson(sumReport.getString("trepcontent_tag"))).getJSONObject("sheets");
            JSON.parseObject(sumReport.getString("recordjson_tag")).forEach((sheet, record) -> {
                Map<String, Object> values = new LinkedHashMap<>();
                ((JSONObject) record).getJSONObject("cellSumDetail").keySet().forEach(cell -> values.put(cell, ExcelUtils.getCellValue(
                        sheets.getJSONObject(sheet), Integer.parseInt(cell.split(":")[0]), Integer.parseInt(cell.split(":")[1]))));
                areas.add(Map.entry(sheet, figures(((JSONObject) record).getString("rpttype"), values)));
            });
        }
        return check(areas, "汇总报表尚无数据。");
    }

    /** The cells to check as figures: those of a statistics sheet only. */
    private static Map<String, Object> figures(String rptType, Map<String, Object> cells) {
        return RptTypeEnum.STATISTICS.getType().equals(rptType) ? cells : Map.of();
    }

    private static List<ReportXcDataValiResult> check(List<Map.Entry<String, Map<String, Object>>> areas, String noData) {
        List<ReportXcDataValiResult> results = new ArrayList<>();
        if (areas.isEmpty()) {
            results.add(result(false, "-1", noData, "", 0));
        }
        for (Map.Entry<String, Map<String, Object>> area : areas) {
            int failed = 0;
            for (Map.Entry<String, Object> cell : area.getValue().entrySet()) {
                int row = Integer.parseInt(cell.getKey().split(":")[0]);
                int col = Integer.parseInt(cell.getKey().split(":")[1]);
                if (!String.valueOf(cell.getValue()).matches("\\d+(\\.\\d+)?")) {
                    failed++;
                    results.add(result(false, "1", "单元格" + ExcelUtils.xy2Pos(col, row) + "的值“" + cell.getValue() + "”不是非负数。",
                            area.getKey(), row + 1));
                }
            }
            if (failed == 0) {
                results.add(result(true, "0", "", area.getKey(), 0));
            }
        }
        return results;
    }

    private static ReportXcDataValiResult result(boolean success, String level, String error, String sheetName, int row) {
        ReportXcDataValiResult result = new ReportXcDataValiResult();
        result.setSuccess(success);
        result.setErrorLevel(level);
        result.setError(error);
        result.setSheetName(sheetName);
        result.setRow(row);
        return result;
    }
}
