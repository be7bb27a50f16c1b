/*
 * Runs the page where an execution unit fills in a large detail report inside a spreadsheet
 * control. Binding loads the ordered template numbers for the task into the page cache, pushes the
 * spreadsheet JSON and switches the control to virtual mode, so rows arrive page by page through
 * LOAD_NEXT_PAGE callbacks to spreadCallBack. beforeDoOperation gates every toolbar operation by
 * permission, page-cache flags, import state and the stored bill and task status. Save and report
 * first start an asynchronous range read, and that path ends in saveOrSubmitOperate, which acts on
 * the callback name cached beforehand. Sheet indices everywhere are positions in
 * getOrderSheetNumbers.
 */
package kd.sihc.soehrr.formplugin.web.largedetail;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.datavali.IDataValiService;
import kd.sdk.sihc.soehrr.business.spread.SpreadClientInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.CloseToolBtnCommand;
import kd.sdk.sihc.soehrr.business.spread.command.GetRangeValuesCommand;
import kd.sdk.sihc.soehrr.business.spread.command.HideRbForConfigCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetActiveSheetCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetBtnVisCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetGCParamsCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetVirtualModeCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetWorkbookOptions4FillTaskCommand;
import kd.sdk.sihc.soehrr.business.spread.command.ShowRbForConfigCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SpreadBatchInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadCommandHelper;
import kd.sdk.sihc.soehrr.common.datavali.ReportXcDataValiResult;
import kd.sdk.sihc.soehrr.common.enums.ActionNameEnum;
import kd.sdk.sihc.soehrr.common.enums.AreaSettingEnum;
import kd.sdk.sihc.soehrr.common.enums.AskExecuteEnum;
import kd.sdk.sihc.soehrr.common.enums.CallBackEnum;
import kd.sdk.sihc.soehrr.common.enums.OperateEnum;
import kd.sdk.sihc.soehrr.common.enums.PageTypeEnum;
import kd.sdk.sihc.soehrr.common.enums.RptTypeEnum;
import kd.sdk.sihc.soehrr.common.filltask.UserInputRecordDto;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.DataTableManager;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soebs.common.util.FormBizChangeUtils;
import kd.sihc.soehrr.business.application.report.ReportApplicationService;
import kd.sihc.soehrr.business.application.report.ReportExportExcelService;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskHelper;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskLinkTableHelper;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.collecttask.RowOperateAskExecutor;
import kd.sihc.soehrr.business.domain.largedetail.FillDetailRptCallBackHandler;
import kd.sihc.soehrr.business.domain.largedetail.LargeDetailRptService;
import kd.sihc.soehrr.business.domain.lock.LockApplicationService;
import kd.sihc.soehrr.business.domain.report.ReportService;
import kd.sihc.soehrr.business.domain.rpttpl.RptSampleFormHelper;
import kd.sihc.soehrr.business.external.SystemParamExternalService;
import kd.sihc.soehrr.business.listener.filltask.DetailTaskUpdCellListener;
import kd.sihc.soehrr.business.queryservice.CollectTaskQueryService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.queryservice.QuickFillConfigQueryService;
import kd.sihc.soehrr.business.queryservice.ReportQueryService;
import kd.sihc.soehrr.business.queryservice.RepulseRecordQueryService;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;
import kd.sihc.soehrr.business.queryservice.SummaryReportQueryHelper;
import kd.sihc.soehrr.business.repository.PermissionRepository;
import kd.sihc.soehrr.common.entity.DetailFileData;
import kd.sihc.soehrr.common.enums.DetailFillPermitemEnum;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.formplugin.web.collecttask.FillTaskPlugin;
import kd.sihc.soehrr.formplugin.web.mttalentdetail.MaintainTalentDetailViewCommon;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 大型明细表填报任务界面
 */
public class FillDetailRptPlugin extends DetailRptSpreadBasePlugin implements UploadListener {
    private static final Log LOG = LogFactory.getLog(FillTaskPlugin.class);

    private static final ReportQueryService REPORT_QUERY_SERVICE = ServiceFactory.getService(ReportQueryService.class);
    private static final RepCacheService repCacheService = ServiceFactory.getService(RepCacheService.class);
    private static final LargeDetailRptService LARGEDETAILRPTSERVICE = new LargeDetailRptService();
    private static final kd.sihc.soehrr.business.domain.report.ReportQueryService reportQueryService = ServiceFactory.getService(kd.sihc.soehrr.business.domain.report.ReportQueryService.class);
    private static final FillTaskQueryService FILL_TASK_QUERY_SERVICE = ServiceFactory.getService(FillTaskQueryService.class);
    private static final SummaryReportQueryHelper SUMMARY_REPORT_QUERY_HELPER = ServiceFactory.getService(SummaryReportQueryHelper.class);
    private static final ReportExportExcelService REPORT_EXPORT_EXCEL_SERVICE = ServiceFactory.getService(ReportExportExcelService.class);
    /**
     * The three formats feed display labels only: the fill cycle label uses slashes, the
     * last-update label uses date and time, and the stop-time label uses the date only. Each
     * plugin instance has its own, as SimpleDateFormat is not safe to share between threads.
     */
    private final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd");
    private final SimpleDateFormat SIMPLE_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final SimpleDateFormat SIMPLE_DATETIME_FORMAT2 = new SimpleDateFormat("yyyy-MM-dd");
    private static final RptTplQueryService RPTTPLQUERYSERVICE = ServiceFactory.getService(RptTplQueryService.class);
    private static final SystemParamExternalService SYSTEM_PARAM_EXTERNAL_SERVICE = ServiceFactory.getService(SystemParamExternalService.class);

    /**
     * These are the properties handed to FormBizChangeUtils.setBizChanged in beforeClosed. They
     * include the sheet selector and the status and flag fields that this page or its helpers set
     * on the model, such as sheetcombo in beforeBindData and ismaintaindetail in confirmCallBack.
     */
    private static final String[] UN_CHANGED_PROPS = new String[]{"sheetcombo", "description", "trepcontent_tag", "reportcontent_tag", "trepcontent", "reportcontent", "msgcontent", "isimportdata", "reporttype", "isimportsuccess", "isfastautofill", "ismaintaindetail", "fastfillstatus", "ismodifyafterfill"};

    /**
     * Adds click handling for the two step buttons and export, and item clicks on tbmain. It also
     * registers this plugin as the attachment panel's upload listener, which is how upload() gets
     * to stamp sheet descriptions on uploaded files.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("filltaskpreviousstep", "filltasknextstep", "export");
        addItemClickListeners("tbmain");
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Records one detail-file entry row per reported sheet, then always continues the pending save
     * or submit. Rows are written only when isimportdata is null or false. For imported-data tasks
     * the entry rows are left untouched, but saveOrSubmitOperate still runs.
     */
    @Override
    public void returnFileData(List<DetailFileData> fileDatas) {
        Object isImportdata = this.getModel().getValue("isimportdata");
        LOG.info("returnFileData isImportdata = {} ,fileDatas = {}", isImportdata, fileDatas);
        if (Objects.isNull(isImportdata) || (isImportdata instanceof Boolean && !(Boolean) isImportdata)) {
            DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            for (DetailFileData fileData : fileDatas) {
                int sheetOrder = fileData.getSheetOrder();
                // getSheetOrder is read as a position in the ordered template list, so the file
                // data must use the same sheet order as getOrderSheetNumbers.
                String sheetNumber = this.getOrderSheetNumbers().get(sheetOrder);
                // The old detail-file rows (contenttype "0") for this template are dropped before
                // the new one is added, so each template keeps one such row. If two file results
                // carry the same sheet order, the later one replaces the earlier.
                entryEntity.removeIf(entry -> entry.getString("rpttplnum").equals(sheetNumber) && "0".equals(entry.getString("contenttype")));
                String filePath = fileData.getFilePath();
                Integer totalNum = fileData.getTotalNum();
                DynamicObject newObj = entryEntity.addNew();
                newObj.set("totalnum", totalNum);
                // endnum holds the last zero-based row index. For example, a file with totalNum
                // 250 stores endnum 249.
                newObj.set("endnum", totalNum - 1);
                newObj.set("url", filePath);
                newObj.set("rpttplnum", sheetNumber);
                newObj.set("contenttype", "0");
            }
        }
        saveOrSubmitOperate();
    }

    @Override
    public boolean isMoreThanMaxRowNum(int sheetIndex) {
        List<String> orderSheetNumbers = getOrderSheetNumbers();
        String rptTplNumber = orderSheetNumbers.get(sheetIndex);
        boolean moreThanMaxRowNum = this.isMoreThanMaxRowNum(rptTplNumber);
        LOG.info("DetailRptSpreadAction.isMoreThanMaxRowNum rptTplNumber = {},moreThanMaxRowNum = {}", rptTplNumber, moreThanMaxRowNum);
        return moreThanMaxRowNum;
    }

