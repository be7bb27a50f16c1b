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
}
