/*
 * Immutable, serializable holder for one detail file written from a sheet: its order, path and row
 * count, all fixed at construction and exposed only through getters.
 */
package kd.sihc.soehrr.common.entity;

import java.io.Serializable;

/**
 * @description 大型明细表一个工作表写成的明细文件：工作表序号（按填报任务的模板顺序）、文件路径及行数
 */
public class DetailFileData implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int sheetOrder;
    private final String filePath;
    /**
     * A boxed Integer, so null is a possible value here.
     */
    private final Integer totalNum;

    public DetailFileData(int sheetOrder, String filePath, Integer totalNum) {
        this.sheetOrder = sheetOrder;
        this.filePath = filePath;
        this.totalNum = totalNum;
    }

    public int getSheetOrder() {
        return sheetOrder;
    }

    public String getFilePath() {
        return filePath;
    }

    public Integer getTotalNum() {
        return totalNum;
    }
}
