/*
 * Finds mutex lock records on the given data that are held by users other than the current one.
 */
package kd.sihc.soehrr.business.domain.lock;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description 数据互斥锁：其他用户正在编辑的数据
 */
public class LockApplicationService {

    /**
     * 数据上其他用户持有的互斥锁（含持有人 user）
     */
    public static DynamicObject[] checkHasMutex(String entityNumber, List<Object> ids) {
        // Loads only the lock ids; an empty array means no other user holds a lock on any of the
        // ids.
        return BusinessDataServiceHelper.load("bos_datamutex", "id", new QFilter("entitynumber", "=", entityNumber)
                .and("dataobjid", "in", ids).and("user", "!=", RequestContext.get().getCurrUserId()).toArray());
    }
}
