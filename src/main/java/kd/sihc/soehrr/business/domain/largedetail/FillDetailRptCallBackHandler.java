/*
 * Handles the spread callbacks of a fill task whose detail rows live in external files rather than
 * in the workbook. Sheet switching and rejection are passed to the common fill task handler.
 * Importing summary data swaps the task's detail file entries for those of a chosen summary report
 * and resizes each sheet's fill area to the imported row count. Saving stamps the task and
 * persists it, and submitting runs that save first.
 */
package kd.sihc.soehrr.business.domain.largedetail;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.spread.DataTableManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskCallBackHandler;
import kd.sihc.soehrr.business.domain.report.ReportService;

/**
 * @description 大型明细表填报任务回调：切换工作表、打回、引用汇总数据、保存（明细文件已记入分录）及保存并上报
 */
public class FillDetailRptCallBackHandler {

    public static void previousStep(SpreadModelParam spreadParam) {
        FillTaskCallBackHandler.previousStep(spreadParam);
    }

    public static void nextStep(SpreadModelParam spreadParam) {
        FillTaskCallBackHandler.nextStep(spreadParam);
    }

    /**
     * 打回：打开打回消息界面，关闭后（repulsebox）刷新
     */
    public static void afterGetJsonToRepulse(SpreadModelParam spreadParam, AbstractFormPlugin plugin) {
        FillTaskCallBackHandler.ins().showRepulse(spreadParam.getView(), plugin);
    }

    /**
     * 引用汇总数据：所选汇总报表（表单参数 soehrr_sumreports）的明细文件作为填报任务各工作表的明细文件，填报区行数随之改变
     */
    public static void fillTaskImportData(SpreadModelParam spreadParam) {
        IFormView view = spreadParam.getView();
        DynamicObject sumReport = BusinessDataServiceHelper.loadSingle(view.getFormShowParameter().getCustomParam("soehrr_sumreports"), "soehrr_sumreports");
        DynamicObject fillTask = view.getModel().getDataEntity(true);
        DynamicObjectCollection files = fillTask.getDynamicObjectCollection("entryentity");
        // Drops every existing detail file entry (content type "0") so the imported files fully
        // replace them; entries of other content types are kept.
        files.removeIf(file -> "0".equals(file.getString("contenttype")));
        Map<String, Integer> totals = new HashMap<>();
        for (DynamicObject sumFile : sumReport.getDynamicObjectCollection("fileentryentity")) {
            DynamicObject file = files.addNew();
            // Copies the file path, not the file, so both records point at the same JSON file on
            // disk; endnum keeps the summary report's row numbering.
            for (String field : new String[]{"rpttplnum", "url", "totalnum", "endnum"}) {
                file.set(field, sumFile.get(field));
            }
            file.set("contenttype", "0");
            // Row totals are kept per sheet: two files of 1000 and 500 rows for one sheet give
            // 1500.
            totals.merge(sumFile.getString("rpttplnum"), sumFile.getInt("totalnum"), Integer::sum);
        }
        fillTask.set("isimportdata", Boolean.TRUE);
        // Persists the new entries and the import flag before any fill area is rewritten.
        saveSpreadData(spreadParam);
        for (DataTableManager table : spreadParam.getSheetManager().getDataTableManagers()) {
            AreaSettingDto area = RepCacheService.ins().getFillOrTotalArea(table.getInvoker());
            // Sheets with no fill or total area, or with no imported file, keep their current fill
            // area.
            if (area != null && totals.containsKey(table.getSheetName())) {
                SpreadSelector selector = area.convert2Selector();
                // The fill area then spans exactly the imported row count; its start cell is
                // unchanged.
                selector.setSpanRow(totals.get(table.getSheetName()));
                ReportService.ins().updateFillAreaWhenFillTask(selector.getAreaPoint(), fillTask.getLong("id"), table.getSheetName());
            }
        }
        view.showSuccessNotification(ResManager.loadKDString("引用数据成功。", "FillDetailRptCallBackHandler_0", "sihc-soehrr-business"));
    }

    /**
     * 保存填报任务（含 returnFileData 记入分录的明细文件）
     */
    public static void saveSpreadData(SpreadModelParam spreadParam) {
        DynamicObject fillTask = spreadParam.getView().getModel().getDataEntity(true);
        // Stamps the last save time on every save, including the saves made by import and by
        // submit.
        fillTask.set("lastrdtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{fillTask});
    }

    /**
     * 保存后上报
     */
    public static void saveAndSubmit(SpreadModelParam spreadParam) {
        saveSpreadData(spreadParam);
        spreadParam.getView().invokeOperation("submit");
    }
}
