/*
 * Follows fill tasks down the issued hierarchy. A fill task that imported summary data from the
 * collection task it issued is replaced, recursively, by that task's fill tasks. The result is the
 * lowest-level fill tasks that the data came from.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * @description 填报任务的上下级关联：由填报任务下发（hatchsolution）的采集任务，其填报任务的数据经汇总后被引用
 */
public class FillTaskLinkTableHelper {

    /**
     * 填报任务的数据最终来自的填报任务：引用了下发任务汇总数据（isimportdata）的，逐级取下发任务的填报任务，否则为其本身
     */
    public static List<Long> lastStageQuotedFillTask(long fillTaskId) {
        // Both conditions are read from the stored fill task.
        DynamicObject fillTask = FillTaskService.ins().loadSingle(fillTaskId);
        // A task that did not import, or never issued a lower-level task, is its own source.
        if (!fillTask.getBoolean("isimportdata") || fillTask.getLong("hatchsolution") == 0L) {
            return Collections.singletonList(fillTaskId);
        }
        List<Long> lastStage = new ArrayList<>();
        for (DynamicObject quoted : FillTaskService.ins().loadDynamicObjectArray(new QFilter("solution", "=", fillTask.getLong("hatchsolution")).toArray())) {
            // Recurses into each fill task of the issued collection task. Example: task 1 with
            // hatchsolution 20, and tasks 21 and 22 in 20 that did not import, gives [21,22]; an
            // issued task with no fill tasks gives an empty list.
            lastStage.addAll(lastStageQuotedFillTask(quoted.getLong("id")));
        }
        return lastStage;
    }

    /**
     * 多个填报任务的数据最终来自的填报任务
     */
    public static List<Long> lastStageQuoteFillTasks(List<Long> fillTaskIds) {
        // Results are concatenated in input order; ids reached through several inputs appear more
        // than once.
        return fillTaskIds.stream().flatMap(fillTaskId -> lastStageQuotedFillTask(fillTaskId).stream()).collect(Collectors.toList());
    }
}
