/*
 * Each constant wraps its toolbar request string, read through getM; INSERT_ROWSMALL carries its
 * own string, distinct from INSERT_ROW.
 */
package kd.sdk.sihc.soehrr.common.enums;

/**
 * @description 报表控件工具栏请求：删除行、插入行
 */
public enum AskExecuteEnum {
    DELETE_ROW("deleteRow"),
    INSERT_ROW("insertRow"),
    INSERT_ROWSMALL("insertRowSmall");

    private final String m;

    AskExecuteEnum(String m) {
        this.m = m;
    }

    public String getM() {
        return m;
    }
}
