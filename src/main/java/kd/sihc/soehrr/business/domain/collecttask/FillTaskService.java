package kd.sihc.soehrr.business.domain.collecttask;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description 数据填报任务服务
 */
public class FillTaskService extends HRBaseServiceHelper {

    private static final FillTaskService INSTANCE = new FillTaskService();

    private FillTaskService() {
        super("soehrr_filltask");
    }

    public static FillTaskService ins() {
        return INSTANCE;
    }

    public void updateFillTask(DynamicObject[] fillTasks) {
        update(fillTasks);
    }

    /**
     * 采集任务删除后，解除孵化出这些采集任务的填报任务的下发关联（hatchsolution 置 0）
     */
    public void deleteHatchsolution(List<Object> collectTaskIds) {
        DynamicObject[] fillTasks = query("hatchsolution", new QFilter("hatchsolution", "in", collectTaskIds).toArray());
        for (DynamicObject fillTask : fillTasks) {
            fillTask.set("hatchsolution", 0L);
        }
        update(fillTasks);
    }

    /**
     * 按主键查询填报任务（含明细文件分录）
     */
    public DynamicObject[] getFillTasks(List<Long> fillTaskIds) {
        return loadDynamicObjectArray(new QFilter("id", "in", fillTaskIds).toArray());
    }
}
