package kd.sihc.soehrr.business.domain.quickfill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.filltask.UserInputRecordDto;

/**
 * @description 用户手工填写记录（soehrr_fillbyuserinput）服务
 */
public class FillByUserInputService extends HRBaseServiceHelper {

    public FillByUserInputService() {
        super(UserInputRecordDto.ENTITY_ID);
    }

    /**
     * 填报任务某工作表的手工填写记录
     */
    public DynamicObject[] query(long fillTaskId, String rptNum) {
        return loadDynamicObjectArray(new QFilter("filltask", "=", fillTaskId).and("rpttplnum", "=", rptNum).toArray());
    }

    /**
     * 删除填报任务的手工填写记录
     */
    public void delete(Long fillTaskId) {
        deleteByFilter(new QFilter("filltask", "=", fillTaskId).toArray());
    }
}
