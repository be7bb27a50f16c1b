package kd.sihc.soehrr.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description 数据填报任务查询服务
 */
public class FillTaskQueryService {

    private static final HRBaseServiceHelper FILL_TASK_HELPER = new HRBaseServiceHelper("soehrr_filltask");

    /**
     * 按主键查询填报任务（含采集任务及执行单位）
     */
    public DynamicObject queryFillTask(Long fillTaskId) {
        return FILL_TASK_HELPER.loadSingle(fillTaskId);
    }

    /**
     * 按主键查询填报任务（含单据状态、下发方案、快速填数状态、采集任务及执行单位）
     */
    public DynamicObject queryFillTaskOrDetail(Long fillTaskId) {
        return FILL_TASK_HELPER.loadSingle(fillTaskId);
    }
}
