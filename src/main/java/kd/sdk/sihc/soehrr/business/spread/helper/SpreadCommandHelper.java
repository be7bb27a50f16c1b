/*
 * Builds the client range map from a SpreadSelector's start row and column and its row and column
 * spans.
 */
package kd.sdk.sihc.soehrr.business.spread.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;

/**
 * @description 报表控件指令参数工具
 */
public class SpreadCommandHelper {

    /**
     * 客户端区域参数：起始行、起始列、行数、列数
     */
    public static Map<String, Object> getRangeMap(SpreadSelector selector) {
        // Insertion order fixes the key order row, col, rowCount, colCount; e.g. start (2,3)
        // spanning 4 rows by 5 columns gives {row:2, col:3, rowCount:4, colCount:5}.
        Map<String, Object> range = new LinkedHashMap<>(4);
        range.put("row", selector.getStartRow());
        range.put("col", selector.getStartCol());
        range.put("rowCount", selector.getSpanRow());
        range.put("colCount", selector.getSpanCol());
        return range;
    }
}
