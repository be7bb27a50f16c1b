/*
 * Finds the collect task that owns a fill task by loading the fill task, then the collect task
 * named in its solution field.
 */
package kd.sihc.soehrr.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description 报表（填报任务所属的数据采集任务）查询服务
 */
public class ReportQueryService {

    private static final HRBaseServiceHelper COLLECT_TASK_HELPER = new HRBaseServiceHelper("soehrr_collecttask");

    /**
     * 填报任务所属的采集任务（含报表分类）
     */
    public DynamicObject[] queryReportByFillTask(Long fillTaskId) {
        DynamicObject fillTask = new HRBaseServiceHelper("soehrr_filltask").loadSingle(fillTaskId);
        // Matches the primary key against the solution id, so the array holds at most one task.
        return COLLECT_TASK_HELPER.loadDynamicObjectArray(new QFilter("id", "=", fillTask.getLong("solution")).toArray());
    }
}
