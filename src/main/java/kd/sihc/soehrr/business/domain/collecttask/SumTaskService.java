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
}
