/*
 * Marks a spreadsheet sheet as modified when it posts cell edits. It records this at most once per
 * sheet, using a flag in the page cache. The plugin is asked by reflection whether the sheet is
 * over its row limit, and if so the mark is skipped. It is also skipped on the first post after
 * initialization when every posted cell carries a calculation error. Invoke requests run an
 * optional extension callback and then the plugin's own spreadCallBack.
 */
package kd.sihc.soehrr.formplugin.web.largedetail;

import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.List;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.spread.properties.SpreadProperties;
import kd.sdk.sihc.soehrr.extpoint.filltask.ISpreadActionService;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.common.utils.SoehrrExtServiceManager;
import kd.sihc.soehrr.formplugin.web.spread.SIHCReportSpreadAction;

import org.apache.commons.beanutils.MethodUtils;

public class DetailRptSpreadAction extends SIHCReportSpreadAction {
    private static final Log LOG = LogFactory.getLog(DetailRptSpreadAction.class);

    public DetailRptSpreadAction(AbstractFormPlugin plugin) {
        super(plugin);
    }

    @Override
    public void updateCellValue(SpreadEvent event) {
        Spread spread = (Spread) event.getSource();
        // Data already held by the spread control is preferred; the event's own post data is used
        // only when the control holds none.
        SpreadPostDataInfo data = spread.getPostDataInfo();
        if (data == null) {
            data = event.getPostData();
        }
        int sheetIndex = data.getSheetIndex();
        if (sheetIndex < 0) {
            // 负数的sheetIndex按第一个sheet处理
            sheetIndex = 0;
        }
        List<LinkedHashMap<String, Object>> values = data.getValues();
        if (HRCollUtil.isEmpty(values)) {
            return;
        }
        // A sheet over the plugin's row limit, or a failed check, returns before any mark is set.
        if (isMarkSkipped(sheetIndex)) {
            return;
        }
        String init = plugin.getPageCache().get("init_filltask_sheet");
        if (HRStringUtils.equals(init, "1")) {
            // 初始化后的首次更新：若所有单元格都带计算错误标记，则不记为修改
            int countError = 0;
            for (LinkedHashMap<String, Object> value : values) {
                Object cellVal = value.get("v");
                if (cellVal instanceof LinkedHashMap) {
                    LinkedHashMap<String, Object> valMap = (LinkedHashMap<String, Object>) cellVal;
                    if (valMap.containsKey("_calcError")) {
                        countError++;
                    }
                }
            }
            plugin.getPageCache().remove("init_filltask_sheet");
            if (countError == values.size()) {
                return;
            }
        }
        // The key is per entity and sheet, so sheet 2 of entity X uses modify:X_2; once it holds
        // 1, later updates return early.
        String key = "modify:" + plugin.getView().getEntityId() + "_" + sheetIndex;
        String mark = plugin.getPageCache().get(key);
        if (HRStringUtils.equals(mark, "1")) {
            return;
        }
        plugin.getPageCache().put(key, "1");
        LOG.info("detailFillTask add updateCellValue sheetIndex = {}", sheetIndex);
    }

    private boolean isMarkSkipped(int sheetIndex) {
        // A missing method or one that throws is logged, and true is returned, so the edit goes
        // unmarked.
        try {
            return (boolean) MethodUtils.invokeMethod(plugin, "isMoreThanMaxRowNum", sheetIndex);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
            LOG.info("isMustMark has error", ex);
            return true;
        }
    }

    @Override
    public void invokePluginMethod(SpreadEvent event) {
        String methodName = (String) event.getPostData().getInvokeParams().get(SpreadProperties.GetSpreadJsonMethod.INVOKEMETHOD.k());
        String extCallbackClazz = SoehrrExtServiceManager.getSpreadExtCallbackMethod(methodName);
        // The extension callback runs only when one is registered for this method name; the
        // plugin's spreadCallBack still runs afterwards.
        if (HRStringUtils.isNotEmpty(extCallbackClazz)) {
            ISpreadActionService actionService = SoehrrExtServiceManager.newInstance(extCallbackClazz, ISpreadActionService.class);
            actionService.callback(event);
        }
        LinkedHashMap<String, Object> invokeParams = event.getPostData().getInvokeParams();
        Object data = invokeParams.get("data");
        SpreadCBackParam spreadCBackParam = new SpreadCBackParam();
        spreadCBackParam.setMethodName(methodName);
        spreadCBackParam.setSpreadParam(data);
        spreadCBackParam.setInvokeParams(invokeParams);
        // Unlike isMarkSkipped, a reflection failure here is rethrown as a system KDException.
        try {
            MethodUtils.invokeMethod(plugin, "spreadCallBack", spreadCBackParam);
        } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException ex) {
            LOG.error("invokePluginMethod error ", ex);
            throw new KDException(ex, BosErrorCode.systemError);
        }
    }
}
