/*
 * Drives a report template editor built around a spreadsheet control: it reacts to binding,
 * operations, field changes, confirm boxes, closed dialogs and spreadsheet callbacks, and hands
 * the real spreadsheet work to helper and service classes through the spread parameter of the base
 * plugin. The "rpt_modify" flow spans several calls. beforeDoOperation sets a page cache flag, and
 * the next "nextstep" either asks a three-way confirm or goes on. confirmCallBack then clears the
 * flag and invokes "nextstep" again. Changes to the collect type pair a confirm box with a
 * PropChangeEnsure cached on the view, so a revert of the field is told apart from a new edit by
 * the user.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRMapUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.command.GetFormulaCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SpreadBatchInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.common.enums.ActionNameEnum;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.report.autogetnum.ColIndex;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.RapidAccessDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReverseCheckDto;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sihc.soebs.common.util.FormBizChangeUtils;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.quickfill.AutoGetNumFormHelper;
import kd.sihc.soehrr.business.domain.reversecheck.ReverseCheckService;
import kd.sihc.soehrr.business.domain.rpttpl.RptAbbreviationService;
import kd.sihc.soehrr.business.domain.rpttpl.RptSampleFormHelper;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplCallBackHandler;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplFormHelper;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;
import kd.sihc.soehrr.business.domain.rpttplarea.RptTplAreaService;
import kd.sihc.soehrr.business.domain.rpttplvalidatort.RptTplValidatorService;
import kd.sihc.soehrr.business.listener.BeforeSelectHighlightListener;
import kd.sihc.soehrr.common.entity.PropChangeEnsure;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.common.utils.SoeHrrPageUtils;
import kd.sihc.soehrr.formplugin.web.spread.SihcSpreadBasePlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class RptTplFormPlugin extends SihcSpreadBasePlugin {

    /**
     * Page cache key that is also used as the confirm callback id. It holds "1" while the modify
     * flow is pending. While it is present, afterDoOperation does not switch tabs for "nextstep".
     */
    private static final String CACHE_CLICK_RPT_MODIFY="click_rpt_modify";
    @Override
    public void afterBindData(EventObject eventObject) {
        // The base binding runs first. The spreadsheet is then filled from the entry, and the
        // legend is loaded from the report classify.
        super.afterBindData(eventObject);
        RptTplFormHelper.initEntrySpreadData(super.getSpreadParam());

        DynamicObject rptClassify = (DynamicObject) getModel().getValue("reportclassify");
        RptSampleFormHelper.loadLegend(getView(),rptClassify);

        // Every binding lands on "firstpage", whatever tab was open before.
        RptSampleFormHelper.arriveActiveTab("firstpage",getSpreadParam());

        //计划表与实际表
        RptTplFormHelper.isShowPeriodType(getView(),rptClassify);
        //填报方式
        String rptType = (String) getModel().getValue("rpttype");
        // Shows or hides the collect type controls to match the current report type.
        RptSampleFormHelper.showCollectType(getView(),rptType);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Each branch below keys on the operate key. Only the save/submit check can cancel the
        // operation.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if(HRStringUtils.equals(operateKey, "receivesamplejson")){
            OperateOption option = operate.getOption();
            // The option variable defaults to "0" when the caller did not set it. It is passed on
            // as a string flag.
            String onlySaveSample = option.getVariableValue(CallBackEnum.ONLY_SAVE_SAMPLE.getM(), "0");
            RptTplFormHelper.receiveSampleSpread(super.getSpreadParam(),onlySaveSample);
        } else if (HRStringUtils.equals(operateKey, "rpt_modify")) {
            RptSampleFormHelper.unLockSampleByRpt(getView());
            // Marks that the user entered the modify flow. The "nextstep" branch below reads this
            // mark, and afterDoOperation does too.
            getPageCache().put(CACHE_CLICK_RPT_MODIFY, "1");
            //隐藏修改报表，返回第一步按钮
            getView().setVisible(false,"rpt_modify");
            getView().setVisible(false,"prevstep");
        } else if (HRStringUtils.equals(operateKey, "save") ||
                HRStringUtils.equals(operateKey, "submit")) {
            //检查是否配置了反查
            ReverseCheckDto reverseCheckDto = ReverseCheckService.ins().getReverseCheckByCache(super.getSheetData().getInvoker());
            // Only an existing and enabled reverse check is validated. A null or disabled one lets
            // save and submit run unchecked.
            if(Objects.nonNull(reverseCheckDto) && reverseCheckDto.isEnable()){
                //开启了，检查快速取数规则，如果没有设置，提示
                RapidAccessDto rapidAccess = AutoGetNumFormHelper.getRapidAccessByCache(super.getSheetData().getInvoker());
                if(Objects.nonNull(rapidAccess)){
                    List<ColIndex> colIndexs = rapidAccess.getColIndexs();
                    // The method returns, and the operation runs, as soon as any column condition
                    // parses to a filter with at least one filter row. For example, with three
                    // columns where only the second has rows, the check passes. With no such
                    // column, or a null rapidAccess, control falls through to the tip and the
                    // cancel.
                    for (ColIndex colIndex : colIndexs) {
                        String conditionstr = colIndex.getColCondition();
                        if(HRStringUtils.isNotEmpty(conditionstr)){
                            FilterCondition filterCondition = SerializationUtils.fromJsonString(conditionstr, FilterCondition.class);
                            if (CollectionUtils.isNotEmpty(filterCondition.getFilterRow())) {
                                return;
                            }
                        }
                    }
                }

                getView().showTipNotification(ResManager.loadKDString("请设置“快速填报规则”或关闭“启用反查”。",
                        "RptTplFormPlugin_10","sihc-soehrr-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if (HRStringUtils.equals(operateKey, "nextstep") && "1".equals(getPageCache().get(CACHE_CLICK_RPT_MODIFY))) {
            SheetManager sheetData = super.getSheetData();
            boolean has = RepCacheService.ins().hasAnyRptConf(sheetData.getInvoker());
            String nowTab = getView().getPageCache().get("cache_tab_name");
            // The confirm is shown only when some report configuration exists and the cached tab
            // is "secondpage". Otherwise the flag is removed before "nextstep" is invoked again,
            // so that call skips this branch and afterDoOperation changes the tab.
            if (has && HRStringUtils.equals(nowTab, "secondpage")) {
                //已有报表配置，询问是否清除规则
                Map<Integer, String> btnNameMaps = Maps.newHashMapWithExpectedSize(3);
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                        ResManager.loadKDString("取消", "RptTplFormPlugin_23", "sihc-soehrr-formplugin", new Object[0]));
                btnNameMaps.put(MessageBoxResult.No.getValue(),
                        ResManager.loadKDString("清除", "RptTplFormPlugin_24", "sihc-soehrr-formplugin", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                        ResManager.loadKDString("不清除", "RptTplFormPlugin_25", "sihc-soehrr-formplugin", new Object[0]));
                String title = ResManager.loadKDString("操作确认", "RptTplFormPlugin_22",
                        "sihc-soehrr-formplugin", new Object[0]);
                String msg = ResManager.loadKDString("修改表样，将清除报表区域，是否自动清除规则？",
                        "RptTplFormPlugin_2", "sihc-soehrr-formplugin", new Object[0]);
                String detail = ResManager.loadKDString("温馨提示：不自动清空规则时，请检查并确认第三步中规则的正确性。",
                        "RptTplFormPlugin_21", "sihc-soehrr-formplugin", new Object[0]);
                // The callback id reuses CACHE_CLICK_RPT_MODIFY, so confirmCallBack can route the
                // answer to the modify branch.
                getView().showConfirm(title, msg, detail, MessageBoxOptions.YesNoCancel, ConfirmTypes.Default,
                        new ConfirmCallBackListener(CACHE_CLICK_RPT_MODIFY, this), btnNameMaps, "");
            } else {
                getView().setVisible(false,"rpt_modify");
                getView().setVisible(true,"prevstep");
                getPageCache().remove(CACHE_CLICK_RPT_MODIFY);
                getView().invokeOperation("nextstep");
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Post-processing happens only for successful results, except the view edit state, which
        // is reset after every prevstep or nextstep.
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if(HRStringUtils.equals(operateKey, "save") ||
                HRStringUtils.equals(operateKey, "submit")){
            FormOperate source = (FormOperate) args.getSource();
            // With no "saveBase" option, the default "1" makes the after-save spreadsheet commands
            // run.
            String onlySaveBase = source.getOption().getVariableValue("saveBase", "1");
            if(operationResult.isSuccess()){
                if(HRStringUtils.equals(operateKey,"submit")){
                    // Only submit locks the page. Save leaves it editable.
                    RptSampleFormHelper.lockOrUnLockPage(getSpreadParam(),true,operateKey);
                }
                if(HRStringUtils.equals(onlySaveBase,"1")){
                    SheetManager sheetData = super.getSheetData();
                    // The commands are built from the current sheet state and sent together in one
                    // batch to the client view proxy for this spread key.
                    List<SpreadCommand> commands = RptTplService.getInstance().afterSaveBillCommands(sheetData);
                    SpreadBatchInvoker batchInvoker = SpreadBatchInvoker.getInstance(getCliViProxy(),getSpreadKey(),commands);
                    batchInvoker.call();
                }
            }
        }else if(HRStringUtils.equals(operateKey,"prevstep")){
            if (operationResult.isSuccess()){
                FormOperate source = (FormOperate) args.getSource();
                RptSampleFormHelper.changeTab(operateKey,super.getSpreadParam(),source.getOption());
            }
            SoeHrrPageUtils.setViewEditAfterOperation(getView());
        }else if(HRStringUtils.equals(operateKey,"nextstep") &&
                StringUtils.isEmpty(getPageCache().get(CACHE_CLICK_RPT_MODIFY))){
            if (operationResult.isSuccess()){
                FormOperate source = (FormOperate) args.getSource();
                RptSampleFormHelper.changeTab(operateKey,super.getSpreadParam(),source.getOption());
            }
            SoeHrrPageUtils.setViewEditAfterOperation(getView());
        }else if(HRStringUtils.equals(operateKey,"modify")
                || HRStringUtils.equals(operateKey,"unaudit")
                || HRStringUtils.equals(operateKey,"unsubmit")){
            if(args.getOperationResult().isSuccess()){
                // Unlocks the page after modify, unaudit or unsubmit, the reverse of the lock set
                // on submit.
                RptSampleFormHelper.lockOrUnLockPage(super.getSpreadParam(),false,operateKey);
            }
        }else if(HRStringUtils.equals(operateKey,"audit")){
            if(operationResult.isSuccess()){
                //更新关联数据
                DynamicObject rptTpl = getModel().getDataEntity(true);
                // After audit, the template entity (getDataEntity(true)) and the flag "1" are
                // passed to updRelationData.
                RptTplService.getInstance().updRelationData(getSpreadParam(),rptTpl,"1");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs pca) {
        String changeName = pca.getProperty().getName();
        // Branches only raise this flag, so the toolbar parameters are rebuilt at most once, at
        // the end.
        boolean isChangeToolBar = false;
        if(HRStringUtils.equals(changeName, "number")){
            String newNumber = (String) pca.getChangeSet()[0].getNewValue();
            String oldNumber = (String) pca.getChangeSet()[0].getOldValue();
            // When validateNumber returns true, the method returns at once. The sheet keeps its
            // name and no formulas are fetched.
            if(RptSampleFormHelper.validateNumber(newNumber, getView())){
                return;
            }
            //更新sheet名称
            SheetManager sheetData = super.getSheetData();
            if(Objects.nonNull(sheetData)){
                // Renames the sheet from the old number to the new one, then writes the sheet
                // state back to the view cache.
                sheetData.updateSheetName(oldNumber, newNumber);
                sheetData.setSheetCache(getView());
            }
            GetFormulaCommand getFormulaCommand = new GetFormulaCommand(
                    CallBackEnum.GET_FORMULA.getM());
            // Asks the spreadsheet for its formulas again, with the GET_FORMULA callback.
            getFormulaCommand.invokeMethod(super.getSpreadParam());
        }else if(Lists.newArrayList("collecttype").contains(changeName)) {
            SheetManager sheetData = super.getSheetData();
            // 检测是否有汇总区域或锁定区域, 如有, 提示
            String collectType = (String) pca.getChangeSet()[0].getNewValue();
            List<AreaSettingDto> totalSummary = RepCacheService.ins().getExistAreaByType(sheetData.getInvoker(), AreaSettingEnum.TOTAL_SUMMARY);
            List<AreaSettingDto> lockArea = RepCacheService.ins().getExistAreaByType(sheetData.getInvoker(), AreaSettingEnum.LOCK);
            // With neither a total summary area nor a lock area, the collect type switches
            // straight away. Otherwise the user must confirm first.
            if (!HRCollUtil.isNotEmpty(totalSummary) && !HRCollUtil.isNotEmpty(lockArea)) {
                RptTplAreaService.ins().updateFillToDynamicArea(super.getSpreadParam(), collectType);
                isChangeToolBar = true;
            } else {
                // No cached ensure means this change is new: old value, new value and field name
                // are cached, and a confirm is shown. A cached ensure means this change is the
                // revert done by confirmCallBack, so the marker is only removed.
                PropChangeEnsure cachedEnsure = PropChangeEnsure.getByPage(getView());
                if (Objects.isNull(cachedEnsure)) {
                    Object oldValue = pca.getChangeSet()[0].getOldValue();
                    String msg = "";
                    // The message names the summary area when one exists, and otherwise the lock
                    // area.
                    if (HRCollUtil.isNotEmpty(totalSummary)) {
                        msg = ResManager.loadKDString("修改汇总方式将清空罗列汇总区，请确认", "RptTplFormPlugin_0",
                                                      "sihc-soehrr-formplugin", new Object[0]);
                    } else {
                        msg = ResManager.loadKDString("修改汇总方式将清空锁定区，请确认", "RptTplFormPlugin_1",
                                                      "sihc-soehrr-formplugin", new Object[0]);
                    }
                    new PropChangeEnsure(oldValue, collectType, changeName, false).cacheByView(getView());
                    getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(changeName, this));
                } else {
                    cachedEnsure.remove(getView());
                }
            }

        }else if(HRStringUtils.equals(changeName, "reportclassify")) {
            DynamicObject repClassify = (DynamicObject) pca.getChangeSet()[0].getNewValue();
            //显示计划表与实际表
            RptTplFormHelper.isShowPeriodType(getView(),repClassify);
            isChangeToolBar = true;
        }else if(HRStringUtils.equals(changeName, "rpttype")) {
            String rptType = (String) pca.getChangeSet()[0].getNewValue();
            // The collect type follows the new report type, and its controls are shown to match.
            getModel().setValue("collecttype", rptType);
            RptSampleFormHelper.showCollectType(getView(),rptType);
            // The cached spread style entry is dropped whenever the report type changes.
            getView().getPageCache().remove("cache_spreadap_style");
            isChangeToolBar = true;
        }
        if(isChangeToolBar){
            RptTplFormHelper.genRptTplToolParam(getSpreadParam());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        // Only Yes counts as yes. No, Cancel and other results are all false here.
        boolean yes = MessageBoxResult.Yes.equals(mbce.getResult());
        if(Lists.newArrayList("collecttype").contains(callBackId)) {
            PropChangeEnsure changeEnsure = PropChangeEnsure.getByPage(getView());
            if (yes) {
                // On Yes, the total summary area is cleared for the new collect type and the lock
                // areas are cleared, then the toolbar is rebuilt and the ensure marker removed.
                // The show parameter then gets "key_change_collecttype" and is cached so the flag
                // persists.
                RptTplAreaService.ins().clearTotalSummaryArea(super.getSpreadParam(), changeEnsure.getNewValue());
                RptTplAreaService.ins().clearAreaByType(super.getSpreadParam(), AreaSettingEnum.LOCK);
                RptTplFormHelper.genRptTplToolParam(getSpreadParam());
                changeEnsure.remove(getView());
                getView().getFormShowParameter().setCustomParam("key_change_collecttype", Boolean.TRUE);
                getView().cacheFormShowParameter();
            } else {
                // On any other answer, the field goes back to its old value. That change reaches
                // propertyChanged, which finds the cached ensure and removes it.
                getModel().setValue(changeEnsure.getFieldName(), changeEnsure.getOldValue());
            }
        }else if(HRStringUtils.equals(callBackId, CallBackEnum.CLEAR_AREA.getM()) && yes){
            // CLEAR_AREA and DEL_DATA_CHECK confirms act only on Yes. Any other answer does
            // nothing.
            RptTplFormHelper.clearArea(super.getSpreadParam(),this, true);
        }else if(CallBackEnum.DEL_DATA_CHECK.getM().equals(callBackId) && yes){
            RptTplValidatorService.getInstance().clearValidators(super.getSpreadParam());
        }else if(HRStringUtils.equals(callBackId, CACHE_CLICK_RPT_MODIFY)){
            // No is the "clear" button. Formulas are fetched with the GET_FORMULA_4CLREAR callback
            // and the sample is unlocked. The flag is removed before "nextstep" is invoked again,
            // so that call neither asks once more nor skips the tab switch.
            if (MessageBoxResult.No.equals(mbce.getResult())) {
                GetFormulaCommand getFormulaCommand = new GetFormulaCommand(
                        CallBackEnum.GET_FORMULA_4CLREAR.getM());
                getFormulaCommand.invokeMethod(super.getSpreadParam());
                RptSampleFormHelper.unLockSampleByRpt(getView());
                getView().setVisible(false,"rpt_modify");
                getView().setVisible(true,"prevstep");
                getPageCache().remove(CACHE_CLICK_RPT_MODIFY);
                getView().invokeOperation("nextstep");
            }else if(MessageBoxResult.Yes.equals(mbce.getResult())){
                RptTplFormHelper.clearAllDataArea(super.getSpreadParam());
                getPageCache().put("cache_preserve_validations", "1");
                getPageCache().remove(CACHE_CLICK_RPT_MODIFY);
                getView().invokeOperation("nextstep");
                getView().setVisible(true,"prevstep");
            }
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // Puts a highlight listener in front of cell selection events on this plugin's
        // spreadsheet.
        BeforeSelectHighlightListener rangeListener = new BeforeSelectHighlightListener(this.getView(), getSpreadKey());
        this.registerBeforeEvent(ActionNameEnum.CELL_SELECT, rangeListener);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent cce) {
        super.closedCallBack(cce);
        // Each action id maps to one dialog. Rapid access and abbreviation ignore a null return,
        // validators ignore an empty map, and the reverse check passes its return data on even
        // when null.
        String actionId = cce.getActionId();
        if (HRStringUtils.equals(actionId, "soehrr_rapidaccess")) {
            if(Objects.nonNull(cce.getReturnData())){
                AutoGetNumFormHelper.setRapidAccess((Map<String, Object>) cce.getReturnData(), super.getSpreadParam());
            }
        }else if (HRStringUtils.equals(actionId, "soehrr_setvalidators")) {
            Map<String, Object> result = (Map<String, Object>) cce.getReturnData();
            if(HRMapUtils.isEmpty(result)){
                return;
            }
            // The validator dialog returns its record under "data". It is applied to the
            // spreadsheet as a data validation.
            DynamicObject validator = (DynamicObject)result.get("data");
            RptTplFormHelper.setDataValidation(validator,super.getSpreadParam());
        }else if (HRStringUtils.equals(actionId, "soehrr_reversecheck")) {
            ReverseCheckService.ins().setReverseCheck((Map<String, Object>) cce.getReturnData(), super.getSpreadParam());
        }else if (HRStringUtils.equals(actionId, "soehrr_rptabbreviation")) {
            if(Objects.nonNull(cce.getReturnData())){
                RptAbbreviationService.setAbbreviation((Map<String, Object>) cce.getReturnData(), super.getSpreadParam());
            }
        }
    }

    @Override
    public void spreadCallBack(SpreadCBackParam param) {
        // Callbacks with an empty method name are dropped. All others are dispatched by name to
        // RptTplCallBackHandler, together with the spread parameter and this plugin.
        String methodName = param.getMethodName();
        if (HRStringUtils.isEmpty(methodName)) {
            return;
        }
        RptTplCallBackHandler.ins().invokeMethod(methodName, param.getArg(), super.getSpreadParam(), this);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        // After the base handling, these four spreadsheet-state fields of the current entity are
        // passed to setBizChanged.
        FormBizChangeUtils.setBizChanged(getModel().getDataEntity(true), new String[]{
                "islocksample",
                "samplejson_tag",
                "collecttype",
                "collecttypedet"
        });
    }
}
