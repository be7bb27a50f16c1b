/* Stand-in for the sibling roster app's report plan service: the plans of one owner and type. */
package kd.sihc.soebs.business.domain.roster;

import kd.bos.orm.query.QFilter;

public class ReportPlanDomainService {

    /** Filter on soebs_reportplan for the plans of this type that the owner (a report classify or strategy id) holds. */
    public static QFilter getPlanFilter(String type, Long ownerId) {
        return new QFilter("type", "=", type).and("reportclassifyid", "=", ownerId);
    }
}
