/*
 * Serializable cell of a sheet at a fixed row and column, whose value and formula can be replaced.
 */
package kd.sdk.sihc.soehrr.common.spread;

import java.io.Serializable;

/**
 * @description 单元格：行、列、值与公式
 */
public class Cell implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int row;
    private final int col;
    private Object value;
    private String formula;

    public Cell(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    /**
     * 写入单元格值，写入后返回true
     */
    public boolean setValue(Object value) {
        // Always stores the value, null included, and returns true.
        this.value = value;
        return true;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    /**
     * 行:列
     */
    public String getRowAndCol() {
        // E.g. row 5, column 2 gives 5:2, the same form DataTableManager uses as its cell key.
        return row + ":" + col;
    }
}
