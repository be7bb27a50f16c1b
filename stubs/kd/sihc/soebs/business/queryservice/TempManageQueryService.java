/* Stand-in for the sibling roster app's template variable queries, over soebs_tempvariable rows in the store. */
package kd.sihc.soebs.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TempManageQueryService {

    public DynamicObject[] queryVariablesNameByField(String field, Long sceneId) {
        return BusinessDataServiceHelper.load("soebs_tempvariable", "name",
                new QFilter("field", "=", field).and("usescene", "=", sceneId).toArray());
    }
}
