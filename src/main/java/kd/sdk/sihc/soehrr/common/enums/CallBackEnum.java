/*
 * Pairs each callback constant with the method name string that getM returns; constant names often
 * differ from these strings (GET_FORMULA is afterGetFormula, CROSS_SHEET_CALC is crossCalc), so
 * matching must compare getM, not name().
 */
package kd.sdk.sihc.soehrr.common.enums;

/**
 * @description 报表控件回调方法名（及操作参数、确认框回调标识）
 * INSERT_VAR、SHEET_CALC、CROSS_SHEET_CALC、GETLATESTJSON、OPEN_FORMULA_JSON 的回调名以“_参数”结尾，名称本身不含“_”
 */
public enum CallBackEnum {
    ONLY_SAVE_SAMPLE("onlySaveSample"),
    LOAD_NEXT_PAGE("loadNextPage"),
    UPDATE_STYLE("updateStyle"),
    RECEIVE_SAMPLE("receiveSample"),
    GET_FORMULA("afterGetFormula"),
    GET_FORMULA_4CLREAR("afterGetFormula4Clear"),
    SET_AREA("setArea"),
    CLEAR_AREA("clearArea"),
    DEL_DATA_CHECK("delDataCheck"),
    SET_DATA_CHECK("setDataCheck"),
    SET_RAPID_ACCESS("setRapidAccess"),
    SET_REVERSE_CHECK("setReverseCheck"),
    SET_ABBREVIATION("setAbbreviation"),
    INSERT_VAR("insertVar"),
    SHEET_CALC("sheetCalc"),
    CROSS_SHEET_CALC("crossCalc"),
    GETLATESTJSON("getLatestJson"),
    OPEN_FORMULA_JSON("openFormulaJson"),
    LINK_CALL_BACK("linkCallBack"),
    GET_COMPRESS_RANGE_JSON("getCompressRangeJson"),
    INVOKE_EXTSERVICE("invokeExtService"),
    FILLTASK_AUDIT_REPORT("fillTaskAuditReport"),
    FILLTASK_IMPORT_DATA("fillTaskImportData"),
    SAVE_And_SUBMIT_SPREAD_DATA("saveAndSubmitSpreadData"),
    AFTER_GETJSON_TOREPULSE("afterGetJsonToRepulse"),
    SAVE_FILL_TASK_SPREAD_DATA("saveFillTaskSpreadData"),
    FILL_CHECKRULE_BUTTON("fillCheckRuleButton"),
    GZWDATACHECK("gzwDataCheck"),
    GET_AFTER_SUMJSON("getAfterSumJson");

    /**
     * All strings are distinct and none contains an underscore, so the part of a received name
     * before its first underscore maps back to at most one constant.
     */
    private final String m;

    CallBackEnum(String m) {
        this.m = m;
    }

    public String getM() {
        return m;
    }
}
