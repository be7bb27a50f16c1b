/*
 * Handles a spreadsheet callback that deletes or inserts rows inside the active sheet's fill or
 * total area. It checks the requested rows against the area's row range, rewrites the area
 * position with the new row count and stores the sheet cache on the view. Only then does it ask
 * the client control to apply the same row change. A request outside the area only shows a
 * notification and changes nothing.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.sihc.soehrr.common.enums.AskExecuteEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;

/**
 * @description 明细表增删行：在填报区内插入（{"count": 行数, "row": 插入位置，默认填报区末尾}）或删除（[行号...]）行，
 * 填报区随之增减行数，客户端同步增删行
 */
public class RowOperateAskExecutor {

    private static final RowOperateAskExecutor INSTANCE = new RowOperateAskExecutor();

    public static RowOperateAskExecutor ins() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public void invokeMethod(SpreadCBackParam param, SpreadModelParam spreadParam, AbstractFormPlugin plugin) {
        IFormView view = spreadParam.getView();
        SheetManager sheetManager = spreadParam.getSheetManager();
        // The area comes from the active sheet's invoker; its selector supplies the start row and
        // column, end row and spans used below.
        AreaSettingDto area = RepCacheService.ins().getFillOrTotalArea(sheetManager.getInvoker());
        SpreadSelector selector = area.convert2Selector();
        Map<String, Object> args = new LinkedHashMap<>();
        // The client sheet index is the active table's position in the manager's list.
        args.put("si", sheetManager.getDataTableManagers().indexOf(sheetManager.getActiveDataTableManager()));
        int rowCount;
        String clientMethod;
        if (AskExecuteEnum.DELETE_ROW.getM().equals(param.getMethodName())) {
            // Row numbers arrive as JSON numbers of any Number type and are narrowed to int.
            List<Integer> rows = ((List<Object>) param.getSpreadParam()).stream().map(row -> ((Number) row).intValue()).collect(Collectors.toList());
            // Every row must lie in startRow..endRow inclusive: for an area on rows 5..9, row 4 or
            // 10 rejects the whole request.
            if (rows.stream().anyMatch(row -> row < selector.getStartRow() || row > selector.getEndRow())) {
                view.showTipNotification(ResManager.loadKDString("仅“填报区”允许操作。", "RowOperateAskExecutor_3", "sihc-soehrr-business"));
                return;
            }
            args.put("rows", rows);
            // Duplicate row numbers are not removed, so each one lowers the count. Example: span
            // 5, rows [6, 7] gives 3.
            rowCount = selector.getSpanRow() - rows.size();
            clientMethod = "deleteRows";
        } else {
            Map<String, Object> insert = (Map<String, Object>) param.getSpreadParam();
            int count = ((Number) insert.get("count")).intValue();
            // Without "row" the insert goes just below the area, and endRow + 1 is also the
            // largest position allowed. Example: area 5..9, no row, count 2 gives row 10 and a new
            // span of 7.
            int row = insert.get("row") == null ? selector.getEndRow() + 1 : ((Number) insert.get("row")).intValue();
            if (row < selector.getStartRow() || row > selector.getEndRow() + 1) {
                view.showTipNotification(ResManager.loadKDString("仅“填报区”允许操作。", "RowOperateAskExecutor_3", "sihc-soehrr-business"));
                return;
            }
            args.put("row", row);
            args.put("count", count);
            rowCount = selector.getSpanRow() + count;
            clientMethod = "addRows";
        }
        // The area point is "startRow:startCol:rowSpan:colSpan" and only rowSpan changes. The
        // cache is saved before the client call, so the server-side area already has the new size
        // when the client applies the rows.
        area.setAreaPoint(selector.getStartRow() + ":" + selector.getStartCol() + ":" + rowCount + ":" + selector.getSpanCol());
        sheetManager.setSheetCache(view);
        spreadParam.getProxy().invokeControlMethod(spreadParam.getSpreadKey(), clientMethod, args);
    }
}
