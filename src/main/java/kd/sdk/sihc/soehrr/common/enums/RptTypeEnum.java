/*
 * Each constant holds its type code, "0" for STATISTICS and "1" for DETAIL, read through getType.
 */
package kd.sdk.sihc.soehrr.common.enums;

/**
 * @description 报表类型
 */
public enum RptTypeEnum {
    STATISTICS("0"),
    DETAIL("1");

    private final String type;

    RptTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
