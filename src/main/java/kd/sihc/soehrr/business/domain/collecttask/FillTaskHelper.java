/*
 * Static helpers for the fill-task form. They fill the sheet drop-down from the collection task's
 * template pairs, enable or disable the step buttons by sheet order, and read area settings
 * through a sheet manager with empty-list fallbacks. They also close the detail page together with
 * the fill task page, and start fast fill and handle its completion. Fast fill starts by deleting
 * manual-input records and sending the job through FillTaskCallBackHandler. On completion it
 * reports failure or writes the area values, and then clears the fastautofill page-cache flag.
 */
package kd.sihc.soehrr.business.domain.collecttask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.TaskInfo;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sihc.soehrr.business.domain.largedetail.LargeDetailRptService;
import kd.sihc.soehrr.business.domain.quickfill.FillByUserInputService;

/**
 * @description 数据填报任务表单工具
 */
public class FillTaskHelper {

    /**
     * 填报任务的工作簿（压缩JSON）
     */
    public static String getJson(IFormView view) {
        // Returns the stored compressed content; callers must decompress it before parsing.
        return view.getModel().getDataEntity().getString("reportcontent_tag");
    }

    /**
     * 工作表下拉：填报单位的报表模板
     */
    public static void initEntrySpreadData(IFormView view, Long solutionId, long exeunitId) {
        setSheetComboItems(view, CollectTaskService.ins().getCollectRpttplNumberAndNames(solutionId, exeunitId));
    }

    /**
     * 汇总报表的工作表下拉：所选填报任务的报表模板，未选工作表时选第一张
     */
    public static void initEntrySpreadDataForSumReport(IFormView view, Long collectTaskId, List<Long> fillTaskIds) {
        List<Pair<String, String>> sheets = CollectTaskService.ins().getCollectRpttplNumberAndNames(collectTaskId, fillTaskIds);
        setSheetComboItems(view, sheets);
        // A default is chosen only when nothing is selected and at least one template exists.
        if (view.getModel().getValue("sheetcombo") == null && !sheets.isEmpty()) {
            view.getModel().setValue("sheetcombo", sheets.get(0).getLeft());
        }
    }

    private static void setSheetComboItems(IFormView view, List<Pair<String, String>> sheets) {
        List<ComboItem> items = sheets.stream()
                .map(pair -> new ComboItem(new LocaleString(pair.getRight()), pair.getLeft())).collect(Collectors.toList());
        view.<ComboEdit>getControl("sheetcombo").setComboItems(items);
    }

    /**
     * 汇总报表中工作表（模板编码）的模板名称
     */
    public static String getRptNameFromNum(String sheetNumber, Long collectTaskId, List<Long> fillTaskIds) {
        return CollectTaskService.ins().getCollectRpttplNumberAndNames(collectTaskId, fillTaskIds).stream()
                .filter(pair -> pair.getLeft().equals(sheetNumber)).map(Pair::getRight).findFirst().orElse(sheetNumber);
    }

    /**
     * 上一步、下一步按钮是否可用
     */
    public static void setEnableStep4FillTask(IFormView view, String sheetName, List<String> orderSheetNames) {
        int index = orderSheetNames.indexOf(sheetName);
        // Example with [A,B,C]: A disables previous and enables next, C does the reverse, and an
        // unknown sheet (index -1) disables both.
        view.setEnable(index > 0, "filltaskpreviousstep");
        view.setEnable(index >= 0 && index < orderSheetNames.size() - 1, "filltasknextstep");
    }

    /**
     * 当前工作表的区域设置
     */
    public static List<ReportCacheDto> getAreaDataBySheet(SpreadModelParam spreadParam) {
        SheetManager sheetManager = spreadParam.getSheetManager();
        // No sheet manager yet, for example before the workbook is loaded, gives an empty list.
        return sheetManager == null ? new ArrayList<>() : getAreaData(sheetManager.getInvoker());
    }

    /**
     * 指定工作表的区域设置
     */
    public static List<ReportCacheDto> getAreaDataBySheet(SpreadModelParam spreadParam, String sheetNumber) {
        SheetManager sheetManager = spreadParam.getSheetManager();
        // Looks up the invoker of the named sheet; an unknown name gives a null invoker and so an
        // empty list.
        return sheetManager == null ? new ArrayList<>() : getAreaData(sheetManager.getInvokerByName(sheetNumber));
    }

    private static List<ReportCacheDto> getAreaData(CacheObjInvoker invoker) {
        // Only enabled area-setting DTOs are returned.
        return invoker == null ? new ArrayList<>() : invoker.getAllEnableByEntityId(AreaSettingDto.ENTITY_ID);
    }

    public static String fastFillError() {
        return ResManager.loadKDString("快速填数失败，请检查明细数据及快速填报规则后重试。", "FillTaskHelper_0", "sihc-soehrr-business");
    }

    /**
     * 关闭维护明细数据界面及填报任务界面
     */
    public static void closeFillTaskPage(IFormView view) {
        // The page cache holds the page id of the detail maintenance view opened from this form.
        String pageId = view.getPageCache().get("maintaindetail");
        IFormView mainTainDetailView = pageId == null ? null : view.getView(pageId);
        // The detail view may already be closed, in which case only the cache entry is cleared.
        if (mainTainDetailView != null) {
            mainTainDetailView.close();
        }
        view.getPageCache().remove("maintaindetail");
        view.close();
    }

    /**
     * 大型明细表快速填数：删除手工填写记录，后台快速填数，完成后以插件名回调
     */
    public static void dispatchFastFill(Map<String, Object> params, IFormView view, AbstractFormPlugin plugin, SpreadModelParam spreadParam) {
        // Manual-input records are deleted before the job starts so fast fill does not compete
        // with them.
        new FillByUserInputService().delete(view.getModel().getDataEntity().getLong("id"));
        FillTaskCallBackHandler.ins().dispatchFastFill(view, plugin);
    }

    /**
     * 大型明细表快速填数完成：失败时提示；快速填入工作簿填报区的值写入各工作表的明细文件；解除快速填数中的限制
     */
    public static void callBackForFastFill(SpreadModelParam spreadParam, List<String> orderSheetNames, long fillTaskId, Object returnData) {
        IFormView view = spreadParam.getView();
        // The job's return is a map whose "taskinfo" entry is a TaskInfo in JSON; any other return
        // skips the failure check.
        String taskInfo = returnData instanceof Map ? (String) ((Map<?, ?>) returnData).get("taskinfo") : null;
        // Failure is recognised only when the task data's "success" field is the string "false".
        if (taskInfo != null && "false".equals(JSON.parseObject(SerializationUtils.fromJsonString(taskInfo, TaskInfo.class).getData()).getString("success"))) {
            view.showTipNotification(fastFillError());
        } else {
            // Otherwise the values fast-filled into the workbook areas are written to each sheet's
            // detail file, in sheet order.
            new LargeDetailRptService().saveAreaValuesOfWorkbook(spreadParam, orderSheetNames, fillTaskId);
        }
        // Cleared in both branches so later saves commit user input again instead of deleting it.
        view.getPageCache().remove("fastautofill");
    }

    /**
     * 填报单位的报表模板编码，按填报对象行序
     */
    public static List<String> getOrderSheetNamesByIdAndExeunitId(Long solutionId, long exeunitId) {
        return CollectTaskService.ins().getCollectRpttplNumberAndNames(solutionId, exeunitId).stream()
                .map(Pair::getLeft).collect(Collectors.toList());
    }
}
