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

    public FillTaskService() {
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

    /**
     * 标记填报任务快速填数后明细数据是否有修改
     */
    public void updateIsModifyAfterFill(long fillTaskId, boolean isModify) {
        updateField(fillTaskId, "ismodifyafterfill", isModify);
    }

    /**
     * 快速填数状态：明细数据已取数，待快速填数
     */
    public void setFastFillStatusPullFinish(Long fillTaskId) {
        updateField(fillTaskId, "fastfillstatus", "C");
    }

    /**
     * 快速填数状态：无明细数据，维护完成
     */
    public void setFastFillStatusFillComplete(Long fillTaskId) {
        updateField(fillTaskId, "fastfillstatus", "D");
    }

    /**
     * 快速填数状态：明细数据生成中
     */
    public void setFastFillStatusGenerating(Long fillTaskId) {
        updateField(fillTaskId, "fastfillstatus", "B");
    }

    private void updateField(long fillTaskId, String field, Object value) {
        DynamicObject fillTask = loadSingle(fillTaskId);
        if (fillTask != null) {
            fillTask.set(field, value);
            update(new DynamicObject[]{fillTask});
        }
    }
}
