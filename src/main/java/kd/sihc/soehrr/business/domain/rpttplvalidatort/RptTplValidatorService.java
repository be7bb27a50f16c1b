/*
 * Stores check rules whose target cell (tarvalue) and formula (expression) belong to a report
 * template, and checks filled workbooks against them. verify walks every table of the SheetManager
 * and evaluates each enabled rule with ValidatorExpression against the workbook's sheets JSON,
 * adding failures to a ReportVerResult. clearValidators turns the current selection into cell
 * references, removes rules aimed at them through removeValidators, then saves the sheet state to
 * the view.
 */
package kd.sihc.soehrr.business.domain.rpttplvalidatort;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.report.dto.RptConfRowDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.DataTableManager;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sihc.soehrr.business.application.report.ReportVerResult;
import kd.sihc.soehrr.business.domain.cache.QueryInitCache;

/**
 * @description 校验规则服务（soehrr_rpttplverrule）：目标单元格（tarvalue，如 T01!C3）与校验公式（expression）
 */
public class RptTplValidatorService extends HRBaseServiceHelper implements QueryInitCache {

    /**
     * Used both for database queries and for finding rules in each sheet's cache invoker.
     */
    public static final String ENTITY_ID = "soehrr_rpttplverrule";

    private static final RptTplValidatorService INSTANCE = new RptTplValidatorService();

    private RptTplValidatorService() {
        super(ENTITY_ID);
    }

    public static RptTplValidatorService getInstance() {
        return INSTANCE;
    }

    @Override
    public String getEntityName() {
        return ENTITY_ID;
    }

    @Override
    public List<ReportCacheDto> queryRptTplConfByEntryIds(List<Long> entryIds) {
        // Rules are cached as generic RptConfRowDto rows and read by field name, such as
        // "expression" and "tarvalue".
        return QueryInitCache.queryByEntryIds(getEntityName(), entryIds, RptConfRowDto::new);
    }

    /**
     * 版本分录下的校验规则
     */
    public DynamicObject[] loadByRptEntryIds(List<Long> entryIds) {
        return loadDynamicObjectArray(new QFilter("repentryid", "in", entryIds).toArray());
    }

    /**
     * 以工作簿（填报的数据）校验各工作表的校验规则，返回未通过的规则
     */
    public ReportVerResult verify(SheetManager sheetManager, JSONObject workbook) {
        ReportVerResult result = new ReportVerResult();
        // Keyed by sheet name; ValidatorExpression picks a sheet from it by the rule's sheet or by
        // an explicit prefix.
        JSONObject sheets = workbook.getJSONObject("sheets");
        for (DataTableManager table : sheetManager.getDataTableManagers()) {
            for (RptConfRowDto validator : table.getInvoker().<RptConfRowDto>getAllEnableByEntityId(ENTITY_ID)) {
                // Unqualified references in the expression are read from this table's own sheet.
                if (!ValidatorExpression.test(validator.getString("expression"), sheets, table.getSheetName())) {
                    // The error position is the target's zero-based "row:column", e.g. "T01!C3"
                    // gives "2:2". It is recorded with the rule's check level, sheet name and
                    // expression.
                    result.addError(ValidatorExpression.rowCol(validator.getString("tarvalue")), validator.getString("checklevel"),
                            table.getSheetName(), validator.getString("expression"));
                }
            }
        }
        return result;
    }

    /**
     * 删除选中单元格的校验规则
     */
    public void clearValidators(SpreadModelParam spreadParam) {
        SpreadSelector selector = SpreadSelector.getFromCache(spreadParam.getView().getPageCache());
        // With no selection in the page cache, nothing is removed, saved or shown.
        if (selector == null) {
            return;
        }
        SheetManager sheetManager = spreadParam.getSheetManager();
        String sheetName = sheetManager.getActiveSheetName();
        // One reference per selected cell. A rule matches only when its tarvalue equals one of
        // these strings exactly, so cellRef must produce the same form as the stored targets.
        Set<String> cellRefs = selector.convertRegionToPairs().stream()
                .map(pair -> ExcelUtils.cellRef(sheetName, pair.getLeft(), pair.getRight())).collect(Collectors.toSet());
        removeValidators(sheetManager.getInvoker(), cellRefs);
        // The sheet is saved and the success message shown even when no rule matched.
        sheetManager.setSheetCache(spreadParam.getView());
        spreadParam.getView().showSuccessNotification(ResManager.loadKDString("删除校验规则成功。",
                "RptTplValidatorService_0", "sihc-soehrr-business"));
    }

    /**
     * 删除目标为指定单元格的校验规则，返回删除数量
     */
    public int removeValidators(CacheObjInvoker invoker, Set<String> cellRefs) {
        // Only enabled rules of this invoker are candidates, collected before removal so the
        // invoker is not changed while streamed; returns 0 when none match.
        List<RptConfRowDto> validators = invoker.<RptConfRowDto>getAllEnableByEntityId(ENTITY_ID).stream()
                .filter(validator -> cellRefs.contains(validator.getString("tarvalue"))).collect(Collectors.toList());
        validators.forEach(invoker::remove);
        return validators.size();
    }
}
