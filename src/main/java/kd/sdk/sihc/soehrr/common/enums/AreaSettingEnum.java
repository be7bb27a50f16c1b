/*
 * Maps each area type to the one-character code stored in area records, a display name and a
 * marker colour; of turns a stored code back into a constant, and getIsLock decides editability in
 * fill tasks.
 */
package kd.sdk.sihc.soehrr.common.enums;

/**
 * @description 报表区域：编码、名称及在表样中标识的底色
 */
public enum AreaSettingEnum {
    FILL("0", "填报区", "#E2F0D9"),
    TOTAL_SUMMARY("1", "罗列汇总区", "#FFF2CC"),
    DYNAMIC_SUMMARY("2", "动态填报区", "#DDEBF7"),
    LOCK("3", "锁定区", "#D9D9D9"),
    CAL("4", "计算区", "#FCE4D6");

    private final String value;
    private final String name;
    private final String backColor;

    AreaSettingEnum(String value, String name, String backColor) {
        this.value = value;
        this.name = name;
        this.backColor = backColor;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public String getBackColor() {
        return backColor;
    }

    /**
     * 填报任务中是否锁定：填报区、动态填报区由填报单位填写，其余区域锁定
     */
    public boolean getIsLock() {
        // E.g. CAL and LOCK are locked, while DYNAMIC_SUMMARY is not.
        return this != FILL && this != DYNAMIC_SUMMARY;
    }

    public static AreaSettingEnum of(String value) {
        // Linear search over all five constants; e.g. "2" gives DYNAMIC_SUMMARY, while an unknown
        // code or null matches nothing and yields null.
        for (AreaSettingEnum area : values()) {
            if (area.value.equals(value)) {
                return area;
            }
        }
        return null;
    }
}
