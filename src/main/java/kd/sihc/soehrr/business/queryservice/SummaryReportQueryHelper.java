/*
 * Reads summary reports from soehrr_sumreports through one shared helper, either a single report
 * by primary key or all reports of one collect task.
 */
package kd.sihc.soehrr.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description 汇总报表查询服务（soehrr_sumreports）
 */
public class SummaryReportQueryHelper {

    private static final HRBaseServiceHelper SUM_REPORT_HELPER = new HRBaseServiceHelper("soehrr_sumreports");

    /**
     * 按主键查询汇总报表（含明细文件分录）
     */
    public DynamicObject loadSumReportsById(long sumReportId) {
        return SUM_REPORT_HELPER.loadSingle(sumReportId);
    }

    /**
     * 采集任务的汇总报表
     */
    public DynamicObject[] querySummaryReportByCollectTask(Long collectTaskId) {
        // Filters on equality with collecttask, so a task with no summary report yields an empty
        // array.
        return SUM_REPORT_HELPER.loadDynamicObjectArray(new QFilter("collecttask", "=", collectTaskId).toArray());
    }
}
