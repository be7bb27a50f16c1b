package kd.sihc.soehrr.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description 汇总报表（soehrr_sumreports）查询服务
 */
public class SummaryReportQueryHelper {

    private static final HRBaseServiceHelper SUM_REPORT_HELPER = new HRBaseServiceHelper("soehrr_sumreports");

    /**
     * 采集任务的汇总报表
     */
    public DynamicObject[] querySummaryReportByCollectTask(Long collectTaskId) {
        return SUM_REPORT_HELPER.loadDynamicObjectArray(new QFilter("collecttask", "=", collectTaskId).toArray());
    }
}
