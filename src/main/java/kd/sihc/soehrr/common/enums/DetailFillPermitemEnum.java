/*
 * Links operation keys of fill and collect tasks to permission item ids. The constant names are
 * lowercase because they must equal the operation keys exactly.
 */
package kd.sihc.soehrr.common.enums;

/**
 * @description 填报与采集任务的权限项：常量名为操作标识，值为权限项id
 */
public enum DetailFillPermitemEnum {
    sumreport("3K2MSNWCB4QZ"),
    importexcel("3K2N4IMPET=K"),
    traceview("3K2MUQ0TTA=T"),
    export_from_list_hr("3K2MVHR7J/3W"),
    fill("3K2N0F1LLT=K"),
    issuetask("3K2N1SSUET=K"),
    viewissuetask("3K2N2VIEWT=K"),
    urgent("3K2N3URGET=K");

    private final String permItemId;

    DetailFillPermitemEnum(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getPermItemId() {
        return permItemId;
    }

    /**
     * 操作对应的权限项id，没有对应权限项时为null
     */
    public static String getPermItemIdByOperateKey(String operateKey) {
        for (DetailFillPermitemEnum item : values()) {
            // Matching is exact and case-sensitive: fill returns its id, while save returns null,
            // which PermissionRepository treats as an allowed, uncontrolled operation.
            if (item.name().equals(operateKey)) {
                return item.permItemId;
            }
        }
        return null;
    }
}
