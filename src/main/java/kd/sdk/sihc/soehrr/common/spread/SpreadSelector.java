/*
 * Models a rectangular cell range by start row, start column and row and column counts, with each
 * end coordinate derived as start plus count minus one. It converts between that form and the
 * colon text form, lists the cells, and tests containment and overlap with inclusive bounds.
 * Instances are Serializable so one can be read back from the page cache as Base64.
 */
package kd.sdk.sihc.soehrr.common.spread;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @description 单元格区域：起始行列与行列数，文本形式为“起始行:起始列:行数:列数”
 */
public class SpreadSelector implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int startRow;
    private final int startCol;
    private int rowCount;
    private final int colCount;
    private List<Map<String, Integer>> selections;

    /**
     * @param areaPoint 起始行:起始列:行数:列数
     */
    public SpreadSelector(String areaPoint) {
        // Needs at least four colon-separated integers, else split or parse throws; "3:1:2:4"
        // gives rows 3 to 4 and columns 1 to 4.
        String[] parts = areaPoint.split(":");
        this.startRow = Integer.parseInt(parts[0]);
        this.startCol = Integer.parseInt(parts[1]);
        this.rowCount = Integer.parseInt(parts[2]);
        this.colCount = Integer.parseInt(parts[3]);
    }

    /**
     * 左上角与右下角
     */
    public SpreadSelector(int startRow, int startCol, int endRow, int endCol) {
        // Counts are inclusive: corners (2, 0) and (4, 3) give 3 rows and 4 columns.
        this(startRow, startCol, endRow, endCol, endRow - startRow + 1, endCol - startCol + 1);
    }

    public SpreadSelector(int startRow, int startCol, int endRow, int endCol, int rowCount, int colCount) {
        // endRow and endCol are not stored; only the counts decide where the range ends.
        this.startRow = startRow;
        this.startCol = startCol;
        this.rowCount = rowCount;
        this.colCount = colCount;
    }

    public int getStartRow() {
        return startRow;
    }

    public int getStartCol() {
        return startCol;
    }

    public int getEndRow() {
        return startRow + rowCount - 1;
    }

    public int getEndCol() {
        return startCol + colCount - 1;
    }

    public int getSpanRow() {
        return rowCount;
    }

    public void setSpanRow(int rowCount) {
        // Only the row count changes, so the range grows or shrinks below its fixed start row.
        this.rowCount = rowCount;
    }

    public int getSpanCol() {
        return colCount;
    }

    public void setSelections(List<Map<String, Integer>> selections) {
        this.selections = selections;
    }

    /**
     * 区域内全部单元格（行，列）
     */
    public List<Pair<Integer, Integer>> convertRegionToPairs() {
        // Cells are listed in row-major order; the product of the counts sizes the list, so it
        // must not be negative.
        List<Pair<Integer, Integer>> pairs = new ArrayList<>(rowCount * colCount);
        for (int r = startRow; r <= getEndRow(); r++) {
            for (int c = startCol; c <= getEndCol(); c++) {
                pairs.add(Pair.of(r, c));
            }
        }
        return pairs;
    }

    /**
     * 是否整体位于指定区域内
     */
    public boolean checkIsInArea(SpreadSelector area) {
        return startRow >= area.startRow && getEndRow() <= area.getEndRow()
                && startCol >= area.startCol && getEndCol() <= area.getEndCol();
    }

    /**
     * 是否与指定区域有交集
     */
    public boolean intersects(SpreadSelector area) {
        // Overlap is inclusive on both axes: rows 0-2 and 2-5 share row 2 and count as
        // intersecting.
        return startRow <= area.getEndRow() && area.startRow <= getEndRow()
                && startCol <= area.getEndCol() && area.startCol <= getEndCol();
    }

    public boolean contains(int row, int col) {
        return row >= startRow && row <= getEndRow() && col >= startCol && col <= getEndCol();
    }

    /**
     * 页面缓存中最近选中的区域，未选中时为null
     */
    public static SpreadSelector getFromCache(IPageCache pageCache) {
        String cache = pageCache.get("spread_selector");
        // Reads the key spread_selector; the stored text must be this class serialized through the
        // same platform helper.
        return cache == null ? null : (SpreadSelector) SerializationUtils.deSerializeFromBase64(cache);
    }

    /**
     * 起始行:起始列:行数:列数
     */
    public String getAreaPoint() {
        // Produces text that the String constructor reads back unchanged.
        return startRow + ":" + startCol + ":" + rowCount + ":" + colCount;
    }
}
