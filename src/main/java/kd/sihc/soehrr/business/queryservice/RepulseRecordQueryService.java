/*
 * Loads repulse records for fill tasks through one static helper bound to soehrr_repulserecord,
 * returning full objects for every record whose filltask is in the given list.
 */
package kd.sihc.soehrr.business.queryservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description 打回记录（soehrr_repulserecord）查询服务
 */
public class RepulseRecordQueryService {

    private static final HRBaseServiceHelper REPULSE_RECORD_HELPER = new HRBaseServiceHelper("soehrr_repulserecord");

    /**
     * 填报任务的打回记录
     */
    public static DynamicObject[] getByTaskId(List<Long> fillTaskIds) {
        // A task can have several records, so the array may hold more entries than ids passed, or
        // none at all.
        return REPULSE_RECORD_HELPER.loadDynamicObjectArray(new QFilter("filltask", "in", fillTaskIds).toArray());
    }
}
