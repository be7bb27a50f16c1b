/*
 * Handles callbacks and toolbar requests from the report template's spreadsheet control.
 * invokeMethod matches the method name against CallBackEnum values and takes one of several
 * actions: it caches received sample JSON and runs a form operation, asks for confirmation, opens
 * a modal settings dialog, adds an area, or writes returned formulas back to the sheet. Most
 * branches first read the current cell selection from the page cache through selected, and stop
 * when there is none. Every dialog is built by dialogParameter, so each one gets the same
 * template, version entry and report-classify parameters and reports back to the plugin when it
 * closes.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.sihc.soehrr.business.spread.SpreadClientInvoker;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.RapidAccessDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReverseCheckDto;
import kd.sdk.sihc.soehrr.common.report.dto.RptConfRowDto;
import kd.sdk.sihc.soehrr.common.spread.Cell;
import kd.sdk.sihc.soehrr.common.spread.DataTableManager;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soehrr.business.domain.quickfill.AutoGetNumFormHelper;
import kd.sihc.soehrr.business.domain.rpttplarea.RptTplAreaService;
import kd.sihc.soehrr.business.domain.rpttplvalidatort.RptTplValidatorService;

/**
 * @description 报表模板表样回调处理：按回调方法名分发报表控件的回调及工具栏请求，打开单元格的各设置界面
 */
public class RptTplCallBackHandler {

    /**
     * The class declares no instance fields, so this single shared instance is stateless and can
     * serve every form.
     */
    private static final RptTplCallBackHandler INSTANCE = new RptTplCallBackHandler();

    /**
     * 校验规则设置界面
     */
    private static final String SET_VALIDATORS = "soehrr_setvalidators";

    public static RptTplCallBackHandler ins() {
        return INSTANCE;
    }

    /**
     * If the method name matches no branch, nothing happens. What arg holds depends on the branch:
     * sample workbook JSON, an area-setting value, or a JSON array of formulas.
     */
    public void invokeMethod(String methodName, String arg, SpreadModelParam spreadParam, AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        if (CallBackEnum.RECEIVE_SAMPLE.getM().equals(methodName)) {
            // The sample JSON travels to the operation through the page cache.
            // RptTplFormHelper.receiveSampleSpread reads this key and then removes it.
            view.getPageCache().put(RptTplFormHelper.CACHE_SAMPLE_JSON, arg);
            OperateOption option = OperateOption.create();
            option.setVariableValue(CallBackEnum.ONLY_SAVE_SAMPLE.getM(), "0");
            view.invokeOperation("receivesamplejson", option);
        } else if (CallBackEnum.SET_AREA.getM().equals(methodName)) {
            // AreaSettingEnum.of may give null for an unrecognised value, and setArea then returns
            // without doing anything.
            setArea(AreaSettingEnum.of(arg), spreadParam, view);
        } else if (CallBackEnum.CLEAR_AREA.getM().equals(methodName)) {
            // Nothing is cleared here. The confirm listener reports back to the plugin under the
            // CLEAR_AREA method name, so the clearing itself runs in the plugin's confirm handler.
            confirmOnSelection(view, plugin, ResManager.loadKDString("清除所选单元格所在的区域及其校验规则，确认继续？",
                    "RptTplCallBackHandler_0", "sihc-soehrr-business"), CallBackEnum.CLEAR_AREA);
        } else if (CallBackEnum.DEL_DATA_CHECK.getM().equals(methodName)) {
            confirmOnSelection(view, plugin, ResManager.loadKDString("删除所选单元格的校验规则，确认继续？",
                    "RptTplCallBackHandler_1", "sihc-soehrr-business"), CallBackEnum.DEL_DATA_CHECK);
        } else if (CallBackEnum.SET_DATA_CHECK.getM().equals(methodName)) {
            showDataCheckDialog(spreadParam, plugin);
        } else if (CallBackEnum.SET_RAPID_ACCESS.getM().equals(methodName)) {
            showFillAreaDialog(RapidAccessDto.ENTITY_ID, spreadParam, plugin);
        } else if (CallBackEnum.SET_ABBREVIATION.getM().equals(methodName)) {
            showFillAreaDialog(RptAbbreviationService.ENTITY_ID, spreadParam, plugin);
        } else if (CallBackEnum.SET_REVERSE_CHECK.getM().equals(methodName)) {
            showReverseCheckDialog(spreadParam, plugin);
        } else if (CallBackEnum.GET_FORMULA.getM().equals(methodName)) {
            // Both formula callbacks share applyFormulas. The clearing variant also removes every
            // cached configuration row afterwards.
            applyFormulas(arg, spreadParam, false);
        } else if (CallBackEnum.GET_FORMULA_4CLREAR.getM().equals(methodName)) {
            applyFormulas(arg, spreadParam, true);
        }
    }

    /**
     * Returns the selection cached by the control. When there is none, it shows a tip and returns
     * null, so every caller must stop on null.
     */
    private static SpreadSelector selected(IFormView view) {
        SpreadSelector selector = SpreadSelector.getFromCache(view.getPageCache());
        if (selector == null) {
            view.showTipNotification(ResManager.loadKDString("请先选择单元格。", "RptTplCallBackHandler_2", "sihc-soehrr-business"));
        }
        return selector;
    }

