/*
 * Stand-in for the sibling roster app's report display service: the display settings of a report
 * plan's fields (the plan's "entryentity" rows: fieldkey, displayalias, systemalias, freeze,
 * aligntype), by field key in their order.
 */
package kd.sihc.soebs.business.domain.roster;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ReportDisplayDomainService {

    public static Map<String, DynamicObject> getConfigs(Long planId) {
        Map<String, DynamicObject> configs = new LinkedHashMap<>();
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, "soebs_reportplan");
        if (plan != null) {
            plan.getDynamicObjectCollection("entryentity").forEach(row -> configs.put(row.getString("fieldkey"), row));
        }
        return configs;
    }
}
