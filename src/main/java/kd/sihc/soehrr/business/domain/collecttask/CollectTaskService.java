package kd.sihc.soehrr.business.domain.collecttask;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description 数据采集任务服务
 */
public class CollectTaskService extends HRBaseServiceHelper {

    private static final CollectTaskService INSTANCE = new CollectTaskService();

    private CollectTaskService() {
        super("soehrr_collecttask");
    }

    public static CollectTaskService ins() {
        return INSTANCE;
    }
}
