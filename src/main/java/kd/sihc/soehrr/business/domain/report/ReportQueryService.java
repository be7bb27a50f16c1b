/*
 * Finds the fill object rows of a fill task by loading the fill task and asking CollectTaskService
 * for the rows of its collect task (solution) and fill unit (exeunit). The sheet lookups scan
 * those rows for one whose template number equals the sheet number.
 */
package kd.sihc.soehrr.business.domain.report;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskService;

/**
 * @description 填报任务绑定的报表模板：其采集任务中该填报单位的填报对象行（rpttpl 模板、belongperiod 所属期间、year 年度）
 */
public class ReportQueryService {

    private static final HRBaseServiceHelper FILL_TASK_HELPER = new HRBaseServiceHelper("soehrr_filltask");

    /**
     * 填报任务的全部填报对象行
     */
    public DynamicObject[] getRptTplByFillTasks(Long fillTaskId) {
        DynamicObject fillTask = FILL_TASK_HELPER.loadSingle(fillTaskId);
        return CollectTaskService.ins().getFillObjs(fillTask.getLong("solution"), fillTask.getLong("exeunit.id")).toArray(new DynamicObject[0]);
    }

    /**
     * 填报任务中该工作表（模板编码）的填报对象行，没有时为null
     */
    public DynamicObject getRptTplByFillTask(Long fillTaskId, String sheetNumber) {
        for (DynamicObject fillObj : getRptTplByFillTasks(fillTaskId)) {
            // The first matching row is returned, compared by template number only.
            if (fillObj.getString("rpttpl.number").equals(sheetNumber)) {
                return fillObj;
            }
        }
        return null;
    }

    /**
     * 所选填报任务中该工作表（模板编码）的填报对象行，没有时为null
     */
    public DynamicObject getRptTplByFillTasks(List<Long> fillTaskIds, String sheetNumber) {
        // Fill tasks are tried in list order and the first one that has the sheet decides; an
        // empty list or no match gives null.
        return fillTaskIds.stream().map(fillTaskId -> getRptTplByFillTask(fillTaskId, sheetNumber)).filter(Objects::nonNull).findFirst().orElse(null);
    }

    public DynamicObject getRptTplByFillTaskAndSheetNumber(Long fillTaskId, String sheetNumber) {
        return getRptTplByFillTask(fillTaskId, sheetNumber);
    }
}
