/*
 * Looks up data collection tasks through one shared helper bound to soehrr_collecttask. It offers
 * existence checks by data strategy or report classify that skip status "A" tasks, single and bulk
 * loads by id, and a light id-and-name query.
 */
package kd.sihc.soehrr.business.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description 数据采集任务查询服务
 */
public class CollectTaskQueryService {

    private static final HRBaseServiceHelper COLLECT_TASK_HELPER = new HRBaseServiceHelper("soehrr_collecttask");

    /**
     * 是否存在已发布（非暂存）的、报表分类引用该系统取数策略的采集任务
     */
    public static boolean isCollectTaskExistsByDataStrategy(long dataStrategyId) {
        // Follows the report classify's multi-value datastrategys field to the strategy id; tasks
        // in status "A" are not counted.
        return COLLECT_TASK_HELPER.isExists(new QFilter("reportclassify.datastrategys.fbasedataid.id", "=", dataStrategyId)
                .and("status", "!=", "A").toArray());
    }

    /**
     * 是否存在已发布（非暂存）的、使用该报表分类的采集任务
     */
    public static boolean isCollectTaskExistsByReportClassify(long reportClassifyId) {
        return COLLECT_TASK_HELPER.isExists(new QFilter("reportclassify", "=", reportClassifyId).and("status", "!=", "A").toArray());
    }

    /**
     * 按主键加载采集任务（下发采集任务时取上级采集任务）
     */
    public static DynamicObject getByTaskId(Long collectTaskId) {
        // Loads the full object, the same call getCollectAllPropertyTaskById makes.
        return COLLECT_TASK_HELPER.loadSingle(collectTaskId);
    }

    /**
     * Bulk form; the ids go into a single in filter.
     */
    public static DynamicObject[] getByTaskId(List<Object> collectTaskIds) {
        return COLLECT_TASK_HELPER.loadDynamicObjectArray(new QFilter("id", "in", collectTaskIds).toArray());
    }

    /**
     * 按主键加载采集任务的全部属性
     */
    public DynamicObject getCollectAllPropertyTaskById(Long collectTaskId) {
        return COLLECT_TASK_HELPER.loadSingle(collectTaskId);
    }

    public DynamicObject[] getCollectAllPropertyTaskByIds(List<Long> collectTaskIds) {
        return COLLECT_TASK_HELPER.loadDynamicObjectArray(new QFilter("id", "in", collectTaskIds).toArray());
    }

    public DynamicObject getCollectTask(Long collectTaskId) {
        // Reads only id and name, lighter than the full loads.
        return COLLECT_TASK_HELPER.queryOne("id,name", collectTaskId);
    }
}
