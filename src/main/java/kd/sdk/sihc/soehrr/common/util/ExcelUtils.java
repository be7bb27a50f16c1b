/*
 * Reads and edits a workbook sheet held as JSON, where a cell sits at data.dataTable.<row>.<col>
 * with decimal string keys, and converts zero-based indices into Excel column letters and cell
 * addresses.
 */
package kd.sdk.sihc.soehrr.common.util;

import java.util.function.IntUnaryOperator;

import com.alibaba.fastjson.JSONObject;

/**
 * @description Excel工具
 */
public class ExcelUtils {

    /**
     * 列序号（从0开始）转列字母：0→A，26→AA
     */
    public static String int2pos(int col) {
        StringBuilder pos = new StringBuilder();
        // Bijective base 26: col 27 gives n 28, letter B, then n 1, letter A, so AB; a negative
        // col yields an empty string.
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

    /**
     * 列、行序号（从0开始）转单元格地址：(2, 0)→C1
     */
    public static String xy2Pos(int col, int row) {
        return int2pos(col) + (row + 1);
    }

    /**
     * 工作簿JSON中工作表单元格的值，无值时为null
     */
    public static Object getCellValue(JSONObject sheet, int row, int col) {
        // Any missing level yields null instead of throwing, and nothing is created.
        JSONObject data = sheet == null ? null : sheet.getJSONObject("data");
        JSONObject table = data == null ? null : data.getJSONObject("dataTable");
        JSONObject cells = table == null ? null : table.getJSONObject(String.valueOf(row));
        JSONObject cell = cells == null ? null : cells.getJSONObject(String.valueOf(col));
        return cell == null ? null : cell.get("value");
    }

    /**
     * 写入工作簿JSON中工作表单元格的值
     */
    public static void setCellValue(JSONObject sheet, int row, int col, Object value) {
        cell(sheet, row, col).put("value", value);
    }

    /**
     * 工作簿JSON中工作表的单元格，没有时新建
     */
    public static JSONObject cell(JSONObject sheet, int row, int col) {
        // Each missing level is created as an ordered JSONObject, so even a read through this
        // method changes the sheet.
        return child(child(child(child(sheet, "data"), "dataTable"), String.valueOf(row)), String.valueOf(col));
    }

    /**
     * 工作表各行移到新的行号（newIndex 为负时删除该行）
     */
    public static void shiftRows(JSONObject sheet, IntUnaryOperator newIndex) {
        // sheet must not be null; a sheet without a data table is left unchanged.
        JSONObject data = sheet.getJSONObject("data");
        JSONObject table = data == null ? null : data.getJSONObject("dataTable");
        if (table == null) {
            return;
        }
        // Example: mapping 3 to -1 and each r above 3 to r-1 deletes row 3 and pulls the rest up;
        // two rows mapped to one index leave the one iterated last.
        JSONObject shifted = new JSONObject(true);
        table.forEach((r, cols) -> {
            int to = newIndex.applyAsInt(Integer.parseInt(r));
            if (to >= 0) {
                shifted.put(String.valueOf(to), cols);
            }
        });
        data.put("dataTable", shifted);
    }

    private static JSONObject child(JSONObject parent, String key) {
        JSONObject child = parent.getJSONObject(key);
        if (child == null) {
            child = new JSONObject(true);
            parent.put(key, child);
        }
        return child;
    }
}
