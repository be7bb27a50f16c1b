/*
 * Mutable holder for one check outcome, filled through setters and read through getters without
 * any validation; unset fields read as false, null or row 0.
 */
package kd.sdk.sihc.soehrr.common.datavali;

/**
 * @description 国资委校核结果：是否通过、错误级别（-1为整体错误）、错误信息、工作表及行号
 */
public class ReportXcDataValiResult {

    private boolean success;
    /**
     * Kept as text, so the whole-report level is the string "-1" and is compared as a string.
     */
    private String errorLevel;
    private String error;
    private String sheetName;
    private int row;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }
}
