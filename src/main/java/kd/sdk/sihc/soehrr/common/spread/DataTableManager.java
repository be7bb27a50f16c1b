/*
 * Holds one sheet's state: its current name, fixed template and version ids, cells created on
 * demand and the sheet's own CacheObjInvoker.
 */
package kd.sdk.sihc.soehrr.common.spread;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;

/**
 * @description 工作表数据：表名（报表模板编码）、所属模板及版本、单元格与报表配置缓存
 */
public class DataTableManager implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Not final because SheetManager.updateSheetName renames sheets.
     */
    private String sheetName;
    private final long reportId;
    private final long repEntryId;
    /**
     * Keyed row:col; iteration order follows the first request for each cell.
     */
    private final Map<String, Cell> cells = new LinkedHashMap<>();
    private final CacheObjInvoker invoker = new CacheObjInvoker();

    public DataTableManager(String sheetName, long reportId, long repEntryId) {
        this.sheetName = sheetName;
        this.reportId = reportId;
        this.repEntryId = repEntryId;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public long getReportId() {
        return reportId;
    }

    public long getRepEntryId() {
        return repEntryId;
    }

    public CacheObjInvoker getInvoker() {
        return invoker;
    }

    /**
     * 单元格，不存在时新建
     */
    public Cell getCell(int row, int col) {
        // Reading a cell also creates and stores it, so repeated calls return the same Cell
        // object.
        return cells.computeIfAbsent(row + ":" + col, k -> new Cell(row, col));
    }

}
