/*
 * Stand-in for the platform's permission service: answers from the run's permission set. A user
 * who may do everything holds every org and every permission item; otherwise the orgs of the
 * dimension "org" and the items of the dimension "permitems"; items taken away are not held.
 */
package kd.bos.servicehelper.permission;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.stub.DataStore;
import kd.bos.stub.Permissions;

public class PermissionServiceHelper {

    public static HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeSub) {
        List<Long> orgs = Permissions.isAll() ? DataStore.ids("bos_adminorg")
                : Permissions.dimValues("org").stream().map(Long::valueOf).collect(Collectors.toList());
        return new HasPermOrgResult(Permissions.isAll(), orgs);
    }

    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        return Permissions.holds(permItemId);
    }
}
