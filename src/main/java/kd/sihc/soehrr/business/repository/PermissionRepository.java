/*
 * Answers whether the current request's user holds an entity's permission item in the soehrr app,
 * paired with a display name for messages. One eagerly created instance is shared.
 */
package kd.sihc.soehrr.business.repository;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @description 权限查询
 */
public class PermissionRepository {

    private static final PermissionRepository INSTANCE = new PermissionRepository();

    private PermissionRepository() {
    }

    public static PermissionRepository getInstance() {
        return INSTANCE;
    }

    /**
     * 当前用户是否有实体的该权限项，及权限项名称；没有权限项的操作不受控
     */
    public Pair<Boolean, String> checkOperatePermission(String entityNumber, String permItemId) {
        // A null item id means the operation is not under permission control, so it is allowed
        // with an empty name and no lookup runs.
        if (permItemId == null) {
            return Pair.of(true, "");
        }
        boolean hasPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "soehrr", entityNumber, permItemId);
        DynamicObject permItem = QueryServiceHelper.queryOne("perm_permitem", "name", new QFilter("number", "=", permItemId).toArray());
        // Falls back to the raw item id as the name when perm_permitem has no row with that
        // number.
        return Pair.of(hasPermission, permItem == null ? permItemId : permItem.getString("name"));
    }
}
