/*
 * Stand-in for the HR framework's micro-service call: answers the services the plugins call from
 * the stand-in platform (the data permission and data rule services from the run's permission set).
 */
package kd.hr.hbp.business.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Permissions;
import kd.hr.hbp.common.model.DimValueResult;

public class HRMServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        if ("IHRCSBizDataPermissionService".equals(serviceName) && "getEntityDimValue".equals(methodName)) {
            // params: user id, app id, entity, permission item, dimension
            return new DimValueResult(Permissions.isAll(), Permissions.dimValues((String) params[4]));
        }
        throw new UnsupportedOperationException("no stand-in for " + serviceName + "." + methodName);
    }

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object... params) {
        if ("IHRCSDataPermissionService".equals(serviceName) && "getDataRule".equals(methodName)) {
            // params: user id, app id, entity, permission item, dimension; null: no restriction
            return Permissions.isAll() ? null : new kd.bos.orm.query.QFilter("id", "in", Permissions.dimValues("fillunits"));
        }
        if ("IHRCSDataPermissionService".equals(serviceName) && "matchDataRule".equals(methodName)) {
            // params: user id, app id, entity, permission item, filters, options; each row the
            // filters find: whether the data rule lets the user at it (dimension "datarule": ids)
            Map<Object, Boolean> matched = new HashMap<>();
            for (DynamicObject row : BusinessDataServiceHelper.load((String) params[2], "id", (QFilter[]) params[4])) {
                matched.put(row.getPkValue(), Permissions.isAll() || Permissions.dimValues("datarule").contains(String.valueOf(row.getPkValue())));
            }
            return matched;
        }
        throw new UnsupportedOperationException("no stand-in for " + serviceName + "." + methodName);
    }
}
