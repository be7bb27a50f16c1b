/*
 * Serializable row rule of rapid fill, created by RapidAccessDto from each rowentryentity row and
 * written back in list order.
 */
package kd.sdk.sihc.soehrr.common.report.autogetnum;

import java.io.Serializable;

/**
 * @description 快速填报行规则：行号与行条件
 */
public class RowDim implements Serializable {

    private static final long serialVersionUID = 1L;

    private int row;
    private String rowCondition;

    /**
     * Leaves row 0 and rowCondition null until the setters run.
     */
    public RowDim() {
    }

    public RowDim(int row, String rowCondition) {
        this.row = row;
        this.rowCondition = rowCondition;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getRowCondition() {
        return rowCondition;
    }

    public void setRowCondition(String rowCondition) {
        this.rowCondition = rowCondition;
    }
}
