/*
 * Runs a fill-task form built around a spreadsheet control, with the form's toolbar, labels and
 * sheet switcher around it. beforeBindData loads the compressed workbook JSON, sends the setup
 * commands, fills the cache and applies per-sheet cell locks. afterBindData then decides which
 * buttons show, from bill status, task status, how the page was opened and whether a hatch
 * solution is set. Operations are checked in beforeDoOperation, often finishing through confirm
 * dialogs in confirmCallBack. Successful ones ask the client for spreadsheet JSON under a callback
 * name that spreadCallBack hands to FillTaskCallBackHandler. The page cache holds shared state:
 * the ordered sheet numbers, the fast-fill flag, the maintain-detail page id and a listener flag.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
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
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soehrr.business.spread.SpreadClientInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.CloseToolBtnCommand;
import kd.sdk.sihc.soehrr.business.spread.command.CopyTypeCommand;
import kd.sdk.sihc.soehrr.business.spread.command.GetSpreadJsonCommand;
import kd.sdk.sihc.soehrr.business.spread.command.HideRbForConfigCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetActiveSheetCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetBtnVisCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetGCParamsCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SetWorkbookOptions4FillTaskCommand;
import kd.sdk.sihc.soehrr.business.spread.command.SpreadBatchInvoker;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.business.spread.helper.SpreadCommandHelper;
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
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soebs.common.util.ExcludeGeneratedReport;
import kd.sihc.soebs.common.util.FormBizChangeUtils;
import kd.sihc.soehrr.business.application.report.ReportApplicationService;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;
import kd.sihc.soehrr.business.domain.collecttask.AnnotationHelper;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskCallBackHandler;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskHelper;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskLinkTableHelper;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.collecttask.RowOperateAskExecutor;
import kd.sihc.soehrr.business.domain.lock.LockApplicationService;
import kd.sihc.soehrr.business.domain.quickfill.FillByUserInputService;
import kd.sihc.soehrr.business.domain.report.ReportService;
import kd.sihc.soehrr.business.domain.reversecheck.ReverseCheckService;
import kd.sihc.soehrr.business.domain.rpttpl.RptSampleFormHelper;
import kd.sihc.soehrr.business.external.SystemParamExternalService;
import kd.sihc.soehrr.business.listener.filltask.FillTaskUpdCellListener;
import kd.sihc.soehrr.business.queryservice.CollectTaskQueryService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.queryservice.QuickFillConfigQueryService;
import kd.sihc.soehrr.business.queryservice.ReportQueryService;
import kd.sihc.soehrr.business.queryservice.RepulseRecordQueryService;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;
import kd.sihc.soehrr.business.queryservice.SummaryReportQueryHelper;
import kd.sihc.soehrr.business.repository.PermissionRepository;
import kd.sihc.soehrr.common.enums.DetailFillPermitemEnum;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;
import kd.sihc.soehrr.formplugin.web.mttalentdetail.MaintainTalentDetailViewCommon;
import kd.sihc.soehrr.formplugin.web.spread.SihcSpreadBasePlugin;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Form plugin for one fill task. It also implements UploadListener so that files uploaded to the
 * attachment panel get the current sheet's display name as their description.
 */
public class FillTaskPlugin extends SihcSpreadBasePlugin implements UploadListener {

    private static final Log LOG = LogFactory.getLog(FillTaskPlugin.class);
    private static final ReportQueryService REPORT_QUERY_SERVICE = new ReportQueryService();
    /**
     * Shared cache service used to look up the area settings (fill, total summary, calculation) of
     * a sheet's cache invoker.
     */
    private static final RepCacheService repCacheService = RepCacheService.ins();
    /**
     * Written with its full package name because another class called ReportQueryService, from the
     * queryservice package, is imported and held in REPORT_QUERY_SERVICE. This one resolves the
     * template row bound to a fill task and a sheet number.
     */
    private static final kd.sihc.soehrr.business.domain.report.ReportQueryService reportQueryService = new kd.sihc.soehrr.business.domain.report.ReportQueryService();
    private static final FillTaskQueryService FILL_TASK_QUERY_SERVICE = new FillTaskQueryService();
    private static final SummaryReportQueryHelper SUMMARY_REPORT_QUERY_HELPER = new SummaryReportQueryHelper();
    /**
     * Formats the start and end dates of the fill cycle label. The last-fill time uses
     * SIMPLE_DATETIME_FORMAT and the stop date uses SIMPLE_DATETIME_FORMAT2, all in
     * setViewElements.
     */
    private static final FastDateFormat SIMPLE_DATE_FORMAT = FastDateFormat.getInstance("yyyy/MM/dd");
    private static final FastDateFormat SIMPLE_DATETIME_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
    private static final FastDateFormat SIMPLE_DATETIME_FORMAT2 = FastDateFormat.getInstance("yyyy-MM-dd");
    private static final RptTplQueryService RPTTPLQUERYSERVICE = new RptTplQueryService();
    /**
     * Property names handed to FormBizChangeUtils.setBizChanged in beforeClosed. Several of them
     * are written by this plugin while the page runs, such as sheetcombo during bind and
     * ismaintaindetail before a fast fill.
     */
    private static final String[] UN_CHANGED_PROPS = {
            "sheetcombo",
            "description",
            "trepcontent_tag",
            "reportcontent_tag",
            "trepcontent",
            "reportcontent",
            "msgcontent",
            "isimportdata",
            "reporttype",
            "isimportsuccess",
            "isfastautofill",
            "ismaintaindetail",
            "fastfillstatus",
            "ismodifyafterfill",
    };

    @Override
    public void registerListener(EventObject e) {
        // Registers the previous-step and next-step buttons (handled in click) and the export
        // control, plus item clicks on the tbmain toolbar. It also adds this plugin as upload
        // listener so that upload() can stamp descriptions.
        super.registerListener(e);
        this.addClickListeners("filltaskpreviousstep", "filltasknextstep", "export");
        this.addItemClickListeners("tbmain");
        //附件上传
        AttachmentPanel attachmentPanel = this.getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
    }