    private static void confirmOnSelection(IFormView view, AbstractFormPlugin plugin, String msg, CallBackEnum callBack) {
        if (selected(view) != null) {
            view.showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener(callBack.getM(), plugin));
        }
    }

    /**
     * 设置界面的参数：当前工作表的模板、版本分录、报表分类及该界面已有的设置（按类名压缩序列化），关闭时回调同名标识
     */
    private static FormShowParameter dialogParameter(String formId, SpreadModelParam spreadParam, AbstractFormPlugin plugin) {
        // The active sheet's data table supplies the invoker that holds existing settings, and
        // also the template and version entry ids.
        DataTableManager table = spreadParam.getSheetManager().getActiveDataTableManager();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        // Only the first enabled row for this form id is passed. It is keyed by its own class name
        // so the dialog can look it up by type. When no row exists, no such parameter is set.
        List<ReportCacheDto> confs = table.getInvoker().getAllEnableByEntityId(formId);
        if (!confs.isEmpty()) {
            parameter.setCustomParam(confs.get(0).getClass().getName(), GzipTools.toByteSerialized(confs.get(0)));
        }
        parameter.setCustomParam("id", table.getReportId());
        parameter.setCustomParam("repentryid", table.getRepEntryId());
        parameter.setCustomParam("reportclassify", plugin.getView().getModel().getDataEntity().getLong("reportclassify"));
        return parameter;
    }

    /**
     * 打开所选单元格的校验规则设置界面，带该单元格已有的校验规则（soehrr_rpttplverrule）
     */
    private static void showDataCheckDialog(SpreadModelParam spreadParam, AbstractFormPlugin plugin) {
        // Only the selection's top-left cell becomes the rule target. A multi-cell selection
        // therefore edits the rule of its first cell only.
        SpreadSelector selector = selected(plugin.getView());
        if (selector == null) {
            return;
        }
        FormShowParameter parameter = dialogParameter(SET_VALIDATORS, spreadParam, plugin);
        String tarValue = ExcelUtils.cellRef(spreadParam.getSheetManager().getActiveSheetName(),
                selector.getStartRow(), selector.getStartCol());
        parameter.setCustomParam("tarvalue", tarValue);
        // The existing rule is found by comparing its tarvalue with the computed cell reference,
        // across all enabled validator rows in the sheet manager. Only the first match is sent.
        spreadParam.getSheetManager().getInvoker().<RptConfRowDto>getAllEnableByEntityId(RptTplValidatorService.ENTITY_ID).stream()
                .filter(rule -> tarValue.equals(rule.getString("tarvalue"))).findFirst()
                .ifPresent(rule -> parameter.setCustomParam(RptConfRowDto.class.getName(), GzipTools.toByteSerialized(rule)));
        plugin.getView().showForm(parameter);
    }

    /**
     * 打开所选单元格所在填报区的设置界面（快速填报规则、单元格简称）
     */
    private static void showFillAreaDialog(String formId, SpreadModelParam spreadParam, AbstractFormPlugin plugin) {
        IFormView view = plugin.getView();
        SpreadSelector selector = selected(view);
        if (selector == null) {
            return;
        }
        // Only fill and dynamic-summary areas qualify as fill areas. Lock, calculation and
        // total-summary areas are ignored, even if they contain the cell.
        List<AreaSettingDto> areas = spreadParam.getSheetManager().getInvoker().getAllEnableByEntityId(AreaSettingDto.ENTITY_ID);
        // The test uses the selection's top-left cell. For example, with a fill area covering rows
        // 2–5 and a selection starting at row 3, the area is found even if the selection extends
        // past row 5.
        AreaSettingDto fillArea = areas.stream().filter(area -> (area.getAreaSetting() == AreaSettingEnum.FILL
                || area.getAreaSetting() == AreaSettingEnum.DYNAMIC_SUMMARY)
                && area.convert2Selector().contains(selector.getStartRow(), selector.getStartCol())).findFirst().orElse(null);
        if (fillArea == null) {
            view.showTipNotification(ResManager.loadKDString("请选择填报区内的单元格。", "RptTplCallBackHandler_4", "sihc-soehrr-business"));
            return;
        }
        FormShowParameter parameter = dialogParameter(formId, spreadParam, plugin);
        parameter.setCustomParam("fillarea", fillArea.getAreaPoint());
        parameter.setCustomParam("rpttype", view.getModel().getValue("rpttype"));
        view.showForm(parameter);
    }

    /**
     * 打开反查设置界面：反查字段取自快速填报规则的取数策略，未设置快速填报规则时提示
     */
    private static void showReverseCheckDialog(SpreadModelParam spreadParam, AbstractFormPlugin plugin) {
        // Unlike the other dialogs, this one needs no cell selection. It does need a rapid-access
        // rule to be present in the cache, because that rule supplies the data strategy.
        RapidAccessDto rapidAccess = AutoGetNumFormHelper.getRapidAccessByCache(spreadParam.getSheetManager().getInvoker());
        if (rapidAccess == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先设置“快速填报规则”。", "RptTplCallBackHandler_5",
                    "sihc-soehrr-business"));
            return;
        }
        FormShowParameter parameter = dialogParameter(ReverseCheckDto.ENTITY_ID, spreadParam, plugin);
        // The data strategy is passed as a Long.
        parameter.setCustomParam("datastrategy", Long.valueOf(rapidAccess.getDatastrategy()));
        plugin.getView().showForm(parameter);
    }

    /**
     * 选中单元格设为指定区域；与已有区域重叠时提示
     */
    private static void setArea(AreaSettingEnum areaSetting, SpreadModelParam spreadParam, IFormView view) {
        // Any overlap with an enabled area of any type blocks the new area. The tip names the type
        // of the first overlapping area found. An unknown area type also returns silently.
        SpreadSelector selector = selected(view);
        if (selector == null || areaSetting == null) {
            return;
        }
        List<AreaSettingDto> areas = spreadParam.getSheetManager().getInvoker().getAllEnableByEntityId(AreaSettingDto.ENTITY_ID);
        for (AreaSettingDto area : areas) {
            // Example: with an area covering rows 1–3 and columns 1–2, a selection starting at row
            // 3, column 2 intersects it and is rejected.
            if (area.convert2Selector().intersects(selector)) {
                view.showTipNotification(String.format(ResManager.loadKDString("所选单元格已设置为“%s”，请先清除区域。",
                        "RptTplCallBackHandler_3", "sihc-soehrr-business"), area.getAreaSetting().getName()));
                return;
            }
        }
        // Only reached when no enabled area overlaps the selection, so areas on a sheet never
        // overlap when they are added through this path.
        RptTplAreaService.ins().addArea(spreadParam, areaSetting, selector);
    }

    /**
     * 取回公式后：工作表按模板编码命名（公式与校验规则中的引用一并修改），保存为当前版本表样并重新发送；
     * isClear为true时清除全部区域及规则
     */
    private static void applyFormulas(String arg, SpreadModelParam spreadParam, boolean isClear) {
        // arg is expected to be a JSON array of objects with r, c and f. The casts require r and c
        // to parse as int-range JSON integers and f to be a string.
        IFormView view = spreadParam.getView();
        SheetManager sheetManager = spreadParam.getSheetManager();
        for (Object item : JSON.parseArray(arg)) {
            Map<?, ?> formula = (Map<?, ?>) item;
            Cell cell = sheetManager.getCell((Integer) formula.get("r"), (Integer) formula.get("c"));
            cell.setFormula((String) formula.get("f"));
        }
        DynamicObject entry = RptTplService.getInstance().getCurrentEntry(view.getModel().getDataEntity(true));
        // OrderedField keeps the stored sheet order, so the first key under "sheets" is taken as
        // the stored sheet. Parsing null or empty text yields null, which skips the rename block.
        JSONObject workbook = JSON.parseObject(GzipTools.uncompressJson(entry.getString("json_tag")), Feature.OrderedField);
        String sheetName = sheetManager.getActiveSheetName();
        if (workbook != null) {
            // The stored first sheet takes the active sheet's name. Formulas in the workbook and
            // validator references are then rewritten to match.
            String oldName = workbook.getJSONObject("sheets").keySet().iterator().next();
            RptTplFormHelper.renameSheet(workbook, oldName, sheetName);
            for (RptConfRowDto validator : sheetManager.getInvoker().<RptConfRowDto>getAllEnableByEntityId(RptTplValidatorService.ENTITY_ID)) {
                // Each string value in every validator is rewritten. Example: with oldName
                // "Sheet1" and sheetName "R01", "Sheet1!B2" becomes "R01!B2". Values that are not
                // strings are kept unchanged.
                validator.getValues().replaceAll((k, v) -> v instanceof String ? ((String) v).replace(oldName + "!", sheetName + "!") : v);
                // update records the change in the invoker. The database is only written later,
                // when the cached rows are committed.
                sheetManager.getInvoker().update(validator);
            }
            // The renamed workbook is stored on the in-memory entry only. Persisting it depends on
            // the form being saved.
            entry.set("json_tag", GzipTools.compressJson(workbook.toJSONString()));
            SpreadClientInvoker.invokeSetSpreadJsonMethod(spreadParam.getProxy(), spreadParam.getSpreadKey(), workbook.toJSONString());
        }
        if (isClear) {
            // This removes every enabled configuration row, not just areas. Validators,
            // rapid-access rules and the other settings go as well.
            sheetManager.getInvoker().getAllEnable().forEach(sheetManager.getInvoker()::remove);
        }
        // The sheet cache is rewritten after every change so later requests see the updated
        // manager. markAreas then redraws whatever areas remain, which after a clear is none.
        sheetManager.setSheetCache(view);
        RptTplFormHelper.markAreas(spreadParam);
    }
}
