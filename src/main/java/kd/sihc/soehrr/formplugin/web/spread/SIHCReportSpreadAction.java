/*
 * Routes spreadsheet control events to the hosting form plugin. Lookup, toolbar and generic
 * callback requests are rebuilt into LookUpDataArgs or SpreadCBackParam objects and handed by
 * reflection to the plugin methods spreadF7LookUpData, toolBarAskExecute and spreadCallBack. A
 * callback name with a registered extension service goes to that service instead. Selection, value
 * and formula changes are applied to a SheetManager taken from the plugin or from the page cache.
 * Each change is wrapped in a NotifyEvent, sent first to doBeforeNotify, which may cancel it, and
 * then to doAfterNotify; both reach the plugin only when it implements ISpreadListener.
 */
package kd.sihc.soehrr.formplugin.web.spread;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Maps;

import java.lang.reflect.InvocationTargetException;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.SpreadActionAdapter;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.common.enums.ActionNameEnum;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.spread.notify.ISpreadListener;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sdk.sihc.soehrr.common.spread.properties.SpreadProperties;
import kd.sdk.sihc.soehrr.common.util.HrrStrUtil;
import kd.sdk.sihc.soehrr.extpoint.filltask.ISpreadActionService;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.common.utils.SoehrrExtServiceManager;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.MethodUtils;

/**
 * 报表插件行动处理适配器，实现一些通用的基础方法
 * 插件实现ISpreadListener 接口时，可接收单元格选中、单元格值及公式变化的通知
 */
public class SIHCReportSpreadAction extends SpreadActionAdapter {

    private static final Log LOG = LogFactory.getLog(SIHCReportSpreadAction.class);

    public SIHCReportSpreadAction(AbstractFormPlugin plugin) {
        super(plugin);
    }

    @Override
    public void addRows(SpreadEvent event) {
        super.addRows(event);
        event.getPostData();
    }

    /**
     * 查找带回
     */
    public void getLookupData(SpreadEvent event) {

        // The lookup is skipped when no invoke params are posted; when they are present, r and c
        // must be integers.
        if (event.getPostData().getInvokeParams() != null) {
            int r = (int) event.getPostData().getInvokeParams().get("r");
            int c = (int) event.getPostData().getInvokeParams().get("c");
            Map<String, Object> lookupdatainfo = (Map<String, Object>) event.getPostData().getInvokeParams().get("lookupInfo");
            //只设置白名单中的属性
            Map<String, String> whitelist = Maps.newHashMapWithExpectedSize(16);
            // Only these keys are copied from lookupInfo onto the bean through BeanUtils, so any
            // other key sent by the client is ignored. A key that is absent from the map passes
            // null to setProperty.
            whitelist.put("countStart", "setCountStart");
            whitelist.put("countEnd", "setCountEnd");
            whitelist.put("countModel", "setCountModel");
            whitelist.put("left", "setLeft");
            whitelist.put("right", "setRight");
            whitelist.put("pipeiModel", "setPipeiModel");
            whitelist.put("value", "setValue");
            try {
                LookUpDataArgs bean = new LookUpDataArgs();
                for (Map.Entry<String, String> white : whitelist.entrySet()) {
                    BeanUtils.setProperty(bean, white.getKey(), lookupdatainfo.get(white.getKey()));
                }
                bean.setR(r);
                bean.setC(c);
                // The plugin is called by name at runtime, so it needs an accessible
                // spreadF7LookUpData method that accepts LookUpDataArgs. Without one, the
                // reflection exception is logged and turned into a business error telling the user
                // to contact the administrator.
                MethodUtils.invokeMethod(plugin, "spreadF7LookUpData", bean);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
                LOG.error("getLookupData error ", ex);
                String tips = ResManager.loadKDString("spread控件回调有误，请联系系统管理员", "SIHCReportSpreadAction_0", "sihc-soehrr-formplugin", new Object[]{});
                throw new KDBizException(tips);
            }
        }
    }


