/*
 * Query helper over a detail data entity chosen by the caller, used to check whether a fill task
 * already has rows.
 */
package kd.sihc.soehrr.business.domain.quickfill;

import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description 快速填报明细数据（系统取数策略的人员业务对象）服务
 */
public class FastFillReportService extends HRBaseServiceHelper {

    public FastFillReportService(String entityNumber) {
        super(entityNumber);
    }

    /**
     * 填报任务是否已有明细数据
     */
    public boolean isExistByFillTaskId(Long fillTaskId) {
        // True when at least one row references the task.
        return isExists(new QFilter("filltask", "=", fillTaskId).toArray());
    }
}
