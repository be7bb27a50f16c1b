/* Stand-in for the sibling roster app's org service: the current user's first HR business unit, from the run's permitted orgs. */
package kd.sihc.soebs.business.application.external;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ManageOrgExternalService {

    public static DynamicObject getCurrentUserFirstHrBu() {
        List<Long> orgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true).getHasPermOrgs();
        return orgs.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(orgs.get(0), "bos_adminorg");
    }
}