    @Override
    public void spreadCallBack(SpreadCBackParam param) {
        String methodName = param.getMethodName();
        if (HRStringUtils.isEmpty(methodName)) {
            return;
        }
        if (CallBackEnum.LOAD_NEXT_PAGE.getM().equals(methodName)) {
            LARGEDETAILRPTSERVICE.renderSyncDetailPage(super.getSpreadParam(), param,
                    getOrderSheetNumbers(), getActiveSheetName(), isTraceInfo() ? "1" : "0", isLoadFromDb());
        } else if (CallBackEnum.UPDATE_STYLE.getM().equals(methodName)) {
            // 暂不处理
            return;
        } else if (CallBackEnum.GET_COMPRESS_RANGE_JSON.getM().equals(methodName)) {
            LARGEDETAILRPTSERVICE.writeCompressData(super.getSpreadParam(), param, this,getOrderSheetNumbers());
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //如果sheet为空的话，手动设置一下
        if(StringUtils.isEmpty(getActiveSheetName())){
            List<String> orderSheetNumbers = getOrderSheetNumbers();
            if(!orderSheetNumbers.isEmpty()){
                getModel().setValue("sheetcombo", orderSheetNumbers.get(0));
            }
        }
        String selectSheetCombo = (String) getModel().getValue("sheetcombo");
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Variable retrieval runs on the bound entity before any spreadsheet work, so the values
        // it sets are in place before the JSON and cached data are built.
        ReportApplicationService.dataRetrival4VariableRetrive(dataEntity);
        this.getView().getFormShowParameter().setAppId("soehrr");
        String json = FillTaskHelper.getJson(this.getView());
        if (StringUtils.isEmpty(json)) {
            return;
        }
        Long solutionId = (Long) this.getModel().getValue("solution");
        long exeunitId = ((DynamicObject) this.getModel().getValue("exeunit")).getLong("id");
        // Entry spreadsheet data is initialised from the solution and exeunit ids before the JSON
        // is sent to the client and the cache is built from it.
        FillTaskHelper.initEntrySpreadData(getView(), solutionId, exeunitId);
        String billStatus = this.getModel().getValue("billstatus").toString();
        String taskStatus = dataEntity.getString("taskstatus");
        // 赋值金穗JS
        SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getCliViProxy(), this.getSpreadKey(), json);
        //初始化金穗
        FillTaskService.ins().initCacheData(super.getSpreadParam());
        // Enables the step controls for the selected sheet. This uses the sheetcombo value read
        // before the data retrieval and JSON setup above.
        FillTaskHelper.setEnableStep4FillTask(getView(), selectSheetCombo, getOrderSheetNumbers());
        setViewElements(solutionId, taskStatus);
        // 设置sheet页的显示
        setSheetAndButtonShow();
        // Virtual mode is set with the LOAD_NEXT_PAGE method name, so later scroll requests for
        // more rows come back to spreadCallBack. The first page is then rendered with isLoadFromDb
        // false, so no database load is forced at bind time.
        SetVirtualModeCommand setVirtualModeCommand = new SetVirtualModeCommand(CallBackEnum.LOAD_NEXT_PAGE.getM());
        setVirtualModeCommand.invokeMethod(super.getSpreadParam());

        LARGEDETAILRPTSERVICE.renderSyncDetailPage(super.getSpreadParam(), null, getOrderSheetNumbers(),
                getActiveSheetName(), isTraceInfo() ? "1" : "0", false);
        judgeLockSheetOrLockSheetHeader();
        invokeSpreadCommands();
        // Approval-record and flowchart areas are hidden while billstatus is A or F, and shown for
        // every other bill status.
        this.getView().setVisible(!HRStringUtils.equals("A", billStatus) && !HRStringUtils.equals("F", billStatus), new String[]{"apprrecordflex", "viewflowchart"});
        Boolean isInsteadtask = (Boolean) this.getModel().getValue("isinsteadtask");
        String fillTaskOrgName = "";
        // The org label uses the instead-unit name for instead tasks. Otherwise it uses the
        // localized org alias, and falls back to the exeunit name when the alias is empty.
        if (isInsteadtask) {
            fillTaskOrgName = this.getModel().getDataEntity().getDynamicObject("insteadunit").getString("name");
        } else {
            ILocaleString localeString = this.getModel().getDataEntity().getLocaleString("orgalias");
            if (localeString.isEmpty()) {
                fillTaskOrgName = this.getModel().getDataEntity().getDynamicObject("exeunit").getString("name");
            } else {
                fillTaskOrgName = localeString.getLocaleValue();
            }
        }
        Label orgNameLabel = this.getControl("filltaskorgname");
        orgNameLabel.setText(fillTaskOrgName);
        Pair<Boolean, String> datavaliParm = new SystemParamExternalService().getDatavaliParm();
        // The data-check button follows the enable flag (the left value) of the data-check system
        // parameter.
        this.getView().setVisible(datavaliParm.getLeft(), new String[]{"gzwdatacheck"});
        // The child view opened by the previous bind (page id plus "emptyspread" plus the timestamp
        // kept under "data") is closed, and the close action is sent to the client, before a new
        // one is opened.
        IFormView view = this.getView().getView(this.getView().getPageId() + "emptyspread" + this.getView().getPageCache().get("data"));
        if (view != null) {
            view.close();
            this.getView().sendFormAction(view);
        }
        // 打开一个空的spread页面，pageid带时间戳，保证每次都是新的pageid
        String time = String.valueOf(new Date().getTime());
        // The timestamp is also kept in the page cache under "data". The child page id is built as
        // pageId + "emptyspread" + timestamp.
        this.getView().getPageCache().put("data", time);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soehrr_emptyspread");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("empytspread");
        parameter.setPageId(this.getView().getPageId() + "emptyspread" + time);
        this.getView().showForm(parameter);
    }



    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        String taskStatus = (String) this.getModel().getValue("taskstatus");

