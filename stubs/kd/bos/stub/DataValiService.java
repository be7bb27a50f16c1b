/*
 * Stand-in for the data check service (国资委校核) a deployment names in the app's system parameter
 * (soehrr_sysparam.datavaliservice): the check rules of the state-owned assets body are not
 * rebuilt. It checks the figures the fill task last saved in its fill areas (soehrr_filltaskarea):
 * each must be a number not below zero. A failed result per such cell, a passed one per sheet
 * without any; a task with no saved figures gets one general error ("-1").
 */
package kd.bos.stub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.sihc.soehrr.business.datavali.IDataValiService;
import kd.sdk.sihc.soehrr.common.datavali.ReportXcDataValiResult;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;

public class DataValiService implements IDataValiService {

    @Override
    public List<ReportXcDataValiResult> dataVali(Long fillTaskId) {
        List<ReportXcDataValiResult> results = new ArrayList<>();
        DynamicObject[] fillAreas = BusinessDataServiceHelper.load("soehrr_filltaskarea", "id", new QFilter("filltask", "=", fillTaskId).toArray());
        if (fillAreas.length == 0) {
            results.add(result(false, "-1", "填报任务尚未保存数据。", "", 0));
        }
        for (DynamicObject fillArea : fillAreas) {
            int failed = 0;
            for (Map.Entry<String, Object> cell : JSON.parseObject(fillArea.getString("cellvalues_tag")).entrySet()) {
                int row = Integer.parseInt(cell.getKey().split(":")[0]);
                int col = Integer.parseInt(cell.getKey().split(":")[1]);
                if (!cell.getValue().toString().matches("\\d+(\\.\\d+)?")) {
                    failed++;
                    results.add(result(false, "1", "单元格" + ExcelUtils.xy2Pos(col, row) + "的值“" + cell.getValue() + "”不是非负数。",
                            fillArea.getString("rpttplnum"), row + 1));
                }
            }
            if (failed == 0) {
                results.add(result(true, "0", "", fillArea.getString("rpttplnum"), 0));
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
