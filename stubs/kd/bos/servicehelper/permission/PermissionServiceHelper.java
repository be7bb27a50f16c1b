/* Stand-in for the platform's permission service: whether a user holds a permission item on an entity, from the run's permissions. */
package kd.bos.servicehelper.permission;

import kd.bos.stub.Permissions;

public class PermissionServiceHelper {

    public static boolean checkPermission(long userId, String entityNumber, String permItemId) {
        return Permissions.holds(permItemId);
    }
}