    @Override
    public void initialize() {
        // Registers the cell-update listener here, so it is in place before the spreadsheet sends
        // any multi-value update event.
        super.initialize();
        initSpreadListener();
    }
    @Override
    public void spreadCallBack(SpreadCBackParam param) {

        String methodName = param.getMethodName();
        // A callback without a method name cannot be dispatched, so it is dropped silently.
        if (HRStringUtils.isEmpty(methodName)) {
            return;
        }
        // The compressed range JSON callback goes to the cell check. Every other name goes through
        // the generic dispatcher, after an extra permission gate for link callbacks.
        if (CallBackEnum.GET_COMPRESS_RANGE_JSON.getM().equals(methodName)) {
            FillTaskCallBackHandler.fillTaskCheckCell(param, super.getSpreadParam(), this);
        } else {
            // Link callbacks need an operate permission on soehrr_filltask. The permission item
            // depends on whether the page was opened with custom param from = "trace".
            if (CallBackEnum.LINK_CALL_BACK.getM().equals(methodName)) {
                Object customParam = this.getView().getFormShowParameter().getCustomParam("from");
                boolean isTraceInfo = !Objects.isNull(customParam) && "trace".equals(customParam);
                // The trace view uses the trace-view permission item from DetailFillPermitemEnum;
                // every other entry uses the fixed item id.
                String permItemId = isTraceInfo ? DetailFillPermitemEnum.traceview.getPermItemId() : "47150e89000000ac";
                Pair<Boolean, String> permission =
                        PermissionRepository.getInstance().checkOperatePermission("soehrr_filltask", permItemId);

                // On denial the right side of the pair fills the placeholder in the error text,
                // and the callback is not dispatched.
                if (!permission.getKey()) {
                    this.getView().showErrorNotification(
                            String.format(ResManager.loadKDString("无“数据填报任务”的“%s”权限，请联系管理员。", "FillTaskListPlugin_25", "sihc-soehrr-formplugin", new Object[0]), permission.getRight()));
                    return;
                }
            }
            FillTaskCallBackHandler.ins().invokeMethod(methodName, param.getArg(), super.getSpreadParam(), this);
        }
    }
    /**
     * 单据绑定数据
     *
     * @param e 数据包对象
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // With no sheet chosen yet, sheetcombo defaults to the first ordered sheet number; with no
        // sheets it stays empty. It is read back below so that later steps see the default.
        if (StringUtils.isEmpty(getActiveSheetName())) {
            List<String> orderSheets = this.getOrderSheetNumbers();
            if (!orderSheets.isEmpty())
                this.getModel().setValue("sheetcombo", orderSheets.get(0));
        }
        String selectSheetCombo = (String) this.getModel().getValue("sheetcombo");

        DynamicObject dataEntity = this.getModel().getDataEntity();

        // dataRetrival works on the data entity before the workbook JSON is fetched.
        ReportApplicationService.dataRetrival(dataEntity);
        this.getView().getFormShowParameter().setAppId("soehrr");
        String json = FillTaskHelper.getJson(this.getView());

        // Without workbook JSON the method returns here. That skips the spreadsheet commands, the
        // locks, the labels, the organisation name and the check-button visibility.
        if (StringUtils.isEmpty(json)) {
            return;
        }
        // The JSON is only decompressed and parsed so that annotations can be stripped when the
        // page was opened from a process (businessKey set). In every other case the original
        // compressed string is sent unchanged.
        String uncompressJson = GzipTools.uncompressJson(json);
        JSONObject spreadJsonObject = JSONObject.parseObject(uncompressJson);

        Long solutionId = (Long) this.getModel().getValue("solution");
        long exeunitId = ((DynamicObject) this.getModel().getValue("exeunit")).getLong("id");

        FillTaskHelper.initEntrySpreadData(this.getView(), solutionId, exeunitId);

        String bizKey = (String) this.getView().getFormShowParameter().getCustomParam("businessKey");
        if (HRStringUtils.isNotEmpty(bizKey)) {
            // Marks and data-class comments are removed from the parsed workbook, and the result
            // is compressed again so that the process view receives the workbook without them.
            AnnotationHelper.deleteMark(spreadJsonObject);
            AnnotationHelper.deleteDataClassComment(spreadJsonObject);
            json = GzipTools.compressJson(spreadJsonObject.toJSONString());
        }

        String billStatus = this.getModel().getValue("billstatus").toString();
        String taskStatus = dataEntity.getString("taskstatus");

        // The workbook is sent first. The command batch, cache init, sheet selection and lock
        // calls that follow address its sheets by name and index.
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getCliViProxy(), getSpreadKey(), json);

        invokeSpreadCommands(taskStatus, billStatus);

        //初始化缓存数据
        FillTaskService.ins().initCacheData(super.getSpreadParam());

        //设置上一步、下一步是否可用
        FillTaskHelper.setEnableStep4FillTask(this.getView(), selectSheetCombo, getOrderSheetNumbers());
        this.setViewElements(solutionId, taskStatus);
        //根据当前sheets当前sheet显示标签
        setSheetAndButtonShow();
        //初始化所有sheet锁定或解锁单元格的方法
        initAllSheetLockOrUnLockCellMethod();
        //流程图控件
        this.getView().setVisible(!HRStringUtils.equals("A", billStatus)
                && !HRStringUtils.equals("F", billStatus), "apprrecordflex", "viewflowchart");

        //是否需要打开反查
        if (isNeedOpenReverseCheck()) {
            ReverseCheckService.ins().checkAndOpenReverse(super.getSpreadParam(), dataEntity, getActiveSheetName(), false);
        }
        //代填判断
        Boolean isInsteadtask = (Boolean)this.getModel().getValue("isinsteadtask");
        String fillTaskOrgName;
        if(isInsteadtask){
            fillTaskOrgName  = this.getModel().getDataEntity().getDynamicObject("insteadunit").getString("name");
        }else{
            ILocaleString localeString = this.getModel().getDataEntity().getLocaleString("orgalias");
            if(localeString.isEmpty()){
                fillTaskOrgName  = this.getModel().getDataEntity().getDynamicObject("exeunit").getString("name");
            }else{
                fillTaskOrgName  = localeString.getLocaleValue();
            }
        }
        Label orgNameLabel = this.getControl("filltaskorgname");
        orgNameLabel.setText(fillTaskOrgName);
        //国资委校核按钮是否显示
        Pair<Boolean, String> datavaliParm = new SystemParamExternalService().getDatavaliParm();
        this.getView().setVisible(datavaliParm.getLeft(),"gzwdatacheck");
    }

    /**
     * 数据绑定后事件
     *
     * @param eventObject 绑定数据包
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        String billStatus = this.getModel().getDataEntity().getString("billstatus");

        String taskStatus = (String) this.getModel().getValue("taskstatus");

        // The stop time and stop reason panels show only for task status D, the state in which
        // setViewElements fills the stop fields.
        if ("D".equals(taskStatus)) {
            this.getView().setVisible(Boolean.TRUE, "stoptimeflex", "stopreasonflex");
        } else {
            this.getView().setVisible(Boolean.FALSE, "stoptimeflex", "stopreasonflex");
        }

        // Clears the dirty flag set by values written during bind, for example sheetcombo and the
        // "-" placeholders for desc and stopreason, so that opening the page counts as no change.
        this.getModel().setDataChanged(false);
        String bizKey = (String) this.getView().getFormShowParameter().getCustomParam("businessKey");
        Object customParam = this.getView().getFormShowParameter().getCustomParam("from");

        // Every action button is hidden first. The branch below then shows only the ones that fit
        // the entry route and the statuses.
        this.getView().setVisible(Boolean.FALSE, "bar_save", "report", "datacheck", "importdata", "viewflowchart",
                "rejectrecord", "repulsebox", "maintaindetail", "fastautofill","gzwdatacheck","unsubmit");
        // Opened from a process (businessKey present) and not in bill status G, the sheets are
        // locked and only the flow chart shows. In bill status G the page falls through to the
        // normal rules.
        if (bizKey != null && !HRStringUtils.equals(billStatus, "G")) {
            //从流程打开且单据状态不是待重新提交时，锁定表格
            this.getView().setVisible(Boolean.FALSE, "apprrecordflex");
            this.lockAllSheet();
            this.setVisableFromMsg();
        } else if (!Objects.isNull(customParam) && "trace".equals(customParam)) {
            this.lockAllSheet();
            this.setVisableFromCollView(taskStatus);
            this.getView().setVisible(Boolean.FALSE, "statusflex");
        } else {
            // In the normal view, task statuses B and D lock every sheet whatever the bill status.
            if ("B".equals(taskStatus) || "D".equals(taskStatus)) {
                this.lockAllSheet();
            }

            Long hatchSolutionId = (Long) this.getModel().getValue("hatchsolution");
            // A non-zero hatch solution switches to the button rules that include import data.
            // Null or zero uses the plain fill-task rules.
            if (hatchSolutionId != null && hatchSolutionId != 0) {
                this.setVisableHasColltaskView(billStatus, taskStatus);
            } else {
                this.setVisableFromFillTask(billStatus, taskStatus);
            }
        }
        //存在互斥锁时锁定表格并隐藏操作按钮
        DynamicObject[] mutexLocks = LockApplicationService.checkHasMutex(this.getView().getEntityId(), Collections.singletonList(this.getModel().getValue("id")));
        if (!HRArrayUtils.isEmpty(mutexLocks)) {
            this.lockAllSheet();
            this.getView().setVisible(Boolean.FALSE, "bar_save", "report", "datacheck", "importdata", "viewflowchart", "rejectrecord", "repulsebox", "export", "maintaindetail", "fastautofill","gzwdatacheck","unsubmit");
        }
    }

    /**
     * 单据界面工具栏按钮点击事件
     *
     * @param evt 主要参数对象
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only controls registered in registerListener arrive here, and they are cast to Button.
        // The step handlers work through the spreadsheet parameter rather than the model.
        Button button = (Button) evt.getSource();
        String key = button.getKey();

        if ("filltaskpreviousstep".equals(key)) {
            FillTaskCallBackHandler.previousStep(getSpreadParam());
        }
        if ("filltasknextstep".equals(key)) {
            FillTaskCallBackHandler.nextStep(getSpreadParam());
        }
    }

    /**
     * 监听值变化
     *
     * @param e 参数对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String name = e.getProperty().getName();
        // Only sheet switches are handled. The label, step-button and active-sheet refresh in
        // setSheetAndButtonShow runs before the template lookup, so it happens even when no
        // template is bound.
        if ("sheetcombo".equals(name)) {
            this.setSheetAndButtonShow();
            String billStatus = this.getModel().getDataEntity().getString("billstatus");
            boolean isEdit= HRStringUtils.equals("A", billStatus)
                    || HRStringUtils.equals("F", billStatus)
                    || HRStringUtils.equals("G", billStatus);
            DynamicObject rptTplByFillTask = reportQueryService.getRptTplByFillTask(
                    (Long)this.getModel().getDataEntity().getPkValue(),
                    getActiveSheetName()
            );
            // A sheet with no template bound to this task gets no menu change and no reverse
            // check.
            if (HRObjectUtils.isEmpty(rptTplByFillTask)) {
                return;
            }
            String rptType = rptTplByFillTask.getDynamicObject("rpttpl").getString("rpttype");

            HideRbForConfigCommand hideCommand;
            // The context-menu config changes only in the edit bill statuses A, F and G. Detail
            // sheets also get the detail-fill menu with hide set to false, sent in the same batch.
            if(isEdit){
                if (RptTypeEnum.DETAIL.getType().equals(rptType)) {
                    hideCommand = new HideRbForConfigCommand(PageTypeEnum.FILLTASKEDIT.getNum());
                    HideRbForConfigCommand hideCommand2 = new HideRbForConfigCommand(PageTypeEnum.DETAILFILLSHOWCOMMAND.getNum());
                    hideCommand2.setHide(false);
                    SpreadBatchInvoker.getInstance(getSpreadParam(), Lists.newArrayList(new SpreadCommand[]{hideCommand, hideCommand2})).call();
                } else {
                    hideCommand = new HideRbForConfigCommand(PageTypeEnum.FILLTASKEDIT.getNum());
                    SpreadBatchInvoker.getInstance(getSpreadParam(), Lists.newArrayList(new SpreadCommand[]{hideCommand})).call();
                }

                // Asks the client for the spreadsheet JSON. The reply comes back through
                // spreadCallBack under INVOKE_EXTSERVICE and is handled by
                // FillTaskCallBackHandler.
                GetSpreadJsonCommand checkCommand = new GetSpreadJsonCommand(CallBackEnum.INVOKE_EXTSERVICE.getM());
                checkCommand.invokeMethod(super.getSpreadParam());
            }
            //是否需要打开反查
            if (isNeedOpenReverseCheck()) {
                ReverseCheckService.ins().checkAndOpenReverse(super.getSpreadParam(), this.getModel().getDataEntity()
                        , getActiveSheetName(), false);
            }
        }
    }

    @Override
    public void toolBarAskExecute(SpreadCBackParam spreadCBackParam) {
        super.toolBarAskExecute(spreadCBackParam);
        Object spreadParam = spreadCBackParam.getSpreadParam();
        // Row operations need a fill or total area on the active sheet. getAreaSettingDto returns
        // null otherwise, and the user only gets a tip.
        AreaSettingDto fillOrTotalArea = getAreaSettingDto();
        if (Objects.isNull(fillOrTotalArea)) {
            this.getView().showTipNotification(ResManager.loadKDString("仅“填报区”允许操作。", "RowOperateAskExecutor_3", "sihc-soehrr-business", new Object[0]));
            return;
        }
        RptTypeEnum rptTplType = fillOrTotalArea.getRptTplType();
        try {
            // The type of the client parameter selects the operation: a List means delete rows, a
            // Map means insert rows with its "count" entry. Both are allowed only on detail
            // templates.
            if (spreadParam instanceof List) {
                if (rptTplType != RptTypeEnum.DETAIL) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅明细表可删除行。",
                            "FillTaskListPlugin_22", "sihc-soehrr-formplugin", new Object[0]));
                    return;
                }
                spreadCBackParam.setMethodName(AskExecuteEnum.DELETE_ROW.getM());
                RowOperateAskExecutor.ins().invokeMethod(spreadCBackParam, super.getSpreadParam(), this);
            } else if (spreadParam instanceof Map) {
                if (rptTplType != RptTypeEnum.DETAIL) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅明细表可插入行。",
                            "FillTaskListPlugin_21", "sihc-soehrr-formplugin", new Object[0]));
                    return;
                }
                LinkedHashMap param = (LinkedHashMap) spreadParam;
                Integer count = (Integer) param.get("count");
                // Inserts of up to 1000 rows go through the small-insert path, and the active
                // sheet's locks are then rebuilt so the new rows get the right lock state. For
                // example, count 50 inserts and relocks, while count 1500 only shows the limit
                // tip. A missing count fails the unboxing and lands in the catch below.
                if (count <= 1000) {
                    spreadCBackParam.setMethodName(AskExecuteEnum.INSERT_ROWSMALL.getM());
                    RowOperateAskExecutor.ins().invokeMethod(spreadCBackParam, super.getSpreadParam(), this);
                    lockOrUnLockSheets(getActiveSheetName());
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("单次增行最大值999。",
                            "FillTaskListPlugin_12", "sihc-soehrr-formplugin", new Object[0]));
                }
            }
        } catch (Exception e) {
            // Any failure in the conversion or execution is logged, and the user gets a generic
            // tip instead of an error.
            LOG.info("toolBarAskExecute exception {}", e);
            this.getView().showTipNotification(ResManager.loadKDString("操作转换异常，请联系管理员。", "FillTaskListPlugin_13", "sihc-soehrr-formplugin", new Object[0]));
        }
    }

    /**
     * 执行操作事件
     *
     * @param beforeDoOperationEventArgs 操作事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        super.beforeDoOperation(beforeDoOperationEventArgs);
        FormOperate operate = (FormOperate) beforeDoOperationEventArgs.getSource();

        // 查询界面 查看 不需要校验权限
        if (Objects.nonNull(this.getView().getFormShowParameter().getCustomParam("fillTaskTraceList"))) {
            // Pages opened from the trace list carry fillTaskTraceList, and their operations are
            // told to skip the data permission check.
            operate.getOption().setVariableValue("skipCheckDataPermission", String.valueOf(true));
        }

        String operateKey = operate.getOperateKey();

        boolean containsVariableFastAutoFill = operate.getOption().containsVariable("fastautofill");
        Boolean isfastautofill = (Boolean) this.getModel().getValue("isfastautofill");
        String fastFlg = this.getPageCache().get("fastautofill");
        // While the page cache holds the fast-fill flag, every operation is cancelled except
        // rejectrecord and operations whose option carries the fastautofill variable. That
        // variable marks the save issued from confirmCallBack.
        if (!HRStringUtils.isEmpty(fastFlg) && !"rejectrecord".equals(operateKey) && !containsVariableFastAutoFill) {
            this.getView().showTipNotification(ResManager.loadKDString("快速填数中，请稍后操作。",
                    "FillTaskListPlugin_37", "sihc-soehrr-formplugin", new Object[0]));
            beforeDoOperationEventArgs.setCancel(true);
            return;
        }

        // Statuses are read from the stored task rather than the model, so the checks below use
        // the persisted state even if the page is stale.
        long fillTaskId = this.getModel().getDataEntity().getLong("id");
        DynamicObject fillTask = FILL_TASK_QUERY_SERVICE.queryFillTask(fillTaskId);
        String billStatus = fillTask.getString("billstatus");
        String taskStatus = fillTask.getString("taskstatus");

        // The edit-allowed bill statuses A, G and F, which the tip texts name as draft, awaiting
        // resubmission and awaiting re-report.
        boolean isEdit = HRStringUtils.equals("A", billStatus)
                || HRStringUtils.equals("G", billStatus)
                || HRStringUtils.equals("F", billStatus);

        Object customParam = this.getView().getFormShowParameter().getCustomParam("from");
        boolean isTraceInfo = !Objects.isNull(customParam) && "trace".equals(customParam);
        // Saving in the normal view needs an edit status. In the trace view it needs task status B
        // instead, the state the tip calls reported.
        if (HRStringUtils.equals(operateKey, "save")) {
            if (!isTraceInfo && !isEdit) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“暂存”、“待重新提交”、“待重新上报”的数据允许保存。",
                        "FillTaskListPlugin_19", "sihc-soehrr-formplugin", new Object[0]));
                beforeDoOperationEventArgs.setCancel(true);
            } else if (isTraceInfo && !HRStringUtils.equals(taskStatus, "B")) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "仅“已上报”的填报任务允许保存。", "FillTaskListPlugin_23", "sihc-soehrr-formplugin", new Object[0]));
                beforeDoOperationEventArgs.setCancel(true);
            }
        } else if (HRStringUtils.equals(operateKey, "reporttest")) {
            // Only requests the spreadsheet JSON for the audit-report callback. The operation
            // itself is not cancelled.
            GetSpreadJsonCommand getSpreadJsonCommand = new GetSpreadJsonCommand(CallBackEnum.FILLTASK_AUDIT_REPORT.getM());
            getSpreadJsonCommand.invokeMethod(super.getSpreadParam());
        } else if (HRStringUtils.equals(operateKey, "beforereport")) {
            if (!isEdit) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "仅“暂存、待重新提交、待重新上报”的数据允许上报。", "FillTaskListPlugin_4", "sihc-soehrr-formplugin", new Object[0]));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            String fastFillStatusNew = fillTask.getString("fastfillstatus");
            long hatchsolution = fillTask.getLong("hatchsolution");
            //存在明细数据但尚未快速填数
            if (isfastautofill && "C".equals(fastFillStatusNew) && hatchsolution == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("存在明细数据，请进行“快速填数”后再进行上报。",
                        "FillTaskPlugin_10", "sihc-soehrr-formplugin", new Object[0]));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            // The modify-after-fill flag is also read from storage. Detail changes made after the
            // last fast fill block reporting in the same way.
            boolean isModifyAfterFill = FILL_TASK_QUERY_SERVICE.queryIsmodifyafterfill(fillTaskId);
            if (isfastautofill && isModifyAfterFill && hatchsolution == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("检测到明细数据变更，请先“快速填数”后再进行上报。",
                        "FillTaskPlugin_6", "sihc-soehrr-formplugin", new Object[0]));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }

            Long hatchSolution = fillTask.getLong("hatchsolution");
            List<Long> fillTaskIds = FillTaskLinkTableHelper.lastStageQuotedFillTask(fillTaskId);

            //如果当前是按孵化方案汇总 需要判断下当前任务引用过的有无汇总数据
            if (!hatchSolution.equals(0L) && fillTaskIds.contains(fillTaskId)) {
                DynamicObject[] rptTplByFillTasks = reportQueryService.getRptTplByFillTasks(
                        fillTaskId);
                List<DynamicObject> rptList = Arrays.stream(rptTplByFillTasks).filter(rptTpl -> !HRStringUtils.equals(rptTpl.getString("rpttpl.collecttype"), "1"))
                        .collect(Collectors.toList());
                if (rptList.size() > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先引用汇总数据，再进行“上报”。", "FillTaskPlugin_11",
                            "sihc-soehrr-formplugin", new Object[0]));
                    beforeDoOperationEventArgs.setCancel(true);
                    return;
                }
            }

            //上报时提示当前下一阶段填报任务上报时，有未提交任务提醒
            List<String> fillExeunitNames = FILL_TASK_QUERY_SERVICE.queryNoSummitOfHatchSolution(fillTaskId);
            if (!fillExeunitNames.isEmpty()) {
                this.getView().showConfirm(String.format(ResManager.loadKDString("%s还未完成填报，确定继续上报？",
                                "FillTaskPlugin_9", "sihc-soehrr-formplugin", new Object[0]), String.join("、", fillExeunitNames)),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("queryNoSummitOfHatchSolution"));
                beforeDoOperationEventArgs.setCancel(true);
            }
        } else if (HRStringUtils.equals(operateKey, "rejectrecord")) {
            // rejectrecord, datacheck and maintaindetail all reuse the edit-status check and its
            // report-permission tip text.
            if (!isEdit) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "仅“暂存、待重新提交、待重新上报”的数据允许上报。", "FillTaskListPlugin_4", "sihc-soehrr-formplugin", new Object[0]));
                beforeDoOperationEventArgs.setCancel(true);
            }
        } else if (HRStringUtils.equals(operateKey, "datacheck")) {
            if (!isEdit) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "仅“暂存、待重新提交、待重新上报”的数据允许上报。", "FillTaskListPlugin_4", "sihc-soehrr-formplugin", new Object[0]));
                beforeDoOperationEventArgs.setCancel(true);
            }
        } else if ("importandcoverdata".equals(operateKey)) {
            // The same three edit statuses, written out, gate referencing data. The list dialog
            // opens in afterDoOperation through importData.
            if (!"A".equals(billStatus)
                    && !"G".equals(billStatus)
                    && !"F".equals(billStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "仅“暂存”、“待重新提交”、“待重新上报”的单据允许引用数据。",
                        "FillTaskListPlugin_20", "sihc-soehrr-formplugin", new Object[0]));
                beforeDoOperationEventArgs.setCancel(true);
            }
        } else if ("repulsebox".equals(operateKey)) {
            // Repulse is checked only in the trace view, where task status B is required. From
            // other views it passes through.
            if (isTraceInfo && !"B".equals(fillTask.getString("taskstatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“已上报”的填报任务允许“打回”。",
                        "FillTaskListPlugin_11", "sihc-soehrr-formplugin", new Object[0]));
                beforeDoOperationEventArgs.setCancel(true);
            }
        } else if ("maintaindetail".equals(operateKey)) {
            if (!isEdit) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "仅“暂存、待重新提交、待重新上报”的数据允许上报。",
                        "FillTaskListPlugin_4", "sihc-soehrr-formplugin", new Object[0]));
                beforeDoOperationEventArgs.setCancel(true);
            }
        } else if ("gzwdatacheck".equals(operateKey)) {
            if (!isEdit) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "仅“暂存”、“待重新提交”、“待重新上报”的数据允许国资委校核。",
                        "FillTaskListPlugin_42", "sihc-soehrr-formplugin", new Object[0]));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }
            //更改本次填写区属性为已校核
            SheetManager sheetManager = super.getSheetData();
            List<DataTableManager> dataTableManagers = sheetManager.getDataTableManagers();
            new ReportService().updateFillAreaWhenFillTask(dataTableManagers, (Long) this.getModel().getDataEntity().getPkValue());
        } else if ("unsubmit".equals(operateKey)) {
            // Unsubmit is allowed only for bill statuses B and D, which the tip calls submitted
            // and in approval. On success the page refreshes.
            if (!"B".equals(billStatus)
                    && !"D".equals(billStatus)) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "仅“已提交”、“审批中”的填报任务允许撤销。",
                        "FillTaskListPlugin_44", "sihc-soehrr-formplugin", new Object[0]));
                beforeDoOperationEventArgs.setCancel(true);
            }
        } else if ("fastautofill".equals(operateKey)) {
            if (!isEdit) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "仅“暂存、待重新提交、待重新上报”的数据允许快速填数。",
                        "FillTaskListPlugin_41", "sihc-soehrr-formplugin", new Object[0]));
                beforeDoOperationEventArgs.setCancel(true);
                return;
            }

            // Fast fill needs detail data, which fast-fill status C or D stands for. Both branches
            // cancel the operation: the real save is issued from confirmCallBack once the user
            // confirms.
            DynamicObject fillStatus = FILL_TASK_QUERY_SERVICE.queryFastFillStatus(fillTaskId);
            String fillStatusString = fillStatus.getString("fastfillstatus");

            if ((!"C".equals(fillStatusString)) && (!"D".equals(fillStatusString))) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "没有检测到明细数据，请先“维护明细数据”，再进行“快速填数”。",
                        "FillTaskPlugin_8", "sihc-soehrr-formplugin", new Object[0]));
                beforeDoOperationEventArgs.setCancel(true);
            } else {
                this.getView().showConfirm(ResManager.loadKDString(
                        "将按照已有明细数据覆盖填充单元格，确认继续？",
                        "FillTaskPlugin_5", "sihc-soehrr-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("fastautofill",this));
                beforeDoOperationEventArgs.setCancel(true);
            }
        }
    }
    /**
     * 处理确认弹窗回调
     *
     * @param messageBoxClosedEvent 回调事件对象
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Each callback id continues an action cancelled earlier. Every branch requires Yes, so
        // Cancel or closing the dialog drops the action.
        if (MessageBoxResult.Yes.equals(result) && "submit_confirm_callback".equals(callBackId)) {
            this.getView().invokeOperation("submit");
        }
        // Raised from closedCallBack after a summary report was picked. The permission check uses
        // the form's check-right app id with a fixed permission item on soehrr_filltask.
        if (MessageBoxResult.Yes.equals(result) && "importdata".equals(callBackId)) {
            String appId = this.getView().getFormShowParameter().getCheckRightAppId();
            LOG.info("FillTaskPlugin.closedCallBack checkPermission appId: {}", appId);
            boolean hasPerm = PermissionServiceHelper.checkPermission(
                    RequestContext.get().getCurrUserId(),
                    appId,
                    "soehrr_filltask",
                    "439PM5=G0R3=");
            if (hasPerm) {
                // Before import, every enabled user-input record in the sheet cache is marked
                // DELETE, and the stored user-input rows for this task are removed. The client is
                // then asked for JSON under the import-data callback.
                List<UserInputRecordDto> allEnableByEntityId = getSpreadParam().getSheetManager()
                        .getInvoker().getAllEnableByEntityId("soehrr_fillbyuserinput");
                allEnableByEntityId.forEach(dto -> dto.setOperate(OperateEnum.DELETE));
                FillByUserInputService fillByUserInputService = new FillByUserInputService();
                fillByUserInputService.delete((Long)this.getModel().getDataEntity().getPkValue());
                GetSpreadJsonCommand getSpreadJsonCommand = new GetSpreadJsonCommand(CallBackEnum.FILLTASK_IMPORT_DATA.getM());
                getSpreadJsonCommand.invokeMethod(getCliViProxy(), getSpreadKey());
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("无“数据填报任务”的“引用数据”权限，请联系管理员。", "FillTaskListPlugin_24",
                        "sihc-soehrr-formplugin", new Object[0]));
            }
        }
        //快速填数确认弹窗回调保存
        if (MessageBoxResult.Yes.equals(result) && "fastautofill".equals(callBackId)) {
            // Sets the page-cache flag that makes beforeDoOperation reject other operations. It
            // also removes the cell-listener flag, which closedCallBack puts back after the
            // fast-fill result arrives.
            this.getModel().setValue("ismaintaindetail", Boolean.FALSE);
            this.getView().getPageCache().put("fastautofill", "true");
            //删除明细临时缓存
            List<UserInputRecordDto> allEnableByEntityId = getSpreadParam().getSheetManager()
                    .getInvoker().getAllEnableByEntityId("soehrr_fillbyuserinput");
            allEnableByEntityId.forEach(dto -> dto.setOperate(OperateEnum.DELETE));
            this.getView().getPageCache().remove("FillTaskUpdCellListener");
            LOG.info("confirmCallBack current view fastfillstatus is {}", this.getModel().getValue("fastfillstatus"));
            //通过操作参数标记本次保存为快速填数
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("fastautofill", "fastautofill");
            // The save carries the fastautofill variable so that it passes the in-progress guard
            // in beforeDoOperation. afterDoOperation then sees the page-cache flag and hides its
            // result message.
            this.getView().invokeOperation("save", operateOption);
            //隐藏加载状态
            this.getView().hideLoading();
        }

        // The user accepted reporting with units still pending, so the save-and-submit request
        // goes out directly.
        if (MessageBoxResult.Yes.equals(result) && "queryNoSummitOfHatchSolution".equals(callBackId)) {
            GetSpreadJsonCommand spreadJsonCommand = new GetSpreadJsonCommand(CallBackEnum.SAVE_And_SUBMIT_SPREAD_DATA.getM());
            spreadJsonCommand.invokeMethod(this.getCliViProxy(), getSpreadKey());
        }

        //维护明细数据
        if (MessageBoxResult.Yes.equals(result) && "maintaindetail".equals(callBackId)) {
            FillTaskHelper.closeFillTaskPage(this.getView());
        }
    }
    /**
     * 事务执行后操作
     *
     * @param afterDoOperationEventArgs 事务操作参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate source = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = source.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Failed or missing results do nothing. Each successful operation below asks the client
        // for the spreadsheet JSON under a callback name that spreadCallBack then dispatches.
        if (operationResult != null && operationResult.isSuccess()) {
            if ("repulsebox".equals(operateKey)) {
                // 获取当前所有填报表
                GetSpreadJsonCommand spreadJsonCommand = new GetSpreadJsonCommand(CallBackEnum.AFTER_GETJSON_TOREPULSE.getM());
                spreadJsonCommand.invokeMethod(getCliViProxy(), getSpreadKey());
            } else if ("save".equals(operateKey) || "submit".equals(operateKey)) {
                //更新本次填写区属性为已填报
                SheetManager sheetManager = super.getSheetData();
                List<DataTableManager> dataTableManagers = sheetManager.getDataTableManagers();
                new ReportService().updateFillAreaWhenFillTask(dataTableManagers, (Long) this.getModel().getDataEntity().getPkValue());
                if ("submit".equals(operateKey)) {
                    this.getView().invokeOperation("refresh");
                } else {
                    String isFastFill = this.getPageCache().get("fastautofill");
                    // The fast-fill flag set in confirmCallBack suppresses the standard save
                    // message. The flag stays in the cache until closedCallBack removes it.
                    if (HRStringUtils.equals(isFastFill, "true")) {
                        //快速填数时不显示操作结果提示
                        operationResult.setShowMessage(false);
                    }
                    GetSpreadJsonCommand spreadJsonCommand = new GetSpreadJsonCommand(CallBackEnum.SAVE_FILL_TASK_SPREAD_DATA.getM());
                    spreadJsonCommand.invokeMethod(getCliViProxy(), getSpreadKey());
                }
            } else if (HRStringUtils.equals(operateKey, "beforereport")) {
                GetSpreadJsonCommand spreadJsonCommand = new GetSpreadJsonCommand(CallBackEnum.SAVE_And_SUBMIT_SPREAD_DATA.getM());
                spreadJsonCommand.invokeMethod(getCliViProxy(), getSpreadKey());
            } else if (HRStringUtils.equals(operateKey, "rejectrecord")) {
                this.rejectRecord();
            } else if (HRStringUtils.equals(operateKey, "datacheck")) {
                GetSpreadJsonCommand checkCommand = new GetSpreadJsonCommand(CallBackEnum.FILL_CHECKRULE_BUTTON.getM());
                checkCommand.invokeMethod(super.getSpreadParam());
            } else if ("importandcoverdata".equals(operateKey)) {
                this.importData();
            } else if ("exportdonothing".equals(operateKey)) {
                // 导出
                HashMap<String, String> map = Maps.newHashMapWithExpectedSize(1);
                map.put("fileName", String.join("_", (String) this.getModel().getValue("name"),
                        LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)));
                SpreadClientInvoker.invokeExportExcelFileMethod(getCliViProxy(), getSpreadKey(), map);
            } else if ("gzwdatacheck".equals(operateKey)) {
                GetSpreadJsonCommand spreadJsonCommand = new GetSpreadJsonCommand(CallBackEnum.GZWDATACHECK.getM());
                spreadJsonCommand.invokeMethod(this.getCliViProxy(), getSpreadKey());
            } else if ("maintaindetail".equals(operateKey)) {
                this.showMaintainDetailForm();
            } else if ("unsubmit".equals(operateKey)) {
                this.getView().invokeOperation("refresh");
            }

        }
    }

    /**
     * 上传附件事件，附件描述设为当前表单名称
     * @param evt 上传事件
     * */
    @ExcludeGeneratedReport
    @Override
    public void upload(UploadEvent evt) {
        // Each uploaded entry is treated as a LinkedHashMap and gets the active sheet's template
        // name, or its number, as description. The changed array is written back to the event.
        Object[] urls = evt.getUrls();
        Arrays.stream(urls).forEach(url ->((LinkedHashMap)url).put("description",getActiveSheetNameDesc()));
        evt.setUrls(urls);
    }
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Skips fields missing from the entity and hands UN_CHANGED_PROPS to setBizChanged before
        // the platform checks for changes.
        e.setSkipNoField(true);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        FormBizChangeUtils.setBizChanged(dataEntity, UN_CHANGED_PROPS);
        //关闭该页面，要将维护明细界面一并关闭
        String mainTainDetailId = this.getView().getPageCache().get("maintaindetail");
        if (HRStringUtils.isNotEmpty(mainTainDetailId)) {
            IFormView mainTainDetailView = this.getView().getView(mainTainDetailId);
            if (Objects.nonNull(mainTainDetailView)) {
                e.setCancel(true);
                this.getView().showConfirm(ResManager.loadKDString(
                        "将同步关闭该任务打开的“维护明细数据”界面，确认继续？",
                        "FillTaskPlugin_12", "sihc-soehrr-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("maintaindetail",this));
            }
        }
    }

    /**
     * 关闭弹框时回调事件
     *
     * @param closedCallBackEvent 事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // Closing the repulse dialog refreshes the page so that it shows the new statuses.
        if (HRStringUtils.equals("repulsebox", closedCallBackEvent.getActionId())) {
            this.getView().invokeOperation("refresh");
        } else if ((returnData != null && HRStringUtils.equals("soehrr_sumreports", closedCallBackEvent.getActionId()))) {
            this.getView().getFormShowParameter().setCustomParam("soehrr_sumreports",
                    ((ListSelectedRowCollection) returnData).getPrimaryKeyValues()[0]);
            this.getView().cacheFormShowParameter();
            this.getView().showConfirm(ResManager.loadKDString(
                    "引用汇总数据后，将覆盖当前填报的数据，确认继续？",
                    "FillTaskPlugin_3", "sihc-soehrr-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("importdata"));

        } else if (HRStringUtils.equals(this.getPluginName(), closedCallBackEvent.getActionId())
                && returnData instanceof Map) {
            // Result of a fast-fill job returned under this plugin's name. The taskinfo JSON holds
            // a TaskInfo whose data is JSON with a "success" string, and only the string "false"
            // shows the error tip.
            LOG.info("closedCallBack current view fastfillstatus is {}", this.getModel().getValue("fastfillstatus"));
            Map<String, Object> result = (Map<String, Object>) returnData;
            String taskInfoStr = (String) result.get("taskinfo");
            if (HRStringUtils.isNotEmpty(taskInfoStr)) {
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                String data = taskInfo.getData();
                Map<String, Object> customValue = (Map<String, Object>) JSON.parseObject(data, Map.class);
                String isSuccess = (String) customValue.get("success");
                if (HRStringUtils.equals("false", isSuccess)) {
                    this.getView().showTipNotification(FillTaskHelper.fastFillError());
                }
            }
            // Runs whether the job succeeded or not. It clears the fast-fill guard, refreshes the
            // page and restores the cell-listener flag removed in confirmCallBack.
            this.getView().getPageCache().remove("fastautofill");
            this.getView().invokeOperation("refresh");
            this.getView().getPageCache().put("FillTaskUpdCellListener", "true");
        }
    }

    /**
     * 表格常规参数设定
     */
    private void invokeSpreadCommands(String taskStatus, String billStatus) {
        /*
         * 表格控件加载时执行的命令。
         */
        SetGCParamsCommand setGCParamsCommand = new SetGCParamsCommand();
        // The workbook options command is built with false, and the button-visibility command with
        // false.
        SetWorkbookOptions4FillTaskCommand setWorkbookOptionsCommand = new SetWorkbookOptions4FillTaskCommand(false);
        CloseToolBtnCommand closeToolBtnCommand = new CloseToolBtnCommand();
        SetBtnVisCommand setBtnVisCommand = new SetBtnVisCommand(false);

        Object customParam = this.getView().getFormShowParameter().getCustomParam("from");
        boolean isTraceInfo = !Objects.isNull(customParam) && "trace".equals(customParam);
        // Java precedence makes this (trace view and task B) or task E. For example, a normal view
        // with task E is true, and a trace view with task C is false.
        boolean canCommentOne = isTraceInfo && HRStringUtils.equals("B", taskStatus)
                || HRStringUtils.equals("E", taskStatus);
        boolean isEdit = HRStringUtils.equals("A", billStatus)
                || HRStringUtils.equals("F", billStatus)
                || HRStringUtils.equals("G", billStatus);
        // The normal view also gets the commentable menu when the bill is in an edit status.
        boolean canCommentTwo = !isTraceInfo && isEdit;
        // The menu choice depends on the active sheet's template type, so the sheet must be
        // resolved before this point.
        DynamicObject rptTplByFillTask = reportQueryService.getRptTplByFillTask(
                (Long)this.getModel().getDataEntity().getPkValue(),
                getActiveSheetName()
        );
        String rptType = HRObjectUtils.isEmpty(rptTplByFillTask) ? null : rptTplByFillTask.getDynamicObject("rpttpl").getString("rpttype");
        // When either comment condition holds, the view menu config is first sent with hide set to
        // false, in its own batch ahead of the main one.
        if (canCommentOne || canCommentTwo) {
            HideRbForConfigCommand hideCommand = new HideRbForConfigCommand(PageTypeEnum.FILLTASKVIEW.getNum());
            hideCommand.setHide(false);
            SpreadBatchInvoker.getInstance(getSpreadParam(), Lists.newArrayList(new SpreadCommand[]{hideCommand})).call();
        }

        // 按编辑或查看状态设置右键菜单项
        HideRbForConfigCommand hideCommand = new HideRbForConfigCommand(canCommentOne || canCommentTwo ?
                PageTypeEnum.FILLTASKEDIT.getNum() : PageTypeEnum.FILLTASKVIEW.getNum());
        if (isEdit && RptTypeEnum.DETAIL.getType().equals(rptType)) {
            hideCommand = new HideRbForConfigCommand(PageTypeEnum.FILLTASKEDITDETAIL.getNum());
        }
        // 是否显示表格工具栏
        if (new SystemParamExternalService().isDislayToolbar(false)) {
            SpreadBatchInvoker.getInstance(getSpreadParam(),
                    Lists.newArrayList(new SpreadCommand[]{setGCParamsCommand, setWorkbookOptionsCommand, setBtnVisCommand, hideCommand})).call();
        } else {
            SpreadBatchInvoker.getInstance(getSpreadParam(),
                            Lists.newArrayList(new SpreadCommand[]{setGCParamsCommand, setWorkbookOptionsCommand,
                                    closeToolBtnCommand, setBtnVisCommand, hideCommand}))
                    .call();
        }

        SpreadClientInvoker.invokeRegistShortcutKey(getSpreadParam().getProxy(), getSpreadParam().getSpreadKey(),
                null, "X", true, false, false);     // ctrl+x
    }

    /**
     * Loads records by task id. An empty result only shows a tip. Otherwise a modal box opens with
     * the task id passed as "records".
     */
    private void rejectRecord() {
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

    @ExcludeGeneratedReport
    private void importData() {
        // Looks up summary reports of the hatch solution. Only those with sumstatus "0" and
        // non-empty importreportdata can be referenced, and with none the user gets a tip and no
        // list opens.
        Long hatchSolution = (Long) this.getModel().getValue("hatchsolution");
        DynamicObject[] summaryReportByCollectTask = SUMMARY_REPORT_QUERY_HELPER.querySummaryReportByCollectTask(hatchSolution);
        if (ArrayUtils.isEmpty(summaryReportByCollectTask)) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无汇总数据。", "FillTaskListPlugin_15", "sihc-soehrr-formplugin", new Object[0]));
        } else {
            List<DynamicObject> importReportDataList = Arrays.stream(summaryReportByCollectTask)
                    .filter(task -> StringUtils.equals("0", task.getString("sumstatus")) && StringUtils.isNotEmpty(task.getString("importreportdata"))).collect(Collectors.toList());
            if (importReportDataList.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("暂无可引用的汇总数据。", "FillTaskListPlugin_18", "sihc-soehrr-formplugin", new Object[0]));
            } else {
                ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("soehrr_sumreports",
                        false);
                listShowParameter.setCaption(ResManager.loadKDString("引用数据", "FillTaskListPlugin_16", "sihc-soehrr-formplugin", new Object[0]));
                listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The list applies the same conditions as a database filter, also excluding a
                // single-space importreportdata. Its close callback id soehrr_sumreports routes
                // the selection into closedCallBack.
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

    /**
     * 设置参数为来自数据填报任务
     * @param billStatus 单据状态
     * @param taskStatus 任务状态
     * */
    @ExcludeGeneratedReport
    private void setVisableFromFillTask(String billStatus, String taskStatus) {
        // The bill statuses B and D, which unsubmit accepts and the code comments call submitted
        // or in approval.
        boolean submitOrApprovalStatus = "B".equals(billStatus)
                || "D".equals(billStatus);
        // Read-only pairs show only the flow chart and export. For example, task B with bill C, or
        // any task in D or F.
        if (("A".equals(taskStatus) && submitOrApprovalStatus)
                || ("B".equals(taskStatus) && "C".equals(billStatus))
                || ("C".equals(taskStatus) && submitOrApprovalStatus)
                || "D".equals(taskStatus)
                || "F".equals(taskStatus)) {
            this.getView().setVisible(Boolean.TRUE, "viewflowchart", "export");
        }

        // Editable pairs are task A with bill A or G, and task C with bill F or G. For example,
        // task A with bill G shows save, report, check, reject record, export and the flow chart.
        // The state-owned check button follows isContainsXcNeedCheckSheet.
        if (("A".equals(taskStatus) && ("A".equals(billStatus)
                || "G".equals(billStatus))
        ) || ("C".equals(taskStatus) && ("F".equals(billStatus)
                || "G".equals(billStatus)))
        ) {
            this.getView().setVisible(Boolean.TRUE, "bar_save", "report", "datacheck", "rejectrecord","export");
            this.getView().setVisible(isContainsXcNeedCheckSheet(), "gzwdatacheck");
            this.getView().setVisible("G".equals(billStatus), "viewflowchart");
            Long hatchsolution = (Long) this.getModel().getValue("hatchsolution");
            this.getView().setVisible(hatchsolution != 0, "importdata");
            //代填任务不显示维护明细数据和快速填数
            Boolean isInsteadTask = (Boolean)this.getModel().getValue("isinsteadtask");
            Boolean isFastAutoFill = (Boolean) this.getModel().getValue("isfastautofill");
            this.getView().setVisible(isFastAutoFill && !isInsteadTask, "maintaindetail", "fastautofill");
        }

        // Unsubmit shows for task A or C while the bill is submitted or in approval, matching the
        // B/D check in beforeDoOperation.
        if (("A".equals(taskStatus) || "C".equals(taskStatus))
                && submitOrApprovalStatus) {
            this.getView().setVisible(Boolean.TRUE, "unsubmit");
        }
    }

    /**
     * 消息中心跳转
     * */
    @ExcludeGeneratedReport
    private void setVisableFromMsg() {
        // The caller has already locked every sheet and hidden the approval area, so only the flow
        // chart button returns.
        this.getView().setVisible(Boolean.TRUE, "viewflowchart");
    }
    /**
     * 设置参数为来自tab跳转
     * @param taskStatus 任务状态
     * */
    private void setVisableFromCollView(String taskStatus) {
        // Task B shows save and repulse, which fit the trace-view checks in beforeDoOperation that
        // require task status B.
        if ("B".equals(taskStatus)) {
            this.getView().setVisible(Boolean.TRUE, "bar_save", "repulsebox", "export");
        } else if ("C".equals(taskStatus)
                || "D".equals(taskStatus)
                || "F".equals(taskStatus)) {
            this.getView().setVisible(Boolean.TRUE, "export");
        }
    }

    /**
     * @param billStatus    单据状态
     * @param taskStatus    任务状态
     */
    @ExcludeGeneratedReport
    private void setVisableHasColltaskView(String billStatus, String taskStatus) {
        boolean submitOrApprovalStatus = "B".equals(billStatus)
                || "D".equals(billStatus);
        // The hatch-solution rules add importdata to the editable states and never show maintain
        // detail or fast fill. For example, task C with bill G shows save, report, check, import,
        // reject record, export and the flow chart.
        if ("A".equals(taskStatus)) {
            if ("A".equals(billStatus)) {
                this.getView().setVisible(Boolean.TRUE,
                        "bar_save", "report", "datacheck", "importdata", "rejectrecord", "export");
                this.getView().setVisible(isContainsXcNeedCheckSheet(), "gzwdatacheck");
            } else if ("G".equals(billStatus)) {
                this.getView().setVisible(Boolean.TRUE,
                        "bar_save", "report", "datacheck", "importdata", "rejectrecord", "viewflowchart", "export");
                this.getView().setVisible(isContainsXcNeedCheckSheet(), "gzwdatacheck");
            } else if (submitOrApprovalStatus) {
                // 已提交/审批中
                this.getView().setVisible(Boolean.TRUE, "viewflowchart", "export", "unsubmit");
            }
        } else if ("B".equals(taskStatus)) {
            this.getView().setVisible(Boolean.TRUE, "viewflowchart", "export");
        } else if ("C".equals(taskStatus)) {
            if ("F".equals(billStatus)) {
                this.getView().setVisible(Boolean.TRUE,
                        "bar_save", "report", "datacheck", "importdata", "rejectrecord", "export");
                this.getView().setVisible(isContainsXcNeedCheckSheet(), "gzwdatacheck");
            } else if ("G".equals(billStatus)) {
                this.getView().setVisible(Boolean.TRUE,
                        "bar_save", "report", "datacheck", "importdata", "rejectrecord", "export", "viewflowchart");
                this.getView().setVisible(isContainsXcNeedCheckSheet(), "gzwdatacheck");
            } else if (submitOrApprovalStatus) {
                // 已提交/审批中
                this.getView().setVisible(Boolean.TRUE, "viewflowchart", "export", "unsubmit");
            } else {
                this.getView().setVisible(Boolean.TRUE, "viewflowchart", "export");
            }
        } else if ("D".equals(taskStatus) && !Objects.isNull(this.getModel().getValue("reporttime"))) {
            this.getView().setVisible(Boolean.TRUE, "viewflowchart", "export");
        } else if ("F".equals(taskStatus)) {
            this.getView().setVisible(Boolean.TRUE, "viewflowchart", "export");
        }
    }

    /**
     * 获取当前表单标签名称
     *
     * @return sheetName 当前表单名称
     */
    private String getActiveSheetName() {
        // Reads sheetcombo from the data entity, which beforeBindData defaults to the first
        // ordered sheet number.
        DynamicObject dy = this.getModel().getDataEntity(true);
        LOG.info("log1 current sheet name {} ", dy.getString("sheetcombo"));
        return dy.getString("sheetcombo");
    }

    @ExcludeGeneratedReport
    private String getActiveSheetNameDesc() {
        String sheetName = getActiveSheetName();
        LOG.info("log2 current sheet name {} ", sheetName);
        // No sheet gives an empty description. A number with no template name found falls back to
        // the number itself.
        if (HRStringUtils.isEmpty(sheetName)) return "";
        Map<String, String> maps = RPTTPLQUERYSERVICE.queryNameByNumber(Collections.singletonList(sheetName));
        if (maps.isEmpty()) {
            LOG.info("log3 current sheet name {} ", sheetName);
            return sheetName;
        }
        LOG.info("log4 current sheet name {} ", maps.getOrDefault(sheetName,sheetName));
        return maps.getOrDefault(sheetName,sheetName);
    }

    /**
     * 设置表单下拉和上一步下一步的按钮
     */
    private void setSheetAndButtonShow() {
        String activeSheetName = getActiveSheetName();
        LOG.info("log5 current sheet name {} ", activeSheetName);
        List<String> orderSheetNames = getOrderSheetNumbers();
        // Finds the position of the active sheet in the cached order, keeping the last match and
        // defaulting to 0. For example, with sheets [A, B, C] and B active, index is 1.
        int index = 0;
        for (int i = 0; i < orderSheetNames.size(); i++) {
            if (activeSheetName.equals(orderSheetNames.get(i))) {
                index = i;
            }
        }

        SheetManager sheetManager = super.getSheetData();
        // Selecting the sheet and caching it in the view makes later name-based invoker lookups
        // work on this sheet.
        if (Objects.nonNull(sheetManager)) {
            sheetManager.selectSheet(activeSheetName);
            sheetManager.setSheetCache(this.getView());
        }

        this.showOrHiddenLabel(activeSheetName, index);
        SetActiveSheetCommand setActiveSheetCommand = new SetActiveSheetCommand(activeSheetName);
        setActiveSheetCommand.invokeMethod(this.getCliViProxy(), getSpreadKey());

        // With one sheet or none, both steps and the combo are disabled. Otherwise the first sheet
        // disables previous and the last disables next. For example, index 2 of 3 enables previous
        // only.
        if (orderSheetNames.size() <= 1) {
            this.getView().setEnable(Boolean.FALSE, "filltaskpreviousstep");
            this.getView().setEnable(Boolean.FALSE, "filltasknextstep");
            this.getView().setEnable(Boolean.FALSE, "sheetcombo");
        } else {
            this.getView().setEnable(Boolean.TRUE, "sheetcombo");
            if (index == 0) {
                this.getView().setEnable(Boolean.FALSE, "filltaskpreviousstep");
                this.getView().setEnable(Boolean.TRUE, "filltasknextstep");
            } else if (index == orderSheetNames.size() - 1) {
                this.getView().setEnable(Boolean.TRUE, "filltaskpreviousstep");
                this.getView().setEnable(Boolean.FALSE, "filltasknextstep");
            } else {
                this.getView().setEnable(Boolean.TRUE, "filltaskpreviousstep");
                this.getView().setEnable(Boolean.TRUE, "filltasknextstep");
            }
        }
    }

    /**
     * 显示或隐藏当前表单的年份、期间标签和区域标签
     */
    private void showOrHiddenLabel(String activeSheetName, int index) {
        // Every area label is hidden first so that only the current sheet's areas are shown again
        // below.
        for (AreaSettingEnum areaSettingEnum : AreaSettingEnum.values()) {
            this.getView().setVisible(Boolean.FALSE, "containflex" + areaSettingEnum.getValue());
        }

        LOG.info("log7 current sheet name {} ", activeSheetName);
        DynamicObject rptTplByFillTask = reportQueryService.getRptTplByFillTask((Long)this.getModel().getDataEntity().getPkValue(), activeSheetName);
        LOG.info("log8 rptTplByFillTask {}", rptTplByFillTask);
        // A sheet with no template bound to this task hides the year and period labels and shows
        // no area labels.
        if (HRObjectUtils.isEmpty(rptTplByFillTask)) {
            this.getView().setVisible(Boolean.FALSE, "labelap");
            this.getView().setVisible(Boolean.FALSE, "labelapyear");
            return;
        } else {
            this.getView().setVisible(Boolean.TRUE, "labelap");
            this.getView().setVisible(Boolean.TRUE, "labelapyear");
        }

        boolean isCycrpt = false;
        // Whether the report class is cyclical is taken from the first report of the task; with no
        // report it stays false.
        DynamicObject[] reportInfo = REPORT_QUERY_SERVICE.queryReportByFillTask((Long)this.getModel().getDataEntity().getPkValue());
        if (reportInfo.length > 0) {
            DynamicObject rptClass = reportInfo[0].getDynamicObject("reportclassify");
            isCycrpt = rptClass.getBoolean("iscycrpt");
        }
        String year = rptTplByFillTask.getString("year");

        //周期报表显示年份和期间
        if (isCycrpt) {
            String beLongPeriodName = rptTplByFillTask.getDynamicObject("belongperiod").getString("name");
            Label labelapYear = this.getView().getControl("labelapyear");
            Label labelap = this.getView().getControl("labelap");
            // Cyclical reports show the template's year in the localized year format and the name
            // of its belonging period. Non-cyclical reports hide both labels.
            labelapYear.setText(String.format(ResManager.loadKDString("%s年", "FillTaskPlugin_2", "sihc-soehrr-formplugin", new Object[0]), year));
            labelap.setText(beLongPeriodName);
        }else {
            this.getView().setVisible(Boolean.FALSE, "labelap");
            this.getView().setVisible(Boolean.FALSE, "labelapyear");
        }

        String taskStatus = (String) this.getModel().getValue("taskstatus");
        // Task status D locks the current sheet by index and returns, so no area labels are shown
        // for it.
        if ("D".equals(taskStatus)) {
            Map<String, List<Integer>> lockSheetMap = Collections.singletonMap("si", Collections.singletonList(index));
            SpreadClientInvoker.invokeLockSheetMethod(this.getCliViProxy(), getSpreadKey(), lockSheetMap);
            return;
        }

        List<ReportCacheDto> reportCacheDtos = FillTaskHelper.getAreaDataBySheet(super.getSpreadParam());

        LOG.info("log10  reportCacheDtos.size {}", reportCacheDtos.isEmpty() ? 0 : reportCacheDtos.size());

        if (!reportCacheDtos.isEmpty()) {
            CacheObjInvoker invokerByName = super.getSheetData().getInvokerByName(getActiveSheetName());
            // Total-summary areas are looked up once per call so that the calculation label can be
            // suppressed inside the loop.
            List<AreaSettingDto> totalSummary = repCacheService.getExistAreaByType(invokerByName, AreaSettingEnum.TOTAL_SUMMARY);
            for (ReportCacheDto reportCacheDto : reportCacheDtos) {
                if (reportCacheDto instanceof AreaSettingDto) {
                    AreaSettingDto areaSettingDto = (AreaSettingDto) reportCacheDto;
                    AreaSettingEnum areaSetting = areaSettingDto.getAreaSetting();

                    // 当前表单存在“合计汇总”区域时，不显示计算区域标签
                    if (areaSetting == AreaSettingEnum.CAL && HRCollUtil.isNotEmpty(totalSummary)) {
                        continue;
                    }
                    this.getView().setVisible(Boolean.TRUE, "containflex" + areaSetting.getValue());
                }
            }
        }
    }

    /**
     * 初始化所有 sheet 锁定或解锁单元格的方法 避免多次调用方法
     */
    private void initAllSheetLockOrUnLockCellMethod() {
        // Detail sheets are template numbers whose rpttype is "1". Every other sheet index is
        // locked whole, and detail sheets are left to dealDetailLockOrUnLock.
        DynamicObject[] rptTplByFillTasks = reportQueryService.getRptTplByFillTasks((Long)this.getModel().getDataEntity().getPkValue());
        List<String> detailSheetNumbers = Arrays.stream(rptTplByFillTasks)
                .filter(rptTpl -> "1".equals(rptTpl.getDynamicObject("rpttpl").getString("rpttype")))
                .map(rptTpl -> rptTpl.getDynamicObject("rpttpl").getString("number"))
                .collect(Collectors.toList());
        List<String> orderSheetNames = this.getOrderSheetNumbers();
        // If the list of detail template numbers is empty, no sheet is filtered out. For example,
        // sheets [S1, D1, S2] with D1 detail give indexes [0, 2] and copy pairs (0,1) and (2,1).
        List<Integer> indexNums = IntStream.range(0, orderSheetNames.size())
                .filter(i -> detailSheetNumbers.isEmpty() || !detailSheetNumbers.contains(orderSheetNames.get(i))).boxed()
                .collect(Collectors.toList());
        List<Pair<Integer, Integer>> copyParams = indexNums.stream()
                .map(index -> Pair.of(index, 1)).collect(Collectors.toList());
        // 复制同类型表id
        new CopyTypeCommand(copyParams).invokeMethod(super.getSpreadParam());
        if (!indexNums.isEmpty()) {
            Map<String, List<Integer>> lockSheetMap = Collections.singletonMap("si", indexNums);
            SpreadClientInvoker.invokeLockSheetMethod(getCliViProxy(), getSpreadKey(), lockSheetMap);
        }
        String billStatus = this.getModel().getDataEntity().getString("billstatus");
        boolean isEdit= HRStringUtils.equals("A", billStatus)
                || HRStringUtils.equals("F", billStatus)
                || HRStringUtils.equals("G", billStatus);
        // Outside the edit bill statuses, only the whole-sheet locks above apply, and no
        // cell-level ranges are set.
        if(!isEdit){
            return;
        }
        for (DynamicObject rptTplByFillTask : rptTplByFillTasks) {
            if (!HRObjectUtils.isEmpty(rptTplByFillTask)
                    && !HRObjectUtils.isEmpty(rptTplByFillTask.getDynamicObject("rpttpl"))) {
                Map<String, Object> lockRangeMap = Maps.newHashMapWithExpectedSize(2);
                Map<String, Object> unLockRangeMap = Maps.newHashMapWithExpectedSize(2);
                List<Map<String, Object>> lockRangeList = Lists.newArrayListWithExpectedSize(10);
                List<Map<String, Object>> unLockRangeList = Lists.newArrayListWithExpectedSize(10);
                String sheetName = rptTplByFillTask.getDynamicObject("rpttpl").getString("number");
                // The sheet index is found by number in the cached order, keeping the last match
                // and defaulting to 0 when the number is missing.
                int index = 0;
                for (int i = 0; i < orderSheetNames.size(); i++) {
                    if (sheetName.equals(orderSheetNames.get(i))) {
                        index = i;
                    }
                }
                List<ReportCacheDto> cacheDtos = FillTaskHelper.getAreaDataBySheet(super.getSpreadParam(), sheetName);

                String rptType = rptTplByFillTask.getDynamicObject("rpttpl").getString("rpttype");
                if (!cacheDtos.isEmpty()) {
                    // For rpttype "0", each area goes into the lock or unlock list according to
                    // the isLock flag of its enum. Both maps always get "si" and "selections", so
                    // both calls go out even when a list is empty.
                    if ("0".equals(rptType)) {

                        unLockRangeMap.put("si", index);
                        lockRangeMap.put("si", index);
                        for (ReportCacheDto reportCacheDto : cacheDtos) {
                            if (reportCacheDto instanceof AreaSettingDto) {
                                AreaSettingEnum areaSetting = ((AreaSettingDto) reportCacheDto).getAreaSetting();
                                SpreadSelector spreadSelector = ((AreaSettingDto) reportCacheDto).convert2Selector();
                                Map<String, Object> rangeMap = SpreadCommandHelper.getRangeMap(spreadSelector);
                                if (areaSetting.getIsLock()) {
                                    lockRangeList.add(rangeMap);
                                } else {
                                    unLockRangeList.add(rangeMap);
                                }
                            }
                        }
                        unLockRangeMap.put("selections", unLockRangeList);
                        lockRangeMap.put("selections", lockRangeList);
                    } else if ("1".equals(rptType)) {
                        dealDetailLockOrUnLock(lockRangeMap, lockRangeList, index, cacheDtos);
                    }

                    // A map is sent only when it holds both "si" and "selections". The unlock is
                    // sent before the lock. For a detail sheet unLockRangeMap stays empty and is
                    // never sent.
                    if (unLockRangeMap.size() == 2) {
                        SpreadClientInvoker.invokeUnLockCellMethod(getCliViProxy(), getSpreadKey(), unLockRangeMap);
                    }
                    if (lockRangeMap.size() == 2) {
                        SpreadClientInvoker.invokeLockCellMethod(getCliViProxy(), getSpreadKey(), lockRangeMap);
                    }
                }

            }
        }

    }

    /**
     * 处理明细表解除锁定和锁定
     *
     * @param lockRangeMap  锁定地图
     * @param lockRangeList 锁定列表
     * @param index         索引
     * @param cacheDtos     cache dtos
     */
    private void dealDetailLockOrUnLock(Map<String, Object> lockRangeMap, List<Map<String, Object>> lockRangeList, int index, List<ReportCacheDto> cacheDtos) {
        // Unlocks the whole detail sheet, then relocks only a header block for each
        // dynamic-summary area. lockRangeMap gets its "selections" entry only if at least one area
        // setting exists.
        SpreadClientInvoker.invokeUnLockSheetMethod(getCliViProxy(), getSpreadKey(), Collections.singletonMap("si", Collections.singletonList(index)));
        lockRangeMap.put("si", index);
        for (ReportCacheDto reportCacheDto : cacheDtos) {
            if (reportCacheDto instanceof AreaSettingDto) {
                AreaSettingEnum areaSetting = ((AreaSettingDto) reportCacheDto).getAreaSetting();
                if (areaSetting == AreaSettingEnum.DYNAMIC_SUMMARY) {
                    SpreadSelector spreadSelector = ((AreaSettingDto) reportCacheDto).convert2Selector();
                    // The header block is built from (0, 0, startRow - 1, startCol + spanCol - 1).
                    // For example, an area starting at row 5, column 2 and spanning 4 columns
                    // gives (0, 0, 4, 5).
                    SpreadSelector titleSpreadSelector = new SpreadSelector(0, 0, spreadSelector.getStartRow() - 1, spreadSelector.getStartCol() + spreadSelector.getSpanCol() - 1);
                    Map<String, Object> rangeMap = SpreadCommandHelper.getRangeMap(titleSpreadSelector);
                    lockRangeList.add(rangeMap);
                }

                // Puts the same shared list object on every pass, so the final entry holds all
                // header ranges collected.
                lockRangeMap.put("selections", lockRangeList);
            }
        }
    }

    /**
     * 锁定或解锁工作表
     *
     * @param orderSheetNumber 工作表编号
     */
    private void lockOrUnLockSheets(String orderSheetNumber) {
        // Runs after rows are inserted so the active sheet's locks match the new layout. It looks
        // the template up by task and sheet number.
        DynamicObject rptTplByFillTask = reportQueryService.getRptTplByFillTaskAndSheetNumber((Long)this.getModel().getDataEntity().getPkValue(), orderSheetNumber);
        if (!HRObjectUtils.isEmpty(rptTplByFillTask)
                && !HRObjectUtils.isEmpty(rptTplByFillTask.getDynamicObject("rpttpl"))) {
            Map<String, Object> lockRangeMap = Maps.newHashMapWithExpectedSize(2);
            Map<String, Object> unLockRangeMap = Maps.newHashMapWithExpectedSize(2);
            List<Map<String, Object>> lockRangeList = Lists.newArrayListWithExpectedSize(10);
            List<Map<String, Object>> unLockRangeList = Lists.newArrayListWithExpectedSize(10);
            // indexOf returns -1 when the number is not in the cached order.
            int index = getOrderSheetNumbers().indexOf(orderSheetNumber);
            List<ReportCacheDto> cacheDtos = FillTaskHelper.getAreaDataBySheet(super.getSpreadParam(), orderSheetNumber);

            // A sheet with no area settings in the cache is left as it is.
            if (cacheDtos.isEmpty()) return;
            lockRangeMap.put("si", index);
            unLockRangeMap.put("si", index);
            String rptType = rptTplByFillTask.getDynamicObject("rpttpl").getString("rpttype");
            // Detail sheets are handled by unlocking the whole sheet and relocking the header
            // blocks, using a fresh list. Only the lock map is sent.
            if ("1".equals(rptType)) {
                dealDetailLockOrUnLock(lockRangeMap, Lists.newArrayList(), index, cacheDtos);
                if (lockRangeMap.size() == 2) {
                    SpreadClientInvoker.invokeLockCellMethod(getCliViProxy(), getSpreadKey(), lockRangeMap);
                }
                return;
            }
            if (!cacheDtos.isEmpty()) {
                for (ReportCacheDto reportCacheDto : cacheDtos) {
                    if (reportCacheDto instanceof AreaSettingDto) {
                        AreaSettingEnum areaSetting = ((AreaSettingDto) reportCacheDto).getAreaSetting();
                        SpreadSelector spreadSelector = ((AreaSettingDto) reportCacheDto).convert2Selector();
                        Map<String, Object> rangeMap = SpreadCommandHelper.getRangeMap(spreadSelector);
                        if (areaSetting.getIsLock()) {
                            lockRangeList.add(rangeMap);
                        } else {
                            unLockRangeList.add(rangeMap);
                        }
                    }
                }
                lockRangeMap.put("selections", lockRangeList);
                unLockRangeMap.put("selections", unLockRangeList);
            }
            // The same rule as the initial pass: a map is sent only when both keys are present,
            // and the unlock goes before the lock.
            if (unLockRangeMap.size() == 2) {
                SpreadClientInvoker.invokeUnLockCellMethod(getCliViProxy(), getSpreadKey(), unLockRangeMap);
            }
            if (lockRangeMap.size() == 2) {
                SpreadClientInvoker.invokeLockCellMethod(getCliViProxy(), getSpreadKey(), lockRangeMap);
            }
        }
    }

    /**
     * 设置值
     *
     * @param solutionId 任务Id
     * @param taskStatus 任务状态
     */
    private void setViewElements(Long solutionId, String taskStatus) {
        //显示下发单位名称
        DynamicObject disunit = (DynamicObject) this.getModel().getValue("disunit");
        if(!HRObjectUtils.isEmpty(disunit)){
            Label orglable = this.getControl("orglable");
            orglable.setText(disunit.getString("name"));
        }

        // The fill cycle shows as start-end in yyyy/MM/dd only when both dates exist and the task
        // is not in status D. In status D the cycle panel is hidden.
        if (!"D".equals(taskStatus)) {
            Date startTime = (Date) this.getModel().getValue("starttime");
            Date endTime = (Date) this.getModel().getValue("endtime");
            if (!Objects.isNull(startTime) && !Objects.isNull(endTime)) {
                Label filltaskcycle = this.getControl("filltaskcycle");
                filltaskcycle.setText(SIMPLE_DATE_FORMAT.format(startTime) + "-" + SIMPLE_DATE_FORMAT.format(endTime));
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, "fillcycleflex");
        }
        // 获取附件信息
        List<Map<String, Object>> collectTaskAttachments = AttachmentServiceHelper.getAttachments("soehrr_collecttask", solutionId, "attachmentpanelap");
        if (!collectTaskAttachments.isEmpty()) {
            this.getView().setVisible(Boolean.TRUE, "attachmentflex");
            Label attachmentNumAp = this.getControl("attachmentnum");
            attachmentNumAp.setText(String.valueOf(collectTaskAttachments.size()));
        } else {
            this.getView().setVisible(Boolean.FALSE, "attachmentflex");
        }

        Label updateTimeAp = this.getControl("updatetimeap");
        Object lastRdTime = this.getModel().getValue("lastrdtime");
        // The last-fill time shows with seconds, and a dash stands in when it is missing or not a
        // Date. The stop time further down shows the date only.
        if (!Objects.isNull(lastRdTime) && lastRdTime instanceof Date) {
            updateTimeAp.setText(SIMPLE_DATETIME_FORMAT.format((Date) lastRdTime));
        } else {
            updateTimeAp.setText("-");
        }

        // 停用时显示停用日期和停用原因
        if ("D".equals(taskStatus)) {
            Label stopTimeAp = this.getControl("stoptimeap");
            Object stopTime = this.getModel().getValue("stoptime");
            if (!Objects.isNull(stopTime) && stopTime instanceof Date) {
                stopTimeAp.setText(SIMPLE_DATETIME_FORMAT2.format((Date) stopTime));
            } else {
                stopTimeAp.setText("-");
            }
        }
        // 描述
        Object desc = this.getModel().getValue("desc");
        if (Objects.isNull(desc) || (desc instanceof String && HRStringUtils.isEmpty((String) desc))) {
            // An empty description is set to "-" in the model. afterBindData later resets the
            // dirty flag so that this does not count as an edit.
            this.getModel().setValue("desc", "-");
        }
        // 停用原因
        if ("D".equals(taskStatus)) {
            Object stopReason = this.getModel().getValue("stopreason");
            if (Objects.isNull(stopReason) || (stopReason instanceof String && HRStringUtils.isEmpty((String) stopReason))) {
                this.getModel().setValue("stopreason", "-");
            }
        }

        // 图例展示
        if (HRStringUtils.isEmpty(this.getPageCache().get("legend"))) {
            RptSampleFormHelper.loadLegend4FillTask(this.getView());
        }
    }

    private void initSpreadListener() {
        // The listener gets the spreadsheet parameter and runs before every UPDATE_MULVALUE action
        // from the client.
        FillTaskUpdCellListener fillTaskUpdCellListener = new FillTaskUpdCellListener(super.getSpreadParam());
        this.registerBeforeEvent(ActionNameEnum.UPDATE_MULVALUE, fillTaskUpdCellListener);
    }

    /**
     * 锁定所有表单
     */
    @ExcludeGeneratedReport
    private void lockAllSheet() {
        // Disables uploads as well, then locks every sheet index from 0 to n-1 in one client call.
        this.getView().setEnable(Boolean.FALSE, "attachmentpanelap");
        List<String> orderSheetNames = getOrderSheetNumbers();
        List<Integer> indexNums = IntStream.range(0, orderSheetNames.size()).boxed().collect(Collectors.toCollection(() -> Lists.newArrayListWithCapacity(orderSheetNames.size())));
        Map<String, List<Integer>> lockSheetMap = Collections.singletonMap("si", indexNums);
        SpreadClientInvoker.invokeLockSheetMethod(this.getCliViProxy(), getSpreadKey(), lockSheetMap);
    }

    private AreaSettingDto getAreaSettingDto() {
        SheetManager sheetManager = super.getSheetData();
        String activeSheetName = getActiveSheetName();
        // Returns the fill or total area of the active sheet, or null when it has none;
        // toolBarAskExecute relies on that null.
        CacheObjInvoker invokerByName = sheetManager.getInvokerByName(activeSheetName);
        return repCacheService.getFillOrTotalArea(invokerByName);
    }

    /**
     * 获取填报区
     *
     * @param activeSheetName 当前选中表单名称
     * @return AreaSettingDto
     */
    private AreaSettingDto getAreaSettingDto(String activeSheetName) {
        SheetManager sheetManager = super.getSheetData();
        CacheObjInvoker invokerByName = sheetManager.getInvokerByName(activeSheetName);
        return repCacheService.getFillOrTotalArea(invokerByName);
    }

    /**
     * 获取填报任务填报表单编号
     */
    private List<String> getOrderSheetNumbers() {
        // The ordered sheet numbers are worked out once per page and kept in the page cache as a
        // JSON array. This class never clears them, so the order stays fixed while the page is
        // open.
        String rpttplNumberAndNames = this.getPageCache().getBigObject("getCollectRpttplNumberAndNames");
        if (StringUtils.isEmpty(rpttplNumberAndNames)) {
            Long solutionId = (Long) this.getModel().getValue("solution");
            long exeunitId = ((DynamicObject) this.getModel().getValue("exeunit")).getLong("id");
            // Computed from the solution and the execute unit. Only the number of each pair is
            // kept and the name is dropped.
            List<Pair<String, String>> rpttplSheetNumberAndNames = CollectTaskService.ins().getCollectRpttplNumberAndNames(solutionId, exeunitId);
            rpttplNumberAndNames = JSONArray.toJSONString(rpttplSheetNumberAndNames.stream()
                    .map(Pair::getKey)
                    .collect(Collectors.toList()));
            this.getPageCache().putBigObject("getCollectRpttplNumberAndNames", rpttplNumberAndNames);
        }

        return JSONArray.parseArray(rpttplNumberAndNames).toJavaList(String.class);
    }

    /**
     * 打开维护明细数据界面
     * */
    private void showMaintainDetailForm(){
        CollectTaskQueryService service = ServiceFactory.getService(CollectTaskQueryService.class);
        DynamicObject collectTask = service.getCollectTask((Long)this.getModel().getValue("solution"));
        FormShowParameter formShowParameter = MaintainTalentDetailViewCommon.showMaintainTalentDetailForm(
                collectTask.getDynamicObject("reportclassify").getLong("id"), (Long) this.getModel().getDataEntity().getPkValue());
        // 固定 pageId，并缓存以便关闭时查找维护明细界面
        String pageId = this.getView().getPageId() + "_mt_" + this.getModel().getValue("id");
        formShowParameter.setPageId(pageId);
        this.getView().getPageCache().put("maintaindetail", pageId);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 是否需要打开反查
     * 父页面未传类型或类型为列表、待处理、待申请时需要打开
     * */
    private boolean isNeedOpenReverseCheck(){
        // Reverse check opens when the parent page sent no params, no type, or type list, toHandle
        // or toApply.
        try {
            Map<String, Object> customParams = this.getView().getParentView().getFormShowParameter().getCustomParams();
            return customParams.isEmpty() || !customParams.containsKey("type")
                    || Objects.equals(customParams.get("type"), "list")
                    || Objects.equals(customParams.get("type"), "toHandle")
                    || Objects.equals(customParams.get("type"), "toApply");
        }catch (Exception e){
            // Any failure while reading the parent page's parameters, such as a missing parent
            // view, counts as needing the reverse check.
            return true;
        }
    }

    /**
     * 是否包含需国资委校核的表单
     * */
    private boolean isContainsXcNeedCheckSheet(){
        List<String> orderSheetNumbers = this.getOrderSheetNumbers();
        // With no sheets there is nothing to check, so the state-owned check button stays hidden.
        if (orderSheetNumbers.isEmpty()) {
            return false;
        }
        String tpl = new RptTplQueryService().queryXcIncomeRptTpl();
        // The button needs the task's sheets to include the template returned by
        // queryXcIncomeRptTpl and the data-validation switch to be on.
        return orderSheetNumbers.contains(tpl) && QuickFillConfigQueryService.getDatavali();
    }
}
