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

    /**
     * 按主键查询填报任务（含明细文件分录）
     */
    public DynamicObject[] getFillTasks(List<Long> fillTaskIds) {
        return loadDynamicObjectArray(new QFilter("id", "in", fillTaskIds).toArray());
    }
}
