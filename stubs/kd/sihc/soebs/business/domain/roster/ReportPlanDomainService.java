/* Stand-in for the sibling roster app's report plan service: the plans of one owner and type. */
package kd.sihc.soebs.business.domain.roster;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ReportPlanDomainService {

    /** Filter on soebs_reportplan for the plans of this type that the owner (a report classify or strategy id) holds. */
    public static QFilter getPlanFilter(String type, Long ownerId) {
        return new QFilter("type", "=", type).and("reportclassifyid", "=", ownerId);
    }

    /** The owner's preset plan of this type, or null. */
    public static DynamicObject getDefaultPlan(String type, Long ownerId) {
        DynamicObject[] plans = BusinessDataServiceHelper.load("soebs_reportplan", "id",
                getPlanFilter(type, ownerId).and("issyspreset", "=", true).toArray());
        return plans.length == 0 ? null : plans[0];
    }
}
