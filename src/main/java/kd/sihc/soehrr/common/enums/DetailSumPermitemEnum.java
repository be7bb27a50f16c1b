/*
 * Performs the same lookup as the fill task enum, but for summary reports, with importexcel as the
 * only controlled operation.
 */
package kd.sihc.soehrr.common.enums;

/**
 * @description 汇总报表的权限项：常量名为操作标识，值为权限项id
 */
public enum DetailSumPermitemEnum {
    importexcel("3K2N6SUMIM=K");

    private final String permItemId;

    DetailSumPermitemEnum(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getPermItemId() {
        return permItemId;
    }

    /**
     * 操作对应的权限项id，没有对应权限项时为null
     */
    public static String getPermItemIdByOperateKey(String operateKey) {
        for (DetailSumPermitemEnum item : values()) {
            // Any other key, or null, returns null, which PermissionRepository treats as allowed.
            if (item.name().equals(operateKey)) {
                return item.permItemId;
            }
        }
        return null;
    }
}