        if ("D".equals(taskStatus)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"stoptimeflex", "stopreasonflex"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"stoptimeflex", "stopreasonflex"});
        }

        // Clears the model's changed flag. The setValue calls made while binding (sheetcombo,
        // desc, stopreason) would otherwise leave the form looking edited.
        this.getModel().setDataChanged(false);
        String bizKey = this.getView().getFormShowParameter().getCustomParam("businessKey");
        Object customParam = this.getView().getFormShowParameter().getCustomParam("from");
        // Every operation button is hidden first, and each branch below re-shows only what fits. A
        // businessKey with billstatus other than G locks the sheet and shows just the flowchart. A
        // "trace" source locks the sheet and uses the collection-view rules. Otherwise, taskstatus
        // B or D locks the sheet, and the hatch solution decides between the two remaining rule
        // sets.
        this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save", "report",
                "datacheck", "importdata", "viewflowchart", "rejectrecord", "repulsebox", "barimport", "maintaindetail","fastautofill", "gzwdatacheck", "unsubmit"});
        if (bizKey != null && !HRStringUtils.equals(billStatus, "G")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"apprrecordflex"});
            this.lockSheetAndAttach();
            this.setVisableFromMsg();
        } else if (!Objects.isNull(customParam) && "trace".equals(customParam)) {
            this.lockSheetAndAttach();
            this.setVisableFromCollView(taskStatus);
            this.getView().setVisible(Boolean.FALSE, new String[]{"statusflex"});
        } else {
            if ("B".equals(taskStatus) || "D".equals(taskStatus)) {
                this.lockSheetAndAttach();
            }

            Long hatchSolutionId = (Long) this.getModel().getValue("hatchsolution");
            // A null hatch solution or one equal to 0 means no collection task is attached, and
            // the plain fill-task rules apply.
            if (hatchSolutionId != null && hatchSolutionId != 0L) {
                this.setVisableHasColltaskView(billStatus, taskStatus);
            } else {
                this.setVisableFromFillTask(billStatus, taskStatus);
            }
        }

        // The mutex check runs last on purpose. When a mutex record exists for this entity and id,
        // it locks the sheet and hides all buttons, export included, whatever the branches above
        // had shown.
        DynamicObject[] mutexLocks = LockApplicationService.checkHasMutex(this.getView().getEntityId(), Collections.singletonList(this.getModel().getValue("id")));
        if (!HRArrayUtils.isEmpty(mutexLocks)) {
            this.lockSheetAndAttach();
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_save", "report",
                    "datacheck", "importdata", "viewflowchart", "rejectrecord", "repulsebox", "export", "barimport", "maintaindetail","fastautofill", "gzwdatacheck", "unsubmit"});
        }

    }

    @Override
    public void click(EventObject evt) {
        // The step buttons only hand the spreadsheet parameter to the callback handler. Enabling
        // and disabling of the buttons is done in setSheetAndButtonShow.
        super.click(evt);
        Button button = (Button) evt.getSource();
        String key = button.getKey();
        if ("filltaskpreviousstep".equals(key)) {
            FillDetailRptCallBackHandler.previousStep(super.getSpreadParam());
        }
        if ("filltasknextstep".equals(key)) {
            FillDetailRptCallBackHandler.nextStep(super.getSpreadParam());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("sheetcombo".equals(name)) {
            SheetManager sheetManager = super.getSpreadParam().getSheetManager();
            if(!Objects.isNull(sheetManager)) {
                SetVirtualModeCommand setVirtualModeCommand = new SetVirtualModeCommand(CallBackEnum.LOAD_NEXT_PAGE.getM());
                setVirtualModeCommand.invokeMethod(super.getSpreadParam());

                LARGEDETAILRPTSERVICE.renderSyncDetailPage(super.getSpreadParam(), null, getOrderSheetNumbers(),
                        getActiveSheetName(), isTraceInfo() ? "1" : "0", false);
            }
            this.setSheetAndButtonShow();
            // The insert and delete row menu is shown only when billstatus is A, F or G, the data
            // is not imported, and the active fill area is within the row limit. Otherwise the
            // view-only menu configuration is hidden.
            if (isEdit() && !isImportData() && !isMoreThanMaxRowNum()) {
                this.invokeAddAndDelMethodCommand();
            } else {
                HideRbForConfigCommand hideCommand = new HideRbForConfigCommand(PageTypeEnum.FILLTASKVIEW.getNum());
                hideCommand.invokeMethod(super.getSpreadParam());
            }
            // Locks are reapplied after every sheet switch, because locking is done per sheet
            // index.
            judgeLockSheetOrLockSheetHeader();
        }
    }

    @Override
    public void toolBarAskExecute(SpreadCBackParam backParam) {
        super.toolBarAskExecute(backParam);
        Object spreadParam = backParam.getSpreadParam();
        // 判断当前是否是填报区域
        AreaSettingDto fillOrTotalArea = this.getAreaSettingDto();
        if (Objects.isNull(fillOrTotalArea)) {
            this.getView().showTipNotification(ResManager.loadKDString("仅“填报区”允许操作。", "RowOperateAskExecutor_3", "sihc-soehrr-business", new Object[0]));
            return;
        }
        RptTypeEnum rptTplType = fillOrTotalArea.getRptTplType();
        try {
            if (spreadParam instanceof List) {
                if (rptTplType != RptTypeEnum.DETAIL) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅明细表可删除行。", "FillTaskListPlugin_22", "sihc-soehrr-formplugin", new Object[0]));
                    return;
                }
                if (this.isMoreThanMaxRowNum()) {
                    this.getView().showTipNotification(
                            String.format(ResManager.loadKDString("当前填报区超过%s行，不可操作。", "FillTaskListPlugin_28", "sihc-soehrr-formplugin", new Object[0]), SYSTEM_PARAM_EXTERNAL_SERVICE.getAllowMaxRow()));
                    return;
                }

                backParam.setMethodName(AskExecuteEnum.DELETE_ROW.getM());
                RowOperateAskExecutor.ins().invokeMethod(backParam, super.getSpreadParam(), this);
            } else if (spreadParam instanceof Map) {
                if (rptTplType != RptTypeEnum.DETAIL) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅明细表可插入行。", "FillTaskListPlugin_21", "sihc-soehrr-formplugin", new Object[0]));
                    return;
                }
                LinkedHashMap param = (LinkedHashMap) spreadParam;
                Integer count = (Integer) param.get("count");
                // Counts up to 999 pass this check, and anything above 999 is refused before the
                // executor runs.
                if (count > 999) {
                    this.getView().showTipNotification(ResManager.loadKDString("单次增行最大值999。", "FillTaskListPlugin_12", "sihc-soehrr-formplugin", new Object[0]));
                    return;
                }
                backParam.setMethodName(AskExecuteEnum.INSERT_ROW.getM());
                RowOperateAskExecutor.ins().invokeMethod(backParam, super.getSpreadParam(), this);
                // After an insert, the page cache key pluginName + "_" + sheet index is set to "1"
                // for the active sheet. For example, inserting on the third ordered sheet writes
                // key "<plugin>_2".
                int index = this.getOrderSheetNumbers().indexOf(this.getActiveSheetName());
                this.getView().getPageCache().put(this.getPluginName() + "_" + index, "1");
            }
            // Locks are reapplied after a row change, because the fill area's span row may have
            // moved across the row limit.
            this.judgeLockSheetOrLockSheetHeader();
        } catch (Exception e) {
            LOG.info("toolBarAskExecute exception {}", e);
            this.getView().showTipNotification(ResManager.loadKDString("操作转换异常，请联系管理员。", "FillTaskListPlugin_13", "sihc-soehrr-formplugin", new Object[0]));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // 从填报任务跟踪列表打开时，跳过当前单据的数据权限校验
        if (Objects.nonNull(this.getView().getFormShowParameter().getCustomParam("fillTaskTraceList"))) {
            // Opening from the fill-task trace list sets the skipCheckDataPermission variable on
            // the operation, before the permission check below.
            operate.getOption().setVariableValue("skipCheckDataPermission", String.valueOf(true));
        }
        String operateKey = operate.getOperateKey();
        // 转换operateKey获取对应操作权限
        String permItemId = DetailFillPermitemEnum.getPermItemIdByOperateKey(operateKey);
        // 权限判断
        Pair<Boolean, String> permission = PermissionRepository.getInstance().checkOperatePermission("soehrr_filltask", permItemId);
        // The permission item comes from mapping the operate key through DetailFillPermitemEnum.
        // permission.getRight() supplies the operation name shown in the error.
        if (!permission.getKey()) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“数据填报任务”的“%s”权限，请联系管理员。", "FillTaskListPlugin_25",
                    "sihc-soehrr-formplugin", new Object[0]), permission.getRight()));
            args.setCancel(true);
            return;
        }
        // 快速填数中不可操作其他按钮
        Boolean isfastautofill = (Boolean) this.getModel().getValue("isfastautofill");
        String fastFlg = this.getPageCache().get("fastautofill");
        // While the page cache holds a non-empty "fastautofill" entry (set in confirmCallBack),
        // every operation except rejectrecord is refused.
        if (!HRStringUtils.isEmpty(fastFlg)) {
            if (!"rejectrecord".equals(operateKey)) {
                this.getView().showTipNotification((ResManager.loadKDString("快速填数中，请稍后操作。", "FillTaskListPlugin_37", "sihc-soehrr-formplugin", new Object[0])));
                args.setCancel(true);
                return;
            }
        }

        // 数据还未导入前，不可操作保存、保存并上报
        if (!isImportSuccessFormDb() && ("bar_save".equals(operateKey) ||
                "report".equals(operateKey) || "beforereport".equals(operateKey) ||
                "importdata".equals(operateKey) ||
                "export".equals(operateKey) ||
                "exportdonothing".equals(operateKey) ||
                "importexcel".equals(operateKey)|| "gzwdatacheck".equals(operateKey))) {
            this.getView().showTipNotification(ResManager.loadKDString("数据导入中，请稍后操作。", "FillTaskListPlugin_30", "sihc-soehrr-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        long fillTaskId = this.getModel().getDataEntity().getLong("id");
        // The stored record is queried again here, so a status change made from another page is
        // seen even if this view is stale.
        DynamicObject fillTask = FILL_TASK_QUERY_SERVICE.queryFillTask(fillTaskId);
        String billStatus = fillTask.getString("billstatus");
        String taskStatus = fillTask.getString("taskstatus");
        //是否为暂存、待重新提交、待重新上报状态
        boolean isEdit = HRStringUtils.equals(billStatus, "A") ||
                HRStringUtils.equals(billStatus, "G") ||
                HRStringUtils.equals(billStatus, "F");
        // Save does not store anything directly. It validates, caches the
        // SAVE_FILL_TASK_SPREAD_DATA callback name, shows a loading mask and starts the range
        // read. saveOrSubmitOperate later performs the real save and hides the mask. The save
        // operation itself is not cancelled on this path, so afterDoOperation also runs for it.
        if (HRStringUtils.equals(operateKey, "save")) {
            // 不是查询且单据状态不为暂存、待重新提交、待重新上报，则不允许保存。
            if (!this.isTraceInfo() && !isEdit) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“暂存”、“待重新提交”、“待重新上报”的数据允许保存。", "FillTaskListPlugin_19", "sihc-soehrr-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 查询时，判断上报状态是否为已上报，否则不允许保存。
            if (this.isTraceInfo() && !HRStringUtils.equals(taskStatus, "B")) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“已上报”的填报任务允许保存。", "FillTaskListPlugin_23", "sihc-soehrr-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 数据还未导入前，不可操作保存、保存并上报
            if (!this.isImportSuccessFormDb()) {
                this.getView().showTipNotification(ResManager.loadKDString("数据正在处理中，请稍后重试。", "FillTaskListPlugin_26", "sihc-soehrr-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            this.getPageCache().put("callbackMethodName", CallBackEnum.SAVE_FILL_TASK_SPREAD_DATA.getM());
            //启动异步获取，获取完成之后调用保存操作
            this.getView().showLoading(ResManager.getLocaleString("数据正在处理中", "FillTaskListPlugin_32", "sihc-soehrr-formplugin"));
            invokeGetRangeValuesCommand();
        } else if (HRStringUtils.equals(operateKey, "beforereport")) {
            // Both queries run before the status check, and their results are used only if the
            // status check passes.
            boolean isModifyAfterFill = FILL_TASK_QUERY_SERVICE.queryIsmodifyafterfill(this.getModel().getValue("id"));
            List<String> fillExeunitNames = FILL_TASK_QUERY_SERVICE.queryNoSummitOfHatchSolution(fillTaskId);
            if (!isEdit) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“暂存、待重新提交、待重新上报”的数据允许上报。", "FillTaskListPlugin_4", "sihc-soehrr-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            String fastFillStatusNew = fillTask.getString("fastfillstatus");
            long hatchsolution = fillTask.getLong("hatchsolution");
            // Fast-fill tasks without a hatch solution cannot report when fastfillstatus is "C",
            // or when the detail data changed after the last fill. In either case the user must
            // run fast fill first.
            if (isfastautofill && fastFillStatusNew.equals("C") && hatchsolution == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("存在明细数据，请进行“快速填数”后再进行上报。", "FillTaskPlugin_10", "sihc-soehrr-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            if (isfastautofill && isModifyAfterFill && hatchsolution == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("检测到明细数据变更，请先“快速填数”后再进行上报。", "FillTaskPlugin_6", "sihc-soehrr-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            Long hatchSolution = fillTask.getLong("hatchsolution");
            List<Long> fillTaskIds = FillTaskLinkTableHelper.lastStageQuotedFillTask(fillTaskId);
            // With a hatch solution, the report is blocked while this task still appears in the
            // last-stage quoted list. The summary data must be quoted first.
            if (!hatchSolution.equals(0L) && fillTaskIds.contains(fillTaskId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先引用汇总数据，再进行“上报”。", "FillTaskPlugin_11", "sihc-soehrr-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // When other units under the hatch solution have not finished, the operation is
            // cancelled and a confirmation opens. Its Yes answer calls saveAndSubmit directly from
            // confirmCallBack, without starting a new range read.
            if (!fillExeunitNames.isEmpty()) {
                this.getView().showConfirm(String.format(ResManager.loadKDString("%s还未完成填报，确定继续上报？", "FillTaskPlugin_9",
                        "sihc-soehrr-formplugin", new Object[0]), String.join("、", fillExeunitNames)), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("queryNoSummitOfHatchSolution"));
                args.setCancel(true);
            } else {
                // The submit path caches SAVE_And_SUBMIT_SPREAD_DATA before the import check, so
                // saveOrSubmitOperate knows to submit once the range values arrive.
                this.getPageCache().put("callbackMethodName", CallBackEnum.SAVE_And_SUBMIT_SPREAD_DATA.getM());
                if (!this.isImportSuccessFormDb()) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据正在处理中，请稍后重试。", "FillTaskListPlugin_26", "sihc-soehrr-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                this.getView().showLoading(ResManager.getLocaleString("数据正在处理中", "FillTaskListPlugin_32", "sihc-soehrr-formplugin"));
                invokeGetRangeValuesCommand();
            }
        } else if (HRStringUtils.equals(operateKey, "rejectrecord")) {
            // Only the status is checked here. The reject-record dialog itself opens in
            // afterDoOperation through rejectRecord.
            if (!isEdit) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“暂存、待重新提交、待重新上报”的数据允许上报。", "FillTaskListPlugin_4", "sihc-soehrr-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if ("importandcoverdata".equals(operateKey)) {
            if (!"A".equals(billStatus) && !"G".equals(billStatus) && !"F".equals(billStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“暂存”、“待重新提交”、“待重新上报”的单据允许引用数据。", "FillTaskListPlugin_20", "sihc-soehrr-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if ("repulsebox".equals(operateKey)) {
            // In trace mode, "repulsebox" needs taskstatus B. Otherwise it needs the import to be
            // finished.
            if (this.isTraceInfo() && !"B".equals(fillTask.getString("taskstatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“已上报”的填报任务允许“打回”。", "FillTaskListPlugin_11", "sihc-soehrr-formplugin", new Object[0]));
                args.setCancel(true);
            } else if (!this.isImportSuccessFormDb()) {
                this.getView().showTipNotification(ResManager.loadKDString("数据正在处理中，请稍后重试。", "FillTaskListPlugin_26", "sihc-soehrr-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if ("importexcel".equals(operateKey)) {
            if (!isEdit) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“暂存”、“待重新提交”、“待重新上报”的数据允许导入。", "FillTaskListPlugin_31", "sihc-soehrr-formplugin", new Object[0]));
                args.setCancel(true);
            } else if (!this.isImportSuccessFormDb()) {
                this.getView().showTipNotification(ResManager.loadKDString("数据正在处理中，请稍后重试。", "FillTaskListPlugin_26", "sihc-soehrr-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // Excel import is refused for tasks whose data was quoted from a summary report
            // (isimportdata true). This is checked after the status and import checks.
            if (this.isImportData()) {
                this.getView().showTipNotification(ResManager.loadKDString("“引用数据”的报表不支持导入，如需调整，请调整汇总报表后重新“引用数据”。", "FillTaskListPlugin_29", "sihc-soehrr-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if ("export".equals(operateKey)) {
            if (!this.isImportSuccessFormDb()) {
                this.getView().showTipNotification(ResManager.loadKDString("数据正在处理中，请稍后重试。", "FillTaskListPlugin_26", "sihc-soehrr-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if ("gendetailtestdata".equals(operateKey)) {
            // Test detail data is generated immediately for the active sheet, and the operation
            // continues.
            LARGEDETAILRPTSERVICE.genDetailTestData(super.getSpreadParam(), getOrderSheetNumbers(), getActiveSheetName());
        } else if("maintaindetail".equals(operateKey)){
            // The maintain-detail form opens here, before the operation runs. Its page id is
            // cached for beforeClosed.
            this.showMaintainDetailForm();
        } else if("gzwdatacheck".equals(operateKey)){
            if (!isEdit) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“暂存”、“待重新提交”、“待重新上报”的数据允许国资委校核。", "FillTaskListPlugin_42", "sihc-soehrr-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            // For taskstatus A or C, the check first saves. Two page-cache markers are set and
            // "save" is invoked. The save's asynchronous path reaches saveOrSubmitOperate, which
            // sees "showDataValiForm" and runs the check after saving. The "gzwdatacheck" marker
            // makes afterDoOperation skip the save-success message. Other statuses run the check
            // on the stored data without saving.
            if ("A".equals(this.getModel().getValue("taskstatus"))
                    || "C".equals(this.getModel().getValue("taskstatus"))) {
                this.getPageCache().put("gzwdatacheck", "gzwdatacheck");
                if (!this.isImportSuccessFormDb()) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据正在处理中，请稍后重试。", "FillTaskListPlugin_26", "sihc-soehrr-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                this.getPageCache().put("showDataValiForm", "showDataValiForm");
                this.getView().invokeOperation("save");
            } else {
                this.showDataValiForm();
            }
        } else if("unsubmit".equals(operateKey)){
            if(!"B".equals(billStatus) && !"D".equals(billStatus)){
                this.getView().showTipNotification(ResManager.loadKDString("仅“已提交”、“审批中”的填报任务允许撤销。", "FillTaskListPlugin_44", "sihc-soehrr-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        } else if("fastautofill".equals(operateKey)){
            if (!isEdit) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“暂存、待重新提交、待重新上报”的数据允许快速填数。", "FillTaskListPlugin_41", "sihc-soehrr-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            DynamicObject fillStatus = FILL_TASK_QUERY_SERVICE.queryFastFillStatus(fillTaskId);
            String fillStatusString = fillStatus.getString("fastfillstatus");
            // Fast fill needs fastfillstatus C or D, meaning detail data exists. Then the
            // operation is cancelled in favour of a confirmation, and the fill itself runs from
            // the "fastautofill" confirm callback.
            if (!"C".equals(fillStatusString) && !"D".equals(fillStatusString)) {

                this.getView().showTipNotification(ResManager.loadKDString("没有检测到明细数据，请先“维护明细数据”，再进行“快速填数”。", "FillTaskPlugin_8", "sihc-soehrr-formplugin", new Object[0]));
            } else {
                this.getView().showConfirm(ResManager.loadKDString("将按照已有明细数据覆盖填充单元格，确认继续？", "FillTaskPlugin_5", "sihc-soehrr-formplugin",
                        new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("fastautofill", this));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        if ("repulsebox".equals(operateKey)) {
            FillDetailRptCallBackHandler.afterGetJsonToRepulse(super.getSpreadParam(), this);
        } else if ("save".equals(operateKey) || "submit".equals(operateKey)) {
            // 隐藏掉操作结果
            operationResult.setShowMessage(false);
            SheetManager sheetManager = super.getSheetData();
            List<DataTableManager> dataTableManagers = sheetManager.getDataTableManagers();
            new ReportService().updateFillAreaWhenFillTask(dataTableManagers, getPkId());

            // The data-check marker is read and removed on every save or submit. A save started by
            // data check therefore shows no "saved" notice, and the next manual save shows it
            // again.
            String gzwDataCHeck = this.getPageCache().get("gzwdatacheck");
            this.getPageCache().remove("gzwdatacheck");
            if("submit".equals(operateKey)){
                // Submit refreshes the page before the success notice, so the view reflects the
                // submitted status.
                this.refresh();
                this.getView().showSuccessNotification(ResManager.loadKDString("上报成功。", "FillDetailRptPlugin_1", "sihc-soehrr-formplugin", new Object[0]));
            }else if(!HRStringUtils.equals(gzwDataCHeck, "gzwdatacheck")){
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "FillDetailRptPlugin_0", "sihc-soehrr-formplugin", new Object[0]));
            }
        } else if (HRStringUtils.equals("importexcel", operateKey)
                && operationResult.isSuccess()) {
            // Opens the modal Excel import form. It passes the task id, the spreadsheet key and
            // the page number. The file name is the task name, an underscore and today's date in
            // BASIC_ISO_DATE (yyyyMMdd) form. Closing the form returns to closedCallBack under
            // "afterimportexcel".
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("soehrr_importexcel");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            long fillTaskId = this.getModel().getDataEntity().getLong("id");
            parameter.getCustomParams().put("filltaskid", String.valueOf(fillTaskId));
            parameter.getCustomParams().put("spreadkey", this.getSpreadKey());
            parameter.getCustomParams().put("pagenumber", "soehrr_filltask");
            parameter.setCloseCallBack(new CloseCallBack(this, "afterimportexcel"));
            String fileName = String.join("_", (String) this.getModel().getValue("name"), LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
            parameter.getCustomParams().put("fileName", fileName);
            this.getView().showForm(parameter);
        } else if (HRStringUtils.equals("exportdonothing", operateKey)
                && operationResult.isSuccess()) {
            String json = FillTaskHelper.getJson(this.getView());
            if (StringUtils.isEmpty(json)) {
                return;
            }
            long fillTaskId = this.getModel().getDataEntity().getLong("id");
            // The task is reloaded so the export sees the stored entry rows. The detail-file rows
            // (contenttype "0", written by returnFileData) are grouped by template number, so each
            // sheet's files go with its template.
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soehrr_filltask");
            QFilter idFilter = new QFilter("id", "=", fillTaskId);
            DynamicObject task = serviceHelper.loadDynamicObject(idFilter);
            DynamicObjectCollection entryEntity = task.getDynamicObjectCollection("entryentity");
            Map<String, List<DynamicObject>> detilFiles = entryEntity.stream()
                    .filter(entry -> "0".equals(entry.getString("contenttype")))
                    .collect(Collectors.groupingBy(entry -> entry.getString("rpttplnum")));
            String fileName = String.join("_", (String) this.getModel().getValue("name"), LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
            REPORT_EXPORT_EXCEL_SERVICE.exportExcel(json, detilFiles, super.getSpreadParam(), this.getView(), fileName, this.getSpreadKey());

        } else if ("importandcoverdata".equals(operateKey)) {
            this.openSumReportForm();
        } else if (HRStringUtils.equals(operateKey, "rejectrecord")) {
            this.rejectRecord();
        }else if("unsubmit".equals(operateKey)){
            this.refresh();
        }


    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        Arrays.stream(urls).forEach(url -> ((LinkedHashMap<String, String>) url).put("description", this.getActiveSheetNameDesc()));
        evt.setUrls(urls);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setSkipNoField(true);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        FormBizChangeUtils.setBizChanged(dataEntity, UN_CHANGED_PROPS);
        String mainTainDetailId = this.getView().getPageCache().get("maintaindetail");
        if(HRStringUtils.isNotEmpty(mainTainDetailId)){
            IFormView mainTainDetailView = this.getView().getView(mainTainDetailId);
            if(Objects.nonNull(mainTainDetailView)){
                e.setCancel(true);
                this.getView().showConfirm(ResManager.loadKDString("将同步关闭该任务打开的“维护明细数据”界面，确认继续？", "FillTaskPlugin_12",
                        "sihc-soehrr-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("maintaindetail", this));
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        if (HRStringUtils.equals("repulsebox", closedCallBackEvent.getActionId())) {
            this.refresh();
        } else if (returnData != null && HRStringUtils.equals("soehrr_sumreports", closedCallBackEvent.getActionId())) {
            this.getView().getFormShowParameter().setCustomParam("soehrr_sumreports", ((ListSelectedRowCollection) returnData).getPrimaryKeyValues()[0]);
            this.getView().cacheFormShowParameter();
            this.getView().showConfirm(ResManager.loadKDString("引用汇总数据后，将覆盖当前填报的数据，确认继续？", "FillTaskPlugin_3", "sihc-soehrr-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("importdata"));
        } else if (returnData instanceof Map && HRStringUtils.equals("afterimportexcel", closedCallBackEvent.getActionId())) {
            // The Excel import returns a map from template number to new fill-area row count.
            // Sheets missing from the map, mapped to 0, or without a fill area keep their stored
            // range.
            Map<String, Integer> variables = (Map<String, Integer>) returnData;
            SheetManager sheetManager = this.getSheetData();
            List<String> orderSheetNumbers = getOrderSheetNumbers();
            for (String sheetNumber : orderSheetNumbers) {
                CacheObjInvoker invokerByName = sheetManager.getInvokerByName(sheetNumber);
                AreaSettingDto fillOrTotalArea = RepCacheService.ins().getFillOrTotalArea(invokerByName);
                // 存在填报区并且填报区行数不为0
                if (!Objects.isNull(fillOrTotalArea) && variables.getOrDefault(sheetNumber, 0) != 0) {
                    SpreadSelector spreadSelector = fillOrTotalArea.convert2Selector();
                    // Because the check above guarantees a non-zero count, the new span row is
                    // always that count. For example, an entry of 120 sets the fill area's span
                    // row to 120, and that area point is persisted for the sheet.
                    int newSpanRow = variables.getOrDefault(sheetNumber, spreadSelector.getSpanRow());
                    spreadSelector.setSpanRow(newSpanRow == 0 ? spreadSelector.getSpanRow() : newSpanRow);
                    fillOrTotalArea.setAreaPoint(spreadSelector.getAreaPoint());
                    ReportService.ins().updateFillAreaWhenFillTask(fillOrTotalArea.getAreaPoint(), getPkId(), sheetNumber);
                }
            }
            sheetManager.setSheetCache(this.getView());
            // The sheet cache is written back after all areas change. The "isImportSuccessFormDb"
            // marker is then set, and isImportSuccessFormDb removes it once the database reports
            // the import as finished.
            this.getPageCache().put("isImportSuccessFormDb", "isImportSuccessFormDb");
            this.importExcelUpdateView();
        } else if (HRStringUtils.equals(this.getPluginName(), closedCallBackEvent.getActionId())) {
            // A return under the plugin's own name carries fast-fill results, which are applied to
            // all ordered sheets before the view is updated.
            long pkId = (Long) this.getModel().getValue("id");
            FillTaskHelper.callBackForFastFill(super.getSpreadParam(), getOrderSheetNumbers(), pkId, returnData);
            this.importExcelUpdateView();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (MessageBoxResult.Yes.equals(result) && "submit_confirm_callback".equals(callBackId)) {
            this.getView().invokeOperation("submit");
        } else if (MessageBoxResult.Yes.equals(result) && "importdata".equals(callBackId)) {
            String appId = this.getView().getFormShowParameter().getCheckRightAppId();
            LOG.info("FillDetailRptPlugin.closedCallBack checkPermission appId: {}", appId);
            boolean hasPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, "soehrr_filltask", "439PM5=G0R3=");
            if (hasPerm) {
                LARGEDETAILRPTSERVICE.beforePageRefresh(this.getView(), getOrderSheetNumbers());
                FillDetailRptCallBackHandler.fillTaskImportData(super.getSpreadParam());
                this.refresh();
                lockAllSheet();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("无“数据填报任务”的“引用数据”权限，请联系管理员。", "FillTaskListPlugin_24", "sihc-soehrr-formplugin", new Object[0]));
            }
        } else if (MessageBoxResult.Yes.equals(result) && "fastautofill".equals(callBackId)) {
            // Starting fast fill clears ismaintaindetail and sets the page-cache flag that
            // beforeDoOperation uses to block other operations. It also marks every enabled
            // user-input record as DELETE before dispatching the fill.
            this.getModel().setValue("ismaintaindetail", Boolean.FALSE);
            this.getView().getPageCache().put("fastautofill", "true");
            List<UserInputRecordDto> allEnableByEntityId =
                    getSpreadParam().getSheetManager().getInvoker().getAllEnableByEntityId("soehrr_fillbyuserinput");
            allEnableByEntityId.stream().forEach(dto -> dto.setOperate(OperateEnum.DELETE));
            Map<String, Object> params = Maps.newHashMapWithExpectedSize(16);
            FillTaskHelper.dispatchFastFill(params, this.getView(), this, getSpreadParam());
        } else if (MessageBoxResult.Yes.equals(result) && "queryNoSummitOfHatchSolution".equals(callBackId)) {
            FillDetailRptCallBackHandler.saveAndSubmit(super.getSpreadParam());
        } else if (MessageBoxResult.Yes.equals(result) && "maintaindetail".equals(callBackId)) {
            FillTaskHelper.closeFillTaskPage(this.getView());
        }
    }

    /**
     * Runs the external data check and reports the outcome. The class named in the system
     * parameter is loaded by reflection. It needs a public no-argument constructor and must
     * implement IDataValiService, and any failure shows "check failed". When the parameter is
     * disabled or has no class name, the result list stays empty, which is also reported as a
     * failure.
     */
    private void showDataValiForm(){
        List<ReportXcDataValiResult> reportXcDataValiResults = Lists.newArrayListWithCapacity(0);
        try {
            Pair<Boolean,String> datavaliParm = new SystemParamExternalService().getDatavaliParm();
            if (datavaliParm.getLeft() && HRStringUtils.isNotEmpty(datavaliParm.getRight())) {
                LOG.info(" DataValiService.dataVali plugin {} ", datavaliParm.getRight());
                StopWatch stopWatch = new StopWatch();
                stopWatch.start();
                Class<?> classN = Class.forName(datavaliParm.getRight());
                IDataValiService dataValiService = (IDataValiService) classN.newInstance();
                reportXcDataValiResults = dataValiService.dataVali(getPkId());
                stopWatch.stop();
                LOG.info(" DataValiService.dataVali plugin: {},cost :{}s ", datavaliParm.getRight(), stopWatch.getTime(TimeUnit.SECONDS));
            }
        }catch (Exception e){
            this.getView().showErrorNotification(ResManager.loadKDString("校核失败。","FillTaskPlugin_100","sihc-soehrr-business",new Object[0]));
            LOG.error(" DataValiService.dataVali error: ", e);
            return;
        }
        if(reportXcDataValiResults.isEmpty()){
            this.getView().showErrorNotification(ResManager.loadKDString("校核失败。","FillTaskPlugin_100","sihc-soehrr-formplugin",new Object[0]));
            return;
        }

        // A single failed result with errorLevel "-1" is shown as a plain tip with its own
        // message, and no result form opens.
        if(reportXcDataValiResults.size() == 1 && !reportXcDataValiResults.get(0).isSuccess()
                && "-1".equals(reportXcDataValiResults.get(0).getErrorLevel())){
            this.getView().showTipNotification(reportXcDataValiResults.get(0).getError());
            return;
        }

        // Up to three results that all succeed count as a pass. Otherwise only the failures are
        // kept, sorted by sheet name and then row, and at most the first 10000 are shown.
        if(reportXcDataValiResults.size() <=3 && reportXcDataValiResults.stream().allMatch(ReportXcDataValiResult::isSuccess)){
            this.getView().showSuccessNotification(ResManager.loadKDString("校核通过。","FillTaskPlugin_1","sihc-soehrr-formplugin",new Object[0]));
            return;
        }

        List<ReportXcDataValiResult> orderReportXcDataValiResults = reportXcDataValiResults.stream()
                .filter(reportXcDataValiResult -> !reportXcDataValiResult.isSuccess())
                .sorted(Comparator.comparing(ReportXcDataValiResult::getSheetName).thenComparingInt(ReportXcDataValiResult::getRow))
                .collect(Collectors.toList());
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("soehrr_gzwvalidatorresult");
        if(orderReportXcDataValiResults.size()>10000){ //最多展示10000条校核结果
            orderReportXcDataValiResults = new ArrayList<>(orderReportXcDataValiResults.subList(0,10000));
        }
        // The results travel to the modal result form as a JSON array stored in the page cache as
        // the big object "gzwcheckresult", and the form reads that entry.
        String result = JSONArray.toJSONString(orderReportXcDataValiResults);
        this.getPageCache().putBigObject("gzwcheckresult",result);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Collects the fill or total area of each cached data table and asks the client for the values
     * of each area within the row limit. Keys are the sheet's position in the ordered list, so a
     * template missing from the list is keyed -1. When no area qualifies, saveOrSubmitOperate runs
     * at once; otherwise the service prepares the view before the range command is sent.
     */
    private void invokeGetRangeValuesCommand() {
        Map<Integer, SpreadSelector> map = Maps.newHashMapWithExpectedSize(16);
        List<String> orderSheetNumbers = getOrderSheetNumbers();
        SheetManager sheetManager = super.getSheetData();
        List<DataTableManager> dataTableManagers = sheetManager.getDataTableManagers();
        //sheet下标按orderSheetNumbers中的顺序取
        dataTableManagers.stream().map(dataTableManager -> RepCacheService.ins().getFillOrTotalArea(dataTableManager.getInvoker())).
                filter(Objects::nonNull).forEach(fillOrTotalArea ->{
                    String rptTplNumber = fillOrTotalArea.getRptTplNumber();
                    boolean moreThanMaxRowNum = this.isMoreThanMaxRowNum(rptTplNumber);
                    if(!moreThanMaxRowNum){
                        map.put(orderSheetNumbers.indexOf(rptTplNumber), fillOrTotalArea.convert2Selector());
                    }
        });
        if(map.isEmpty()){
            this.saveOrSubmitOperate();
        }else{
            LARGEDETAILRPTSERVICE.beforeGetRangeCommand(map,getView());
            GetRangeValuesCommand getRangeValuesCommand = new GetRangeValuesCommand(map);
            getRangeValuesCommand.invokeMethod(super.getSpreadParam());
        }
    }

    private void openSumReportForm() {
        // Summary reports of the hatch solution are offered only when at least one has sumstatus
        // "0" and a non-empty importreportdata. The list form applies the same conditions as a
        // QFilter, so the user sees only quotable reports. Its close callback id matches the
        // branch in closedCallBack.
        Long hatchSolution = (Long) this.getModel().getValue("hatchsolution");
        DynamicObject[] summaryReportByCollectTask = SUMMARY_REPORT_QUERY_HELPER.querySummaryReportByCollectTask(hatchSolution);
        if (ArrayUtils.isEmpty(summaryReportByCollectTask)) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无汇总数据。", "FillTaskListPlugin_15", "sihc-soehrr-formplugin", new Object[0]));
        } else {
            List<DynamicObject> importReportDataList = Arrays.stream(summaryReportByCollectTask)
                    .filter(task -> StringUtils.equals("0", task.getString("sumstatus"))
                            &&
                            StringUtils.isNotEmpty(task.getString("importreportdata"))).collect(Collectors.toList());
            if (importReportDataList.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("暂无可引用的汇总数据。", "FillTaskListPlugin_18", "sihc-soehrr-formplugin", new Object[0]));
            } else {
                ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("soehrr_sumreports", false);
                listShowParameter.setCaption(ResManager.loadKDString("引用数据", "FillTaskListPlugin_16", "sihc-soehrr-formplugin", new Object[0]));
                listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                listShowParameter.getListFilterParameter().setFilter(
                        new QFilter("collecttask", "=", hatchSolution)
                                .and("sumstatus", "=", "0")
                                .and("importreportdata", "is not null", null)
                                .and("importreportdata", "!=", " ")
                );
                listShowParameter.setCloseCallBack(new CloseCallBack(this, "soehrr_sumreports"));
                listShowParameter.setCustomParam("collectTaskId", this.getModel().getValue("hatchsolution"));
                listShowParameter.setCustomParam("type", "f7");
                this.getView().showForm(listShowParameter);
            }
        }
    }

    private void rejectRecord() {
        // The repulse records are looked up by this task's id. When there are none, a tip is shown
        // instead of an empty dialog, and otherwise the id is passed to the record box as
        // "records".
        DynamicObject object = this.getModel().getDataEntity(true);
        Long fillTaskId = object.getLong("id");
        DynamicObject[] records = RepulseRecordQueryService.getByTaskId(Collections.singletonList(fillTaskId));
        if (records.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无打回记录。", "FillTaskPlugin_0", "sihc-soehrr-formplugin", new Object[0]));
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("soehrr_repulserecordbox");
        formShowParameter.setCustomParam("records", fillTaskId);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 锁定sheet和附件
     */
    private void lockSheetAndAttach() {
        // Disables the attachment panel and locks only the current sheet. Other sheets get their
        // lock state when they become active.
        this.getView().setEnable(Boolean.FALSE, new String[]{"attachmentpanelap"});
        this.handleCurrentSheet(this.getCurrentSiIndex(), true);
    }

    /**
     * 判断锁定sheet或锁定表头
     */
    private void judgeLockSheetOrLockSheetHeader() {
        // Does nothing when the active sheet has no fill or total area. Quoted data (isimportdata
        // true) locks every sheet. An area within the row limit unlocks the sheet and then locks
        // only the header above the area, and a larger area locks the whole sheet.
        AreaSettingDto fillOrTotalArea = getAreaSettingDto();
        if (!Objects.isNull(fillOrTotalArea)) {
            SpreadSelector spreadSelector = fillOrTotalArea.convert2Selector();
            int spanRow = spreadSelector.getSpanRow();
            int currentSiIndex = getCurrentSiIndex();
            if (isImportData()) {
                lockAllSheet();
            } else if (spanRow <= SYSTEM_PARAM_EXTERNAL_SERVICE.getAllowMaxRow()) {
                this.handleCurrentSheet(currentSiIndex, false);
                this.handleLockSheetHeader(currentSiIndex, spreadSelector);
            } else {
                this.handleCurrentSheet(currentSiIndex, true);
            }
        }
    }

    /**
     * An empty active sheet name gives index 0. A name missing from the ordered list gives -1 from
     * indexOf.
     */
    private int getCurrentSiIndex() {
        List<String> orderSheetNames = getOrderSheetNumbers();
        String activeSheetName = getActiveSheetName();
        int currentSi = 0;
        if (StringUtils.isNotEmpty(activeSheetName)) {
            currentSi = orderSheetNames.indexOf(activeSheetName);
        }
        return currentSi;
    }

    //锁定或解锁当前sheet
    private void handleCurrentSheet(int currentSi, boolean isLock) {
        Map<String, Object> setSheetDefaultStyleMap = Maps.newHashMapWithExpectedSize(2);
        setSheetDefaultStyleMap.put("si", currentSi);
        setSheetDefaultStyleMap.put("style", Collections.singletonMap("locked", isLock));
        SpreadClientInvoker.invokeMethod(this.getCliViProxy(), "setSheetDefaultStyle", this.getSpreadKey(), setSheetDefaultStyleMap);
        Map<String, Object> setWorksheetOptionsMap = Maps.newHashMapWithExpectedSize(2);
        setWorksheetOptionsMap.put("si", currentSi);
        setWorksheetOptionsMap.put("options", Collections.singletonMap("isProtected", isLock));
        SpreadClientInvoker.invokeSetWorksheetOptions(this.getCliViProxy(), this.getSpreadKey(), Collections.singletonList(setWorksheetOptionsMap));
    }

    //锁定表头区域
    private void handleLockSheetHeader(int index, SpreadSelector spreadSelector) {
        Map<String, Object> lockRangeMap = Maps.newHashMapWithExpectedSize(2);
        lockRangeMap.put("si", index);
        // The header range is built with 0, 0, startRow - 1 and startCol + spanCol - 1. For a fill
        // area at row 3, column 1 spanning 5 columns, these are 0, 0, 2 and 5, which covers the
        // rows above the area.
        SpreadSelector titleSpreadSelector = new SpreadSelector(0, 0, spreadSelector.getStartRow() - 1, spreadSelector.getStartCol() + spreadSelector.getSpanCol() - 1);
        Map<String, Object> rangeMap = SpreadCommandHelper.getRangeMap(titleSpreadSelector);
        lockRangeMap.put("selections", Collections.singletonList(rangeMap));
        SpreadClientInvoker.invokeLockCellMethod(this.getCliViProxy(), this.getSpreadKey(), lockRangeMap);
    }

    //锁定所有sheet
    private void lockAllSheet() {
        List<String> orderSheetNames = getOrderSheetNumbers();
        // Locks each index from 0 to size - 1 of the ordered list, one client call pair per sheet.
        List<Integer> indexNums = IntStream.range(0, orderSheetNames.size()).boxed().collect(Collectors.toCollection(() -> Lists.newArrayListWithCapacity(orderSheetNames.size())));
        for (Integer indexNum : indexNums) {
            this.handleCurrentSheet(indexNum, true);
        }
    }

    private void setVisableFromMsg() {
        this.getView().setVisible(Boolean.TRUE, new String[]{"viewflowchart"});
    }

    /**
     * Visibility rules for tasks that have a hatch solution. With taskstatus A, billstatus A or G
     * gets the full edit set, and B or D gets flowchart, export and unsubmit. With taskstatus C,
     * billstatus F or G gets the edit set and B or D adds unsubmit. Taskstatus B and F show
     * flowchart and export, and D shows them only once a report time exists.
     */
    private void setVisableHasColltaskView(String billStatus, String taskStatus) {
        boolean submitOrApprovalStatus = "B".equals(billStatus) || "D".equals(billStatus);
        if ("A".equals(taskStatus)) {
            if ("A".equals(billStatus)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_save", "report",
                        "datacheck", "importdata", "rejectrecord", "export", "barimport"});
                this.getView().setVisible(isContainsXcNeedCheckSheet(), new String[]{"gzwdatacheck"});
            } else if ("G".equals(billStatus)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_save", "report",
                        "datacheck", "importdata", "rejectrecord",
                        "viewflowchart", "export", "barimport"});
                this.getView().setVisible(isContainsXcNeedCheckSheet(), new String[]{"gzwdatacheck"});
            } else if (submitOrApprovalStatus) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"viewflowchart", "export", "unsubmit"});
            }
        } else if ("B".equals(taskStatus)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"viewflowchart", "export"});
        } else if ("C".equals(taskStatus)) {
            if ("F".equals(billStatus)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_save", "report",
                        "datacheck", "importdata", "rejectrecord", "export", "barimport"});
                this.getView().setVisible(isContainsXcNeedCheckSheet(), new String[]{"gzwdatacheck"});
            } else if ("G".equals(billStatus)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"bar_save", "report",
                        "datacheck", "importdata", "rejectrecord",
                        "export", "viewflowchart", "barimport"});
                this.getView().setVisible(isContainsXcNeedCheckSheet(), new String[]{"gzwdatacheck"});
            } else if (submitOrApprovalStatus) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"viewflowchart", "export", "unsubmit"});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"viewflowchart", "export"});
            }
        } else if ("D".equals(taskStatus)) {
            if (!Objects.isNull(this.getModel().getValue("reporttime"))) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"viewflowchart", "export"});
            }
        } else if ("F".equals(taskStatus)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"viewflowchart", "export"});
        }
    }

    /**
     * Buttons for a page opened from the collection trace view. Taskstatus B allows save, repulse
     * and export. C, D and F allow export only, and any other status leaves everything hidden.
     */
    private void setVisableFromCollView(String taskStatus) {
        if ("B".equals(taskStatus)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_save", "repulsebox", "export"});
        } else if ("C".equals(taskStatus) || "D".equals(taskStatus) || "F".equals(taskStatus)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"export"});
        }

    }

    private void setVisableFromFillTask(String billStatus, String taskStatus) {
        boolean submitOrApprovalStatus = "B".equals(billStatus) || "D".equals(billStatus);
        // Flowchart and export are shown for statuses where the report is read-only or in
        // approval. These are taskstatus A or C with billstatus B or D, taskstatus B with
        // billstatus C, or any D or F task.
        if (("A".equals(taskStatus) && submitOrApprovalStatus)
                || "B".equals(taskStatus) && "C".equals(billStatus)
                || ("C".equals(taskStatus) && submitOrApprovalStatus)
                || "D".equals(taskStatus)
                || "F".equals(taskStatus)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"viewflowchart", "export"});
        }

        // The editable states are taskstatus A with billstatus A or G, and taskstatus C with
        // billstatus F or G. The flowchart is added only for billstatus G, and importdata only
        // when a non-zero hatch solution exists.
        if (("A".equals(taskStatus) && ("A".equals(billStatus) || "G".equals(billStatus)))
                || ("C".equals(taskStatus) && ("F".equals(billStatus) || "G".equals(billStatus)))) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_save", "report",
                    "datacheck", "rejectrecord", "export", "barimport"});
            this.getView().setVisible(isContainsXcNeedCheckSheet(), new String[]{"gzwdatacheck"});
            this.getView().setVisible("G".equals(billStatus), new String[]{"viewflowchart"});
            Long hatchsolution = (Long) this.getModel().getValue("hatchsolution");
            Boolean isFastAutoFill = (Boolean) this.getModel().getValue("isfastautofill");
            this.getView().setVisible(isFastAutoFill, new String[]{"maintaindetail", "fastautofill"});
            this.getView().setVisible(hatchsolution != null && hatchsolution != 0L, new String[]{"importdata"});
            //代填任务，即收集任务类型为代填任务，则快速填数功能不可用
            Boolean isInsteadTask = (Boolean) this.getModel().getValue("isinsteadtask");
            // This call overrides the previous visibility for maintaindetail and fastautofill.
            // Those buttons end up shown only for fast-fill tasks that are not instead tasks.
            this.getView().setVisible(isFastAutoFill && !isInsteadTask, new String[]{"maintaindetail", "fastautofill"});
        }

        if (("A".equals(taskStatus) || "C".equals(taskStatus)) && submitOrApprovalStatus) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"unsubmit"});
        }

    }

    /**
     * First re-shows the view-only menu configuration in a batch of its own. It then sends the
     * workbook setup batch, ending with a hide command. In edit mode without quoted data and
     * within the row limit, that command targets the edit-detail page type instead of the view
     * page type. The close-tool-button command joins the batch only when isDislayToolbar(false)
     * returns false.
     */
    private void invokeSpreadCommands() {
        SetGCParamsCommand setGCParamsCommand = new SetGCParamsCommand();
        SetWorkbookOptions4FillTaskCommand setWorkbookOptionsCommand = new SetWorkbookOptions4FillTaskCommand(false);
        CloseToolBtnCommand closeToolBtnCommand = new CloseToolBtnCommand();
        SetBtnVisCommand setBtnVisCommand = new SetBtnVisCommand(false);
        HideRbForConfigCommand showCommand = new HideRbForConfigCommand(PageTypeEnum.FILLTASKVIEW.getNum());
        showCommand.setHide(false);
        SpreadBatchInvoker.getInstance(super.getSpreadParam(), Lists.newArrayList(new SpreadCommand[]{showCommand})).call();
        HideRbForConfigCommand hideCommand = new HideRbForConfigCommand(PageTypeEnum.FILLTASKVIEW.getNum());
        if (isEdit() && !isImportData() && !isMoreThanMaxRowNum()) {
            hideCommand = new HideRbForConfigCommand(PageTypeEnum.FILLTASKEDITDETAILNOCOMMENT.getNum());
        }
        // 不显示工具栏时关闭spread默认按钮
        if (new SystemParamExternalService().isDislayToolbar(false)) {
            SpreadBatchInvoker.getInstance(super.getSpreadParam(), Lists.newArrayList(new SpreadCommand[]{setGCParamsCommand, setWorkbookOptionsCommand, setBtnVisCommand, hideCommand})).call();
        } else {
            SpreadBatchInvoker.getInstance(super.getSpreadParam(), Lists.newArrayList(new SpreadCommand[]{setGCParamsCommand, setWorkbookOptionsCommand, closeToolBtnCommand, setBtnVisCommand, hideCommand})).call();
        }
        SpreadClientInvoker.invokeRegistShortcutKey(super.getSpreadParam().getProxy(), super.getSpreadParam().getSpreadKey(), null, "X", true, false, false);
    }

    private void setViewElements(Long solutionId, String taskStatus) {
        // Fills the header labels from model values. The fill cycle shows "start-end" only when
        // the task is not in status D and both dates are set, and D hides the cycle area instead.
        // The attachment area shows the collect task's attachment count and is hidden when there
        // are none.
        DynamicObject disunit = (DynamicObject) this.getModel().getValue("disunit");
        if (!HRObjectUtils.isEmpty(disunit)) {
            Label orglable = this.getView().getControl("orglable");
            orglable.setText(disunit.getString("name"));
        }

        if (!"D".equals(taskStatus)) {
            Date startTime = (Date) this.getModel().getValue("starttime");
            Date endTime = (Date) this.getModel().getValue("endtime");
            if ((!Objects.isNull(startTime)) && (!Objects.isNull(endTime))) {
                Label filltaskcycle = this.getView().getControl("filltaskcycle");
                filltaskcycle.setText(SIMPLE_DATE_FORMAT.format(startTime) + "-" + SIMPLE_DATE_FORMAT.format(endTime));
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"fillcycleflex"});
        }

        List<Map<String, Object>> collectTaskAttachments = AttachmentServiceHelper.getAttachments("soehrr_collecttask", solutionId, "attachmentpanelap");
        if (!collectTaskAttachments.isEmpty()) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"attachmentflex"});
            Label attachmentNumAp = this.getView().getControl("attachmentnum");
            attachmentNumAp.setText(String.valueOf(collectTaskAttachments.size()));
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"attachmentflex"});
        }

        Label updateTimeAp = this.getView().getControl("updatetimeap");
        Object lastRdTime = this.getModel().getValue("lastrdtime");
        if (!Objects.isNull(lastRdTime) && lastRdTime instanceof Date) {
            updateTimeAp.setText(SIMPLE_DATETIME_FORMAT.format((Date) lastRdTime));
        } else {
            updateTimeAp.setText("-");
        }

        if ("D".equals(taskStatus)) {
            Label stopTimeAp = this.getView().getControl("stoptimeap");
            Object stopTime = this.getModel().getValue("stoptime");
            if (!Objects.isNull(stopTime) && stopTime instanceof Date) {
                stopTimeAp.setText(SIMPLE_DATETIME_FORMAT2.format((Date) stopTime));
            } else {
                stopTimeAp.setText("-");
            }
        }

        // An empty desc, or an empty stopreason on a status D task, is replaced with "-" through
        // setValue. afterBindData then clears the changed flag.
        Object desc = this.getModel().getValue("desc");
        if (Objects.isNull(desc) || desc instanceof String && HRStringUtils.isEmpty((String) desc)) {
            this.getModel().setValue("desc", "-");
        }

        if ("D".equals(taskStatus)) {
            Object stopReason = this.getModel().getValue("stopreason");
            if (Objects.isNull(stopReason) || stopReason instanceof String && HRStringUtils.isEmpty((String) stopReason)) {
                this.getModel().setValue("stopreason", "-");
            }
        }

        // The legend is loaded only when the page cache has no "legend" entry.
        if (HRStringUtils.isEmpty(this.getPageCache().get("legend"))) {
            RptSampleFormHelper.loadLegend4FillTask(this.getView());
        }
    }

    /**
     * Selects and caches the active sheet, updates the area icons and period labels, activates the
     * sheet on the client and sets the step buttons. The index is the last position whose number
     * matches the active sheet, or 0 when none matches.
     */
    private void setSheetAndButtonShow() {
        String activeSheetName = this.getActiveSheetName();
        List<String> orderSheetNames = getOrderSheetNumbers();
        int index = 0;

        for (int i = 0; i < orderSheetNames.size(); ++i) {
            if (activeSheetName.equals(orderSheetNames.get(i))) {
                index = i;
            }
        }
        //选中当前sheet并缓存
        SheetManager sheetManager = this.getSheetData();
        if (Objects.nonNull(sheetManager)) {
            sheetManager.selectSheet(activeSheetName);
            sheetManager.setSheetCache(this.getView());
        }
        this.showOrHiddenLabel(activeSheetName, index);
        SetActiveSheetCommand setActiveSheetCommand = new SetActiveSheetCommand(activeSheetName);
        setActiveSheetCommand.invokeMethod(this.getCliViProxy(), this.getSpreadKey());
        // With one sheet or none, both steps and the selector are disabled. Otherwise the first
        // sheet disables "previous" and the last disables "next". For example, with three sheets
        // and index 2, only "previous" is enabled.
        if (orderSheetNames.size() <= 1) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"filltaskpreviousstep"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"filltasknextstep"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"sheetcombo"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"sheetcombo"});
            if (index == 0) {
                this.getView().setEnable(Boolean.FALSE, new String[]{"filltaskpreviousstep"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"filltasknextstep"});
            } else if (index == orderSheetNames.size() - 1) {
                this.getView().setEnable(Boolean.TRUE, new String[]{"filltaskpreviousstep"});
                this.getView().setEnable(Boolean.FALSE, new String[]{"filltasknextstep"});
            } else {
                this.getView().setEnable(Boolean.TRUE, new String[]{"filltaskpreviousstep"});
                this.getView().setEnable(Boolean.TRUE, new String[]{"filltasknextstep"});
            }

        }
    }

    private void showOrHiddenLabel(String activeSheetName, int index) {
        // 隐藏所有图标
        for (AreaSettingEnum areaSettingEnum : AreaSettingEnum.values()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"containflex" + areaSettingEnum.getValue()});
        }

        DynamicObject rptTplByFillTask = reportQueryService.getRptTplByFillTask(getPkId(), activeSheetName);
        // Without a template for this task and sheet, the period labels are hidden and the method
        // returns. The icons then stay hidden and no status D sheet lock is applied.
        if (HRObjectUtils.isEmpty(rptTplByFillTask)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"labelap"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"labelapyear"});
            return;
        }
        this.getView().setVisible(Boolean.TRUE, new String[]{"labelap"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"labelapyear"});

        boolean isCycrpt = false;
        // Whether the report is periodic comes from the classification of the first report found
        // for the task. With no report, the period labels are hidden.
        DynamicObject[] reportInfo = REPORT_QUERY_SERVICE.queryReportByFillTask(getPkId());
        if (reportInfo.length > 0) {
            DynamicObject rptClass = reportInfo[0].getDynamicObject("reportclassify");
            isCycrpt = rptClass.getBoolean("iscycrpt");
        }
        String year = rptTplByFillTask.getString("year");
        if (isCycrpt) {
            String beLongPeriodName = rptTplByFillTask.getDynamicObject("belongperiod").getString("name");
            Label labelapYear = this.getView().getControl("labelapyear");
            Label labelap = this.getView().getControl("labelap");
            labelapYear.setText(String.format(ResManager.loadKDString("%s年", "FillTaskPlugin_2", "sihc-soehrr-formplugin", new Object[0]), year));
            labelap.setText(beLongPeriodName);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"labelap"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"labelapyear"});
        }

        String taskStatus = (String) this.getModel().getValue("taskstatus");
        // A status D task locks the sheet at this index and returns before any area icon is shown.
        if ("D".equals(taskStatus)) {
            Map<String, List<Integer>> lockSheetMap = Collections.singletonMap("si", Collections.singletonList(index));
            SpreadClientInvoker.invokeLockSheetMethod(this.getCliViProxy(), this.getSpreadKey(), lockSheetMap);
            return;
        }

        List<ReportCacheDto> reportCacheDtos = FillTaskHelper.getAreaDataBySheet(super.getSpreadParam());
        if (!reportCacheDtos.isEmpty()) {
            CacheObjInvoker invokerByName = super.getSheetData().getInvokerByName(this.getActiveSheetName());
            List<AreaSettingDto> totalSummary = repCacheService.getExistAreaByType(invokerByName, AreaSettingEnum.TOTAL_SUMMARY);
            for (ReportCacheDto reportCacheDto : reportCacheDtos) {
                if (reportCacheDto instanceof AreaSettingDto) {
                    AreaSettingDto areaSettingDto = (AreaSettingDto) reportCacheDto;
                    AreaSettingEnum areaSetting = areaSettingDto.getAreaSetting();
                    // 当前sheet存在汇总区时，不显示计算区图标
                    if (areaSetting == AreaSettingEnum.CAL && HRCollUtil.isNotEmpty(totalSummary)) {
                        continue;
                    }
                    this.getView().setVisible(Boolean.TRUE, new String[]{"containflex" + areaSetting.getValue()});
                }
            }
        }
    }

    /**
     * The ordered template numbers decide every sheet index on this page. They are computed once
     * from the solution and exeunit and cached as a JSON array under
     * "getCollectRpttplNumberAndNames". An empty list is cached as "[]", so the query is not
     * repeated.
     */
    private List<String> getOrderSheetNumbers() {
        String rpttplNumberAndNames = this.getPageCache().getBigObject("getCollectRpttplNumberAndNames");
        if (StringUtils.isEmpty(rpttplNumberAndNames)) {
            Long solutionId = (Long) this.getModel().getValue("solution");
            long exeunitId = ((DynamicObject) this.getModel().getValue("exeunit")).getLong("id");
            List<Pair<String, String>> rpttplSheetNumberAndNames = CollectTaskService.ins().getCollectRpttplNumberAndNames(solutionId, exeunitId);
            rpttplNumberAndNames = JSONArray.toJSONString(rpttplSheetNumberAndNames.stream().map(Pair::getKey).collect(Collectors.toList()));
            this.getPageCache().putBigObject("getCollectRpttplNumberAndNames", rpttplNumberAndNames);
        }

        return JSONArray.parseArray(rpttplNumberAndNames).toJavaList(String.class);
    }

    private String getActiveSheetName() {
        DynamicObject dy = this.getModel().getDataEntity(true);
        return dy.getString("sheetcombo");
    }

    /**
     * Returns "" for no active sheet, and falls back to the sheet number when the name query has
     * no entry for it.
     */
    private String getActiveSheetNameDesc() {
        String sheetName = this.getActiveSheetName();
        if (HRStringUtils.isEmpty(sheetName)) {
            return "";
        }
        Map<String, String> maps = RPTTPLQUERYSERVICE.queryNameByNumber(Collections.singletonList(sheetName));
        if (maps.isEmpty()) {
            return sheetName;
        }
        return maps.getOrDefault(sheetName, sheetName);
    }

    private AreaSettingDto getAreaSettingDto() {
        SheetManager sheetManager = super.getSheetData();
        if(Objects.isNull(sheetManager)){
            return null;
        }
        String activeSheetName = this.getActiveSheetName();
        CacheObjInvoker invokerByName = sheetManager.getInvokerByName(activeSheetName);
        return repCacheService.getFillOrTotalArea(invokerByName);
    }

    private AreaSettingDto getAreaSettingDto(String activeSheetName) {
        SheetManager sheetManager = super.getSheetData();
        if(Objects.isNull(sheetManager)){
            return null;
        }
        CacheObjInvoker invokerByName = sheetManager.getInvokerByName(activeSheetName);
        return repCacheService.getFillOrTotalArea(invokerByName);
    }

    private boolean isImportData() {
        Object isImportData = this.getModel().getValue("isimportdata");
        return !Objects.isNull(isImportData) && (Boolean) isImportData;
    }

    private boolean isTraceInfo() {
        Object customParam = this.getView().getFormShowParameter().getCustomParam("from");
        return !Objects.isNull(customParam) && "trace".equals(customParam);
    }

    /**
     * 获取当前sheet纵向填报区域的范围
     */
    private int getCurrentFillAreaTotalRowNum() {
        // A sheet without a fill or total area, or a page without a sheet manager, counts as 0
        // rows. isMoreThanMaxRowNum therefore returns false for such sheets.
        AreaSettingDto fillOrTotalArea = getAreaSettingDto();
        if (Objects.isNull(fillOrTotalArea)) {
            return 0;
        }
        return fillOrTotalArea.convert2Selector().getSpanRow();
    }

    /**
     * 根据activeSheetName获取当前sheet纵向填报区域的范围
     */
    private int getActiveSheetNameFillAreaTotalRowNum(String activeSheetName) {
        AreaSettingDto fillOrTotalArea = getAreaSettingDto(activeSheetName);
        if (Objects.isNull(fillOrTotalArea)) {
            return 0;
        }
        return fillOrTotalArea.convert2Selector().getSpanRow();
    }

    /**
     * 根据系统参数判断当前填报区域是否超过行数限制
     */
    public boolean isMoreThanMaxRowNum() {
        // The comparison is strict. With an allowed maximum of 5000, a fill area of exactly 5000
        // rows is still within the limit.
        return getCurrentFillAreaTotalRowNum() > SYSTEM_PARAM_EXTERNAL_SERVICE.getAllowMaxRow();
    }

    /**
     * 根据系统参数判断填报区域是否超过行数限制
     */
    private boolean isMoreThanMaxRowNum(String activeSheetName) {
        return getActiveSheetNameFillAreaTotalRowNum(activeSheetName) > SYSTEM_PARAM_EXTERNAL_SERVICE.getAllowMaxRow();
    }

    private boolean isEdit() {
        // Billstatus A, F or G counts as editable. This is the same set beforeDoOperation uses,
        // but read from the view's entity rather than the database.
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        return HRStringUtils.equals("A", billStatus) || HRStringUtils.equals("F", billStatus) || HRStringUtils.equals("G", billStatus);
    }

    /**
     * Always queries the stored import state. The page-cache marker written after an Excel import
     * is removed once the database reports success, but it does not change the returned value.
     */
    private boolean isImportSuccessFormDb() {
        Boolean importSuccess = FillTaskService.ins().isImportSuccess(getPkId());
        String isImportSuccessFormDb = this.getPageCache().get("isImportSuccessFormDb");
        if (HRStringUtils.isNotEmpty(isImportSuccessFormDb) && importSuccess) {
            this.getPageCache().remove("isImportSuccessFormDb");
        }
        return importSuccess;
    }

    private boolean isLoadFromDb() {
        // Rows are read from the database while the page cache says an import is in progress, or
        // while isimportsuccess on the entity is false.
        if ("importing".equals(super.getView().getPageCache().get("DATA_IMPORT_STATUS"))) {
            LOG.info("SpreadLoadModel-开始导入时,从库里加载");
            return true;
        }
        boolean isLoadSuccess = this.getModel().getDataEntity().getBoolean("isimportsuccess");
        LOG.info("SpreadLoadModel-导入状态{}", isLoadSuccess);
        return !isLoadSuccess;
    }

    /**
     * Reapplies edit affordances after an Excel import or a fast fill. This happens only for
     * billstatus A, F or G. An area over the row limit locks every sheet and hides the row menu.
     * Otherwise, data that is not quoted gets its locks and the insert and delete menu back. The
     * page is refreshed in every case.
     */
    private void importExcelUpdateView() {
        // 仅暂存、待重新提交、待重新上报状态可编辑
        if (isEdit()) {
            List<String> orderSheetNames = getOrderSheetNumbers();
            HideRbForConfigCommand hideCommand = new HideRbForConfigCommand(PageTypeEnum.FILLTASKVIEW.getNum());
            if (this.isMoreThanMaxRowNum()) {
                // sheet页锁定
                List<Integer> indexNums = IntStream.range(0, orderSheetNames.size()).boxed().collect(Collectors.toCollection(() -> Lists.newArrayListWithCapacity(orderSheetNames.size())));
                Map<String, List<Integer>> lockSheetMap = Collections.singletonMap("si", indexNums);
                SpreadClientInvoker.invokeLockSheetMethod(this.getCliViProxy(), this.getSpreadKey(), lockSheetMap);
                // 隐藏菜单
                hideCommand.invokeMethod(super.getSpreadParam());
            } else {
                // 不是导入引用的数据时，处理锁定并显示增删行
                if (!this.isImportData()) {
                    // 判断是否需要锁定sheet和表头
                    this.judgeLockSheetOrLockSheetHeader();
                    // 增行、删行
                    this.invokeAddAndDelMethodCommand();
                }
            }
        }
        this.refresh();
    }

    private long getPkId() {
        return this.getModel().getDataEntity().getLong("id");
    }

    private void refresh() {
        // Refresh preparation in the service runs over all ordered sheets before the refresh
        // operation is invoked.
        LARGEDETAILRPTSERVICE.beforePageRefresh(this.getView(), getOrderSheetNumbers());
        this.getView().invokeOperation("refresh");
    }

    /**
     * 显示增行、删行菜单
     */
    private void invokeAddAndDelMethodCommand() {
        ShowRbForConfigCommand showCommand = new ShowRbForConfigCommand(PageTypeEnum.FILLTASKEDITDETAILNOCOMMENT.getNum());
        showCommand.invokeMethod(super.getSpreadParam());

        HideRbForConfigCommand hideCommand = new HideRbForConfigCommand(PageTypeEnum.FILLTASKEDITDETAILNOCOMMENT.getNum());
        hideCommand.invokeMethod(super.getSpreadParam());
    }

    /**
     * Completes the step that was deferred until the range values were read. The cached name is
     * compared with the literal method names, and the values stored in beforeDoOperation come from
     * CallBackEnum, so the two must stay equal. The loading mask is hidden and the name removed on
     * every call. A call with no pending name therefore only hides the mask.
     */
    private void saveOrSubmitOperate(){
        String methodName = this.getPageCache().get("callbackMethodName");
        if("saveFillTaskSpreadData".equals(methodName)){
            FillDetailRptCallBackHandler.saveSpreadData(super.getSpreadParam());
            // A pending data check runs only after the save, so the check reads the stored values.
            // Its marker is removed after the form is shown.
            String gzwDataCHeck = this.getPageCache().get("showDataValiForm");
            if(!HRStringUtils.isEmpty(gzwDataCHeck)){
                this.showDataValiForm();
                this.getPageCache().remove("showDataValiForm");
            }
        }else if("saveAndSubmitSpreadData".equals(methodName)){
            FillDetailRptCallBackHandler.saveAndSubmit(super.getSpreadParam());
        }
        this.getView().hideLoading();
        this.getPageCache().remove("callbackMethodName");
    }

    /**
     * Opens the maintain-detail form for the collect task's report classification and this task.
     * The page id is pageId + "_mt_" + task id, and it is cached under "maintaindetail" so
     * beforeClosed can find the open page.
     */
    private void showMaintainDetailForm(){
        CollectTaskQueryService service = ServiceFactory.getService(CollectTaskQueryService.class);
        DynamicObject collectTask = service.getCollectTask((Long) this.getModel().getValue("solution"));
        FormShowParameter formShowParameter = MaintainTalentDetailViewCommon.showMaintainTalentDetailForm(collectTask.getDynamicObject("reportclassify").getLong("id"), (Long) this.getModel().getDataEntity().getPkValue());
        String pageId = this.getView().getPageId() + "_mt_" +this.getModel().getValue("id");
        formShowParameter.setPageId(pageId);
        this.getView().getPageCache().put("maintaindetail",pageId);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Builds a cell-update listener on the spreadsheet parameter and registers it to run before
     * UPDATE_MULVALUE actions.
     */
    private void initSpreadListener(){
        DetailTaskUpdCellListener fillTaskUpdCellListener = new DetailTaskUpdCellListener(super.getSpreadParam());
        this.registerBeforeEvent(ActionNameEnum.UPDATE_MULVALUE,fillTaskUpdCellListener);
    }

    // 是否包含收支情况表且启用了校核
    private boolean isContainsXcNeedCheckSheet(){
        // True only when the ordered templates include the template returned by
        // queryXcIncomeRptTpl and the quick-fill configuration enables data checking. With no
        // templates, the result is false before either query runs.
        List<String> orderSheetNumbers = getOrderSheetNumbers();
        if(orderSheetNumbers.isEmpty()){
            return  false;
        }

        String tpl = new RptTplQueryService().queryXcIncomeRptTpl();
        // 如果配置了校核，并且有收支情况表，则显示按钮。
        return orderSheetNumbers.contains(tpl) && QuickFillConfigQueryService.getDatavali();
    }
}
