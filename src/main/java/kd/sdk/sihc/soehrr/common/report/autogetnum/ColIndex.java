/*
 * Serializable column rule of rapid fill, built by RapidAccessDto from a colentryentity row and
 * written back by it.
 */
package kd.sdk.sihc.soehrr.common.report.autogetnum;

import java.io.Serializable;

/**
 * @description 快速填报列规则：列号、列条件、取值字段及计算方式（0无，1求和）
 */
public class ColIndex implements Serializable {

    private static final long serialVersionUID = 1L;

    private int col;
    private String colCondition;
    /**
     * Primary key of a soehrr_reportfield reference; null when the rule has none, and
     * RapidAccessDto writes null or 0 as an empty reference.
     */
    private Long colValue;
    private String calType;

    /**
     * Leaves col 0 and every other field null, for filling through setters.
     */
    public ColIndex() {
    }

    public ColIndex(int col, String colCondition, Long colValue, String calType) {
        this.col = col;
        this.colCondition = colCondition;
        this.colValue = colValue;
        this.calType = calType;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public String getColCondition() {
        return colCondition;
    }

    public void setColCondition(String colCondition) {
        this.colCondition = colCondition;
    }

    public Long getColValue() {
        return colValue;
    }

    public void setColValue(Long colValue) {
        this.colValue = colValue;
    }

    public String getCalType() {
        return calType;
    }

    public void setCalType(String calType) {
        this.calType = calType;
    }
}
