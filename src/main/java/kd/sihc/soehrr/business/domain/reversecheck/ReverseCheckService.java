/*
 * Manages reverse-check settings for report sheets and opens the detail list behind a cell.
 * setReverseCheck puts settings returned by a settings form into the sheet cache, and
 * getReverseCheckByCache reads them back. checkAndOpenReverse combines an enabled setting with the
 * sheet's quick-fill rules to find the cells that can be reverse-checked, and can mark them as
 * links on the client. The show methods open the list of a rule's data source with a list plugin
 * and pass the rule, the setting and the selected rows and columns as custom parameters.
 */
package kd.sihc.soehrr.business.domain.reversecheck;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.report.dto.RapidAccessDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReverseCheckDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.domain.cache.QueryInitCache;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;

/**
 * @description 反查设置服务（soehrr_reversecheck）
 */
public class ReverseCheckService extends HRBaseServiceHelper implements QueryInitCache {

    private static final ReverseCheckService INSTANCE = new ReverseCheckService();

    private ReverseCheckService() {
        super(ReverseCheckDto.ENTITY_ID);
    }

    public static ReverseCheckService ins() {
        return INSTANCE;
    }

    @Override
    public String getEntityName() {
        return ReverseCheckDto.ENTITY_ID;
    }

    @Override
    public List<ReportCacheDto> queryRptTplConfByEntryIds(List<Long> entryIds) {
        // Uses the shared QueryInitCache lookup with ReverseCheckDto::new as the factory.
        return QueryInitCache.queryByEntryIds(getEntityName(), entryIds, ReverseCheckDto::new);
    }

    /**
     * 工作表缓存中的反查设置，没有时为null
     */
    public ReverseCheckDto getReverseCheckByCache(CacheObjInvoker invoker) {
        List<ReverseCheckDto> reverseChecks = invoker.getAllEnableByEntityId(ReverseCheckDto.ENTITY_ID);
        // Only the first enabled setting of the sheet is used.
        return reverseChecks.isEmpty() ? null : reverseChecks.get(0);
    }

    /**
     * 反查设置界面返回的设置（data）写入当前工作表缓存；未返回时不处理
     */
    public void setReverseCheck(Map<String, Object> returnData, SpreadModelParam spreadParam) {
        // A dialog closed without data leaves the cache unchanged.
        if (returnData == null || returnData.get("data") == null) {
            return;
        }
        RepCacheService.ins().replaceConf(spreadParam, new ReverseCheckDto((DynamicObject) returnData.get("data")));
    }

    /**
     * 工作表可反查的单元格：启用反查时，快速填报规则各行与各列交叉的单元格；onlyQuery 为 false 时在客户端设为链接单元格
     */
    public List<Cell> checkAndOpenReverse(SpreadModelParam spreadParam, DynamicObject dataEntity, String sheetNumber, boolean onlyQuery) {
        List<Cell> cells = new ArrayList<>();
        // No sheet manager, or no invoker for the sheet, gives no cells.
        CacheObjInvoker invoker = spreadParam.getSheetManager() == null ? null : spreadParam.getSheetManager().getInvokerByName(sheetNumber);
        ReverseCheckDto reverseCheck = invoker == null ? null : getReverseCheckByCache(invoker);
        if (reverseCheck == null || !reverseCheck.isEnable()) {
            return cells;
        }
        for (RapidAccessDto rapidAccess : invoker.<RapidAccessDto>getAllEnableByEntityId(RapidAccessDto.ENTITY_ID)) {
            // Each rule adds the cross product of its row dimensions and column indexes: rows 2
            // and 3 with column 4 give (2,4) and (3,4); cells from different rules are appended in
            // rule order and repeats are kept.
            rapidAccess.getRowDims().forEach(rowDim -> rapidAccess.getColIndexs().forEach(colIndex -> cells.add(new Cell(rowDim.getRow(), colIndex.getCol()))));
        }
        // Map.of rejects null values, so sheetNumber must not be null when link cells are sent.
        if (!onlyQuery && !cells.isEmpty()) {
            spreadParam.getProxy().invokeControlMethod(spreadParam.getSpreadKey(), "setLinkCells",
                    Map.of("sheet", sheetNumber, "cells", cells.stream().map(Cell::getRowAndCol).collect(Collectors.toList())));
        }
        return cells;
    }

    /**
     * 打开反查明细数据列表：快速填报规则数据源中该填报任务的明细，列表按规则及所选行列过滤
     */
    public void showReverseCheckF7List(IFormView view, long fillTaskId, RapidAccessDto rapidAccess, ReverseCheckDto reverseCheck,
            int[] rows, int[] cols, String orgName, String rptName, String value) {
        ListShowParameter parameter = reverseCheckList(view, rapidAccess, reverseCheck, rows, cols, orgName, rptName);
        parameter.setCustomParam("filltaskid", fillTaskId);
        parameter.setCustomParam("value", value);
        view.showForm(parameter);
    }

    /**
     * 汇总报表单元格：打开各填报任务的反查明细数据列表
     */
    public void showReverseCheckF7List4Summary(IFormView view, RapidAccessDto rapidAccess, ReverseCheckDto reverseCheck, List<Long> fillTaskIds,
            String fillArea, int[] rows, int[] cols, String orgName, String rptName) {
        ListShowParameter parameter = reverseCheckList(view, rapidAccess, reverseCheck, rows, cols, orgName, rptName);
        // fillTaskIds must not be empty, since its first id fills filltaskid; the whole list goes
        // as JSON text in filltaskids, and isFromSumDetail marks a call from a summary.
        parameter.setCustomParam("filltaskid", fillTaskIds.get(0));
        parameter.setCustomParam("isFromSumDetail", Boolean.TRUE);
        parameter.setCustomParam("filltaskids", JSON.toJSONString(fillTaskIds));
        view.showForm(parameter);
    }

    /**
     * 反查列表：数据源的列表加反查数据列表插件，由插件按填报任务及行列规则过滤（首个过滤为明细id，其个数即列表条数）
     */
    private static ListShowParameter reverseCheckList(IFormView view, RapidAccessDto rapidAccess, ReverseCheckDto reverseCheck,
            int[] rows, int[] cols, String orgName, String rptName) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm(rapidAccess.getDataSource(), false);
        parameter.addCustPlugin("kd.sihc.soehrr.formplugin.web.quickfill.ReverseCheckDataListPlugin");
        // The rule, setting, rows and columns travel as bytes from GzipTools.toByteSerialized,
        // under the rule entity id, the setting entity id, row_num and col_num, which the list
        // plugin must read with the same keys.
        parameter.setCustomParam(RapidAccessDto.ENTITY_ID, GzipTools.toByteSerialized(rapidAccess));
        parameter.setCustomParam(ReverseCheckDto.ENTITY_ID, GzipTools.toByteSerialized(reverseCheck));
        parameter.setCustomParam("row_num", GzipTools.toByteSerialized(rows));
        parameter.setCustomParam("col_num", GzipTools.toByteSerialized(cols));
        parameter.setCustomParam("exeunit_name", orgName);
        parameter.setCustomParam("rpttpl_name", rptName);
        // The caller's from parameter is copied so the list sees where the current view was opened
        // from.
        parameter.setCustomParam("from", view.getFormShowParameter().getCustomParam("from"));
        return parameter;
    }
}
