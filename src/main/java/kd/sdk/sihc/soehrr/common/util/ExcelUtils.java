package kd.sdk.sihc.soehrr.common.util;

/**
 * @description Excel工具
 */
public class ExcelUtils {

    /**
     * 列序号（从0开始）转列字母：0→A，26→AA
     */
    public static String int2pos(int col) {
        StringBuilder pos = new StringBuilder();
        for (int n = col + 1; n > 0; n = (n - 1) / 26) {
            pos.insert(0, (char) ('A' + (n - 1) % 26));
        }
        return pos.toString();
    }

    /**
     * 单元格引用：工作表!列字母行号，如 T01!C3
     */
    public static String cellRef(String sheetName, int row, int col) {
        return sheetName + "!" + int2pos(col) + (row + 1);
    }
}
