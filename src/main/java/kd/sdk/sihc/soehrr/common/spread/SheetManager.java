/*
 * Tracks every sheet of a workbook and which one is active, and moves the whole structure in and
 * out of the page cache as one serialized string. Sheets are found by name with a linear search,
 * and the active-sheet lookups, invoker access and cell access all go through activeSheetName.
 * Because the cache holds a string, changes to an instance are kept only after setSheetCache is
 * called again, and getSheetFromView must come first to get the current state.
 */
package kd.sdk.sihc.soehrr.common.spread;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.util.GzipTools;

/**
 * @description 报表工作表管理：各工作表的数据与配置缓存、当前工作表，保存在页面缓存中
 */
public class SheetManager implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 页面缓存标识
     */
    public static final String CACHE_KEY = "spread_table_data_cache";

    /**
     * List order is the order sheets were added; names are expected to be distinct, since lookup
     * returns the first match.
     */
    private final List<DataTableManager> dataTableManagers = new ArrayList<>();
    /**
     * Null until the first sheet is added; selectSheet may set a name with no matching sheet, and
     * then the active lookups return null.
     */
    private String activeSheetName;
    /**
     * 新建工作表时给定的表样（压缩JSON，原样保留）
     */
    private String defaultSpreadJson;

    public SheetManager() {
    }

    public SheetManager(String sheetName, String defaultSpreadJson) {
        this.defaultSpreadJson = defaultSpreadJson;
        // The starting sheet has template and version ids 0 and becomes the active sheet.
        addDataTableManager(new DataTableManager(sheetName, 0L, 0L));
    }

    /**
     * 添加工作表，第一张表为当前表
     */
    public void addDataTableManager(DataTableManager dataTableManager) {
        dataTableManagers.add(dataTableManager);
        // Only the first added sheet becomes active; later ones leave the selection alone.
        if (activeSheetName == null) {
            activeSheetName = dataTableManager.getSheetName();
        }
    }

    public List<DataTableManager> getDataTableManagers() {
        return dataTableManagers;
    }

    public DataTableManager getDataTableManager(String sheetName) {
        // First sheet with an equal name, or null when none matches.
        return dataTableManagers.stream().filter(t -> t.getSheetName().equals(sheetName)).findFirst().orElse(null);
    }

    public DataTableManager getActiveDataTableManager() {
        return getDataTableManager(activeSheetName);
    }

    public String getActiveSheetName() {
        return activeSheetName;
    }

    public void selectSheet(String sheetName) {
        this.activeSheetName = sheetName;
    }

    public CacheObjInvoker getInvoker() {
        DataTableManager active = getActiveDataTableManager();
        // Null when no sheet is active or the active name matches no sheet.
        return active == null ? null : active.getInvoker();
    }

    public CacheObjInvoker getInvokerByName(String sheetName) {
        DataTableManager table = getDataTableManager(sheetName);
        return table == null ? null : table.getInvoker();
    }

    /**
     * 当前工作表的单元格，无当前表时为null
     */
    public Cell getCell(Integer row, Integer col) {
        DataTableManager active = getActiveDataTableManager();
        // A null row or column gives null rather than creating a cell.
        return active == null || row == null || col == null ? null : active.getCell(row, col);
    }

    /**
     * 工作表改名，没有该名称的工作表时改当前工作表
     */
    public void updateSheetName(String oldName, String newName) {
        DataTableManager table = getDataTableManager(oldName);
        if (table == null) {
            // E.g. sheets A and B with B active: renaming X to C finds no X, so B becomes C and
            // the active name follows.
            table = getActiveDataTableManager();
        }
        if (table != null) {
            // Compared before the rename so the active name follows the renamed sheet.
            if (table.getSheetName().equals(activeSheetName)) {
                activeSheetName = newName;
            }
            table.setSheetName(newName);
        }
    }

    public void setSheetCache(IFormView view) {
        setSheetCache(view.getPageCache());
    }

    public void setSheetCache(IPageCache pageCache) {
        // Serializes this manager with every sheet, cell and cached setting under CACHE_KEY.
        pageCache.put(CACHE_KEY, GzipTools.toByteSerialized(this));
    }

    public static SheetManager getSheetFromJsonStr(String serial) {
        // A null string gives null instead of failing.
        return serial == null ? null : (SheetManager) GzipTools.deSerializedBytes(serial);
    }

    public static SheetManager getSheetFromView(IFormView view) {
        // Reads the string that setSheetCache stored under CACHE_KEY.
        return getSheetFromJsonStr(view.getPageCache().get(CACHE_KEY));
    }
}
