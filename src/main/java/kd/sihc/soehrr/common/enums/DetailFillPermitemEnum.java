package kd.sihc.soehrr.common.enums;

/**
 * @description 填报与采集任务的权限项：常量名为操作标识，值为权限项id
 */
public enum DetailFillPermitemEnum {
    sumreport("3K2MSNWCB4QZ"),
    traceview("3K2MUQ0TTA=T"),
    export_from_list_hr("3K2MVHR7J/3W");

    private final String permItemId;

    DetailFillPermitemEnum(String permItemId) {
        this.permItemId = permItemId;
    }

    public String getPermItemId() {
        return permItemId;
    }
}
