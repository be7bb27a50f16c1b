/*
 * getValue and getType both return the same code, "0" for SUM and "1" for LIST, so either may be
 * compared.
 */
package kd.sdk.sihc.soehrr.common.enums;

/**
 * @description 汇总方式：汇总（数值相加）、罗列（逐单位列示）
 */
public enum CollectTypeEnum {
    SUM("0"),
    LIST("1");

    private final String value;

    CollectTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return value;
    }
}
