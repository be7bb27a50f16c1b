/*
 * Singleton helper bound to "soehrr_sumreports", reachable only through ins() since the
 * constructor is private.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description 汇总报表服务
 */
public class SumTaskService extends HRBaseServiceHelper {

    private static final SumTaskService INSTANCE = new SumTaskService();

    private SumTaskService() {
        super("soehrr_sumreports");
    }

    public static SumTaskService ins() {
        return INSTANCE;
    }

    /**
     * 大型明细汇总表的Excel导入是否已完成
     */
    public Boolean isImportSuccess(long sumReportId) {
        // Only an explicit false means the import is unfinished; null reads as completed.
        return !Boolean.FALSE.equals(queryOne("isimportsuccess", sumReportId).get("isimportsuccess"));
    }
}
