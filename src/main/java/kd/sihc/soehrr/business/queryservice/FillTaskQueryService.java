/*
 * Reads data fill tasks through one shared helper bound to soehrr_filltask. A task links to its
 * collect task through solution and to the collect task it issued through hatchsolution. Several
 * methods load one full object by id, and the rest filter by solution, id or taskstatus.
 */
package kd.sihc.soehrr.business.queryservice;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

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
        // solution holds the owning collect task's id.
        return FILL_TASK_HELPER.loadDynamicObjectArray(new QFilter("solution", "=", collectTaskId).toArray());
    }

    public DynamicObject[] queryFillTasks(Object[] fillTaskIds) {
        // The array is wrapped as a list for the in filter.
        return FILL_TASK_HELPER.loadDynamicObjectArray(new QFilter("id", "in", Arrays.asList(fillTaskIds)).toArray());
    }

    /**
     * 按主键查询填报任务（含采集任务及执行单位）
     */
    public DynamicObject queryFillTask(Long fillTaskId) {
        return FILL_TASK_HELPER.loadSingle(fillTaskId);
    }

    /**
     * 按主键查询填报任务（数据填报任务或大明细填报任务；含单据状态、下发方案、快速填数状态、采集任务及执行单位）
     */
    public DynamicObject queryFillTaskOrDetail(Long fillTaskId) {
        return FILL_TASK_HELPER.loadSingle(fillTaskId);
    }

    public DynamicObject queryFastFillStatus(long fillTaskId) {
        // Loads the whole task, like queryFillTask.
        return FILL_TASK_HELPER.loadSingle(fillTaskId);
    }

    /**
     * 快速填数后明细数据是否有修改
     */
    public boolean queryIsmodifyafterfill(Object fillTaskId) {
        // Reads ismodifyafterfill from the fully loaded task.
        return FILL_TASK_HELPER.loadSingle(fillTaskId).getBoolean("ismodifyafterfill");
    }

    /**
     * 由该填报任务下发的采集任务中尚未上报（待上报、已打回）的填报单位名称
     */
    public List<String> queryNoSummitOfHatchSolution(long fillTaskId) {
        // hatchsolution is the collect task this task issued. Its fill tasks in status A or C are
        // returned as executing unit names, so two matching tasks give two names.
        long hatchSolution = FILL_TASK_HELPER.loadSingle(fillTaskId).getLong("hatchsolution");
        return Arrays.stream(FILL_TASK_HELPER.loadDynamicObjectArray(new QFilter("solution", "=", hatchSolution)
                .and("taskstatus", "in", Arrays.asList("A", "C")).toArray()))
                .map(fillTask -> fillTask.getString("exeunit.name")).collect(Collectors.toList());
    }

    /**
     * 指定填报任务中处于给定任务状态的
     */
    public DynamicObject[] queryCertificateById(List<Long> fillTaskIds, List<String> taskStatuses) {
        // Both conditions apply: the id is in the list and taskstatus is one of the given
        // statuses.
        return FILL_TASK_HELPER.loadDynamicObjectArray(new QFilter("id", "in", fillTaskIds).and("taskstatus", "in", taskStatuses).toArray());
    }
}
