/* Stand-in for the sibling roster app's repository, over the stand-in store. */
package kd.sihc.soebs.business.domain.repository.common;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CommonRepository {

    public static void deleteByFilter(QFilter[] filters, String entityName) {
        DeleteServiceHelper.delete(entityName, filters);
    }

    public static List<DynamicObject> selectByFilter(QFilter[] filters, String entityName) {
        return Arrays.asList(BusinessDataServiceHelper.load(entityName, "id", filters));
    }

    public static void update(DynamicObject[] dataEntities, String entityName) {
        SaveServiceHelper.update(dataEntities);
    }
}