    /**
     * 将单独执行的请求转给插件的toolBarAskExecute
     *
     * @param event 事件对象
     */
    @Override
    public void askExecute(SpreadEvent event) {
        super.askExecute(event);
        // The posted method name and the raw data object are passed on unchanged, with no parsing
        // of the name as invokePluginMethod does.
        SpreadCBackParam spreadCBackParam = new SpreadCBackParam();
        String method = String.valueOf(event.getPostData().getInvokeParams().get("method"));
        spreadCBackParam.setMethodName(method);

        Object spreadParam = event.getPostData().getInvokeParams().get("data");
        spreadCBackParam.setSpreadParam(spreadParam);
        try {
            // A missing or failing toolBarAskExecute ends in a system KDException that wraps the
            // reflection exception.
            MethodUtils.invokeMethod(plugin, "toolBarAskExecute", spreadCBackParam);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException ex) {
            LOG.error("invokePluginMethod error ", ex);
            throw new KDException(BosErrorCode.systemError, ex);
        } catch (KDBizException kdEx) {
            //业务异常直接抛出
            throw kdEx;
        }
    }

    /**
     * 方法回调，支持扩展服务中回调
     *
     * @param event 事件对象
     */
    @SuppressWarnings("unchecked")
    public void invokePluginMethod(SpreadEvent event) {
        //调用动态业务插件的方法
        String methodName = (String) event.getPostData().getInvokeParams().get(SpreadProperties.GetSpreadJsonMethod.INVOKEMETHOD.k());
        // An extension class registered for this method name takes over the callback entirely, and
        // the plugin's spreadCallBack is then not called.
        String extCallbackClazz = SoehrrExtServiceManager.getSpreadExtCallbackMethod(methodName);
        if (HRStringUtils.isNotEmpty(extCallbackClazz)) {
            ISpreadActionService actionService = SoehrrExtServiceManager.newInstance(extCallbackClazz, ISpreadActionService.class);
            actionService.callback(event);
            return;
        }
        LinkedHashMap<String, Object> invokeParams = event.getPostData().getInvokeParams();
        Object data = invokeParams.get("data");
        SpreadCBackParam spreadCBackParam = new SpreadCBackParam();
        spreadCBackParam.setInvokeParams(invokeParams);
        // The shape of the data decides the param. A list becomes its JSON array text in both
        // spreadParam and arg, a map is passed as spreadParam only, and anything else is cast to a
        // string.
        if (data instanceof List) {
            String args = JSONArray.toJSONString(data);
            if (HRStringUtils.isEmpty(args)) {
                args = "";
            }
            spreadCBackParam.setSpreadParam(args);
            spreadCBackParam.setArg(args);
        } else if (data instanceof Map) {
            spreadCBackParam.setSpreadParam(data);
        } else {
            String args = (String) event.getPostData().getInvokeParams().get("data");
            // For these callbacks the name carries a suffix after an underscore: a posted name
            // "name_suffix" gives methodName "name" and arg "suffix", and only the first two
            // underscore parts are used.
            if (methodName.contains(CallBackEnum.INSERT_VAR.getM())
                    || methodName.contains(CallBackEnum.SHEET_CALC.getM())
                    || methodName.contains(CallBackEnum.CROSS_SHEET_CALC.getM())
                    || methodName.contains(CallBackEnum.GETLATESTJSON.getM())) {
                args = methodName.split("_")[1];
                methodName = methodName.split("_")[0];
            } else if (methodName.contains(CallBackEnum.OPEN_FORMULA_JSON.getM())) {
                // Here the suffix goes to cusArg instead, while the string data stays as arg.
                spreadCBackParam.setCusArg(methodName.split("_")[1]);
                methodName = methodName.split("_")[0];
            } else if (CallBackEnum.LINK_CALL_BACK.getM().equals(methodName)) {
                // Link callbacks send the clicked cell as "row:col", so r=3 and c=5 give the arg
                // "3:5".
                args = invokeParams.get("r") + ":" + invokeParams.get("c");
            }
            // Null string data ends up as an empty arg rather than null.
            if (HRStringUtils.isEmpty(args)) {
                args = "";
            }
            spreadCBackParam.setArg(args);
        }
        // The name set here is the one left after suffix parsing, and it is what spreadCallBack
        // sees.
        spreadCBackParam.setMethodName(methodName);
        try {
            MethodUtils.invokeMethod(plugin, "spreadCallBack", spreadCBackParam);
        } catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException ex) {
            LOG.error("invokePluginMethod error ", ex);
            throw new KDException(BosErrorCode.systemError, ex);
        }
    }

    /**
     * 单元格选中动作
     *
     * @param event 事件对象
     */
    @Override
    public void selectedSpread(SpreadEvent event) {
        super.selectedSpread(event);
        SpreadPostDataInfo data = event.getPostData();

        // Nothing happens when either the row or the column selection is null or empty.
        if (selectDataNotNull(data)) {
            //对选中单元格区间排序
            sortSelectData(data);
            // A whole row or column posts only -1, which leaves its list empty: no cell selected.
            if (!selectDataNotNull(data)) {
                return;
            }
            // After sorting, the first and last entries give the top-left and bottom-right
            // corners, and the list sizes give the counts. Rows [2,3,4] and cols [1,2] give
            // corners (2,1) and (4,2) with 3 rows and 2 columns.
            SpreadSelector selector = new SpreadSelector(data.getSelRows().get(0), data.getSelCols().get(0), data.getSelRows().get(data.getSelRows().size() - 1), data.getSelCols().get(data.getSelCols().size() - 1),
                    data.getSelRows().size(), data.getSelCols().size());

            //注入更全面的selections
            if (SihcSpreadBasePlugin.class.isAssignableFrom(plugin.getClass())) {
                SihcSpreadBasePlugin basePlugin = SihcSpreadBasePlugin.class.cast(plugin);
                Map<String, Object> resultMap  = (Map<String, Object>) basePlugin.getCliViProxy().getViewState(basePlugin.getSpreadKey());
                if(!HRMapUtils.isEmpty(resultMap) && resultMap.containsKey("selections")){
                    List<Map<String,Integer>> selections = (List<Map<String, Integer>>) resultMap.get("selections");
                    selector.setSelections(selections);
                }
            }
            IPageCache pageCache = plugin.getPageCache();
            // The selector is kept in the page cache as Base64 text under "spread_selector" so
            // later requests can read the last selection.
            pageCache.put("spread_selector", SerializationUtils.serializeToBase64(selector));
            NotifyEvent selectEvent = new NotifyEvent(getSheet(), ActionNameEnum.CELL_SELECT, selector);
            doBeforeNotify(selectEvent);
            // A listener that cancels the before-notify suppresses only the after-notify; the
            // cached selector is already stored.
            if (!selectEvent.isCancel()) {
                doAfterNotify(getSheet(), ActionNameEnum.CELL_SELECT, selector);
            }

        }
    }

    /**
     * 批量更新单元格值
     *
     * @param event 事件对象
     */
    public void updateCellValue(SpreadEvent event) {
        Spread spread = (Spread) event.getSource();

        // The Spread control's own post data is preferred, and the event's post data is used only
        // when it is null.
        SpreadPostDataInfo data = spread.getPostDataInfo();
        if (data == null) {
            data = event.getPostData();
        }
        if (HRCollUtil.isEmpty(data.getValues())) {
            return;
        }
        // String values are trimmed by HrrStrUtil before any listener sees them.
        data.getValues().forEach(v -> {
            if (v.get("v") instanceof String) {
                v.put("v", HrrStrUtil.trim(v.get("v").toString()));
            }
        });
        SheetManager sheet = getSheet();

        NotifyEvent notifyEvent = new NotifyEvent(sheet, ActionNameEnum.UPDATE_MULVALUE, data);

        //批量更新前通知，监听方可取消
        if (!data.getValues().isEmpty()) {
            // One batch-level before-notify comes before the per-cell work, and cancelling it
            // drops the whole batch.
            doBeforeNotify(notifyEvent);
            if (notifyEvent.isCancel()) {
                return;
            }
        }
        for (LinkedHashMap<String, Object> e : data.getValues()) {
            Object v = e.get("v");
            // Values that are not numbers, strings or characters are skipped, except null, which
            // passes through so a cell can be cleared.
            if (!(v instanceof Number) && !(v instanceof String) && !(v instanceof Character)) {
                if (v != null) {
                    continue;
                }
            }
            Integer r = (Integer) e.get("r");
            Integer c = (Integer) e.get("c");
            // getCell may return null; then no value is written, but the per-cell before-notify is
            // still sent with a null cell. The posted value is written only after it, so a listener
            // that cancels leaves the cell as it was.
            Cell cell = sheet.getCell(r, c);

            NotifyEvent evt = new NotifyEvent(sheet, ActionNameEnum.UPDATE_VALUE, cell);
            doBeforeNotify(evt);
            if (!evt.isCancel()) {
                // A listener can swap the value through checkParam, and the swapped value is the
                // one written back.
                if (evt.getCheckParam() != null) {
                    v = evt.getCheckParam();
                }
                //回填单元格数据
                if (Objects.nonNull(cell) && cell.setValue(v)) {
                    doAfterNotify(sheet, ActionNameEnum.UPDATE_VALUE, cell);

                }
            }
        }
    }

    /**
     * 更新单元格公式
     *
     * @param event 事件对象
     */
    @Override
    public void updateFormula(SpreadEvent event) {
        super.updateFormula(event);
        SheetManager sheet = null;
        try {
            // Any failure to get the sheet is swallowed, and a null sheet ends the processing.
            sheet = getSheet();
        } catch (Exception e) {
            //取不到表数据时不处理
        }
        if (sheet == null) {
            return;
        }
        Spread spread = (Spread) event.getSource();
        SpreadPostDataInfo data = spread.getPostDataInfo();
        // Formulas arrive under the "formulas" invoke param as a list of maps with r, c and f
        // entries.
        if (data.getInvokeParams() == null || data.getInvokeParams().get("formulas") == null) {
            return;
        }
        List<Map<String, Object>> formulas = (List<Map<String, Object>>) data.getInvokeParams().get("formulas");
        if (formulas.isEmpty()) {
            return;
        }
        NotifyEvent mulevt = new NotifyEvent(sheet, ActionNameEnum.UPDATE_MULFORMULA, formulas);
        // Only the per-formula events can cancel a change; the batch event is sent just so
        // listeners are informed.
        doBeforeNotify(mulevt);

        for (Map<String, Object> item : formulas) {
            Cell cell = sheet.getCell((Integer) item.get("r"), (Integer) item.get("c"));
            String fVal = (String) item.get("f");
            NotifyEvent evt = new NotifyEvent(sheet, ActionNameEnum.UPDATE_FORMULA, cell);
            doBeforeNotify(evt);

            if (!evt.isCancel()) {
                if (Objects.nonNull(cell)) {
                    cell.setFormula(fVal);
                }
                // The after-notify is sent whenever the event was not cancelled, even when the
                // cell is null.
                doAfterNotify(sheet, ActionNameEnum.UPDATE_FORMULA, cell);
            }
        }

        // The updated sheet is written back to the view's page cache once all formulas are
        // handled.
        sheet.setSheetCache(plugin.getView().getPageCache());
    }

    @SuppressWarnings("all")
    protected SheetManager getSheet() {
        SheetManager sheet = null;
        // Sheets are looked up in order: first the plugin's own sheet data, then JSON stored under
        // "spread_table_data_cache" in the page cache, then a new default "Sheet1" built from a
        // fixed serialized payload.
        if (SihcSpreadBasePlugin.class.isAssignableFrom(plugin.getClass())) {
            sheet = ((SihcSpreadBasePlugin) plugin).getSheetData();
        }
        if (sheet != null) {
            return sheet;
        }
        IPageCache pageCache = plugin.getView().getPageCache();
        String serial = pageCache.get("spread_table_data_cache");
        if (serial != null) {
            sheet = SheetManager.getSheetFromJsonStr(serial);
        }
        // Because of this fallback, getSheet never returns null, so callers get a sheet even on a
        // page with nothing cached.
        if (sheet == null) {
            //如果从页面缓存拿不到就新建一个
            sheet = new SheetManager("Sheet1", "base64H4sIAAAAAAAAA6VUXY7TMBC+ysrPZZWWBUHe2LYrKrEUteUJocqNJ62pY0f2pD9b7Ql45B7cgNvAPRjbSbtRu7xQKY09P9/8fDM5sA1YJ41mKeveXPeuX7MO40qZ7WcHdmD5cmBNydKcKwcdtpLLlaIHR3rDlRQDjpylaCuovQZ7zQuZvbOW7xuFRLAc5Qb6XGWVoqPR93wni6oYRZXRjqXdJKlB+qbcf+IOYbjLQE1xr+CYQTAY7hC0CCYTrpfQRMoax/fABdhxWUMTcFY5NMUH6ZClX77SXcny1nArjkYvO8ytAJCOBzaZzR8UgsN5ZpSCDOdJcvPWa6g+ivecAVXrpuDvIJqsrK+o0hT4la8w862YmG285tY8gJ5ZLpXUSxJPUWbrmRmKU1ltm75RVaEvmOEKQmrjPJcZUCoisHMI7xlf+C4eWHL8c7GxB5YbnxzTxhZcXbVf3V65uyLi5MJK9kg/goWcVwo99x+NgEtQwevPz++/f/1gdWJ3UXNrxJ5EymRr36HAakClLkXWBk3W/whzhhggiIn/hVCQYx+UGmkBuzA4aMq2wAV648zUnbQNmyquyEdlr6Ih1raS0IMvcQVmcSqxxUSrRDQaFUK5wc0VkM8P6ulnKbIMWjo7p6cTfSJg3Kcb6/hFZp7sMu4NiOdGxfXobRSo7/7OCUvwU7lQ+jTVgqf7Btf3gr87lPmYVfXUgtfxaN3NxibcgoXV3UCjoBorl3rOxHFMcO2ZqTpw4NnDlF8yWFAfOB5hCi+5HAnaXFtSzQUEseLb1RC27Tu/hn4+GmHaxW1QdZDQqP0F9LgFm1ZBQAA");
        }
        return sheet;
    }


    /**
     * 对选中单元格区间排序
     *
     * @param data SpreadPostDataInfo
     */
    private void sortSelectData(SpreadPostDataInfo data) {
        // Sorting first puts any -1 at the front. remove(int) then drops it by position, and only
        // the first -1 in each list is removed.
        data.getSelRows().sort(Comparator.comparingInt(Integer::intValue));
        data.getSelCols().sort(Comparator.comparingInt(Integer::intValue));

        //去除 -1
        int rowIndex = data.getSelRows().indexOf(-1);
        int colIndex = data.getSelCols().indexOf(-1);
        if (rowIndex != -1) {
            data.getSelRows().remove(rowIndex);
        }
        if (colIndex != -1) {
            data.getSelCols().remove(colIndex);
        }
    }

    private boolean selectDataNotNull(SpreadPostDataInfo data) {
        return (data.getSelRows() != null && !data.getSelRows().isEmpty())
                && (data.getSelCols() != null && !data.getSelCols().isEmpty());
    }

    /**
     * Events are forwarded only when the plugin implements ISpreadListener; otherwise they are
     * created but never cancelled.
     */
    protected void doBeforeNotify(NotifyEvent evt) {
        if (ISpreadListener.class.isAssignableFrom(plugin.getClass())) {
            ((ISpreadListener) plugin).doBeforeNotify(evt);
        }
    }

    /**
     * A fresh NotifyEvent is built for the after phase, so cancel or checkParam set on the before
     * event is not carried over.
     */
    protected void doAfterNotify(Object source, ActionNameEnum actionName, Object param) {
        if (ISpreadListener.class.isAssignableFrom(plugin.getClass())) {
            ((ISpreadListener) plugin).doAfterNotify(new NotifyEvent(source, actionName, param));
        }
    }

    @Override
    public void deleteColumns(SpreadEvent event) {
        super.deleteColumns(event);
    }
}
