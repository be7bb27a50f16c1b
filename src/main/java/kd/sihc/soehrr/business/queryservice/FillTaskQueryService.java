package kd.sihc.soehrr.business.queryservice;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description 数据填报任务查询服务
 */
public class FillTaskQueryService {

    private static final HRBaseServiceHelper FILL_TASK_HELPER = new HRBaseServiceHelper("soehrr_filltask");

    /**
     * 采集任务下发的全部填报任务
     */
    public DynamicObject[] queryALlFillTasks(Long collectTaskId) {
        return FILL_TASK_HELPER.loadDynamicObjectArray(new QFilter("solution", "=", collectTaskId).toArray());
    }

    public DynamicObject[] queryFillTasks(Object[] fillTaskIds) {
        return FILL_TASK_HELPER.loadDynamicObjectArray(new QFilter("id", "in", Arrays.asList(fillTaskIds)).toArray());
    }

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

    /**
     * 指定填报任务中处于给定任务状态的
     */
    public DynamicObject[] queryCertificateById(List<Long> fillTaskIds, List<String> taskStatuses) {
        return FILL_TASK_HELPER.loadDynamicObjectArray(new QFilter("id", "in", fillTaskIds).and("taskstatus", "in", taskStatuses).toArray());
    }
}
