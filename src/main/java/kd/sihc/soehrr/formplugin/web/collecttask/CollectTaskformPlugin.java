/*
 * Drives the detail page of one collect task. On open it loads the task named by the "id" custom
 * parameter, copies its name, end time and status into the model, and picks one of three tabs:
 * task info, task track or summary reports. Each tab's sub-form is embedded in the "flex_def"
 * container. Clicking a tab restyles the flexactive panels and swaps the embedded form. The
 * "complete" and "stop" operations are first screened in beforeDoOperation by org permission, task
 * status and, for complete, the summary reports. They then raise a confirm dialog whose callback
 * id routes to confirmCallBack, which re-checks everything on a fresh load before running the
 * platform operation. The status read in beforeBindData reaches afterBindData through the page
 * cache.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.common.util.AppLogUtils;
import kd.sihc.soehrr.business.application.report.CollectTaskApplicationService;
import kd.sihc.soehrr.business.domain.collecttask.SumTaskService;
import kd.sihc.soehrr.common.enums.MsgSendNameEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 采集任务单插件
 */
public class CollectTaskformPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(CollectTaskformPlugin.class);
    /**
     * Static helpers bound to the collect-task and fill-task entities; every task and fill-task
     * lookup in this plugin goes through these two instances.
     */
    private static final HRBaseServiceHelper soehrrCollecttask = new HRBaseServiceHelper("soehrr_collecttask");
    private static final HRBaseServiceHelper soehrrFilltask = new HRBaseServiceHelper("soehrr_filltask");
    /**
     * Used only by checkPerm to get the user's admin orgs for the task's disunit field.
     */
    private static final CollectTaskApplicationService collectTaskApplicationService = new CollectTaskApplicationService();

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // The three tab panels. click() takes the tab index from the last character of the key, so
        // these keys must end in a single digit that clickActiveOrder maps to a tab.
        addClickListeners("flexactive0","flexactive1","flexactive2");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The opener must pass the task primary key as custom parameter "id". Every later lookup
        // in this plugin reads the same parameter and casts it to long.
        long collecttaskId = (long) getView().getFormShowParameter().getCustomParam("id");
        DynamicObject collectTask = soehrrCollecttask.queryOne(collecttaskId);
        String status = collectTask.getString("status");
        // Only one fill task whose solution equals this collect task is read, and its taskstatus
        // alone decides whether the baritemap toolbar item is hidden.
        DynamicObject fillTaskInfo = soehrrFilltask.queryOne("id,taskstatus", new QFilter("solution", "=", collecttaskId).toArray());
        if (fillTaskInfo != null && "E".equals(fillTaskInfo.getString("taskstatus"))){
            //仅存在“已生效”的数据填报任务时，允许完成或者终止
            this.getView().setVisible(false, "baritemap");
        }
        Date endTime = collectTask.getDate("endtime");
        getModel().setValue("name",collectTask.getString("name"));
        getModel().setValue("endtime",endTime);
        getModel().setValue("taskstatus",status);
        // Cached so afterBindData can choose the default tab without querying again. An empty
        // status is not cached, so afterBindData then falls through to tab 0.
        if (!HRStringUtils.isEmpty(status)) {getPageCache().put("status",status);}
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs before tab selection so a notice passed in by the opener shows once on this bind.
        msgShowSuccess();//提示信息
        String status = getPageCache().get("status");
        String fromSumReports = (String)getView().getFormShowParameter().getCustomParam("fromSumReports");
        //服务端设置默认导航栏，再提前已经确定好的参数里设置，跳转指定导航栏
        if(!StringUtils.isEmpty(fromSumReports)){
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "FillDetailRptPlugin_0", "sihc-soehrr-formplugin"));
            this.clickActiveOrder(2);
        } else if ("B".equals(status) || "C".equals(status)) {
            this.clickActiveOrder(1);
        }else {
            this.clickActiveOrder(0);
        }
    }

    /**
     * Shows a one-shot notification requested through custom parameters "successsIdf" and
     * "parameteroptype". Both must be non-empty. For "success", the message is filled with the
     * display name that MsgSendNameEnum returns for the op type key.
     */
    private void msgShowSuccess() {
        String customParam = (String)getView().getFormShowParameter().getCustomParam("successsIdf");
        String opType = (String)getView().getFormShowParameter().getCustomParam("parameteroptype");
        if(HRStringUtils.isEmpty(customParam)|| HRStringUtils.isEmpty(opType)) {return;}//如果是空直接返回
        switch (customParam) {
            case "success":
                getView().showSuccessNotification(ResManager.loadKDString("%1$s成功。", "MsgSendPlugin_12", "sihc-soehrr-formplugin", MsgSendNameEnum.valueByKey(opType).getVlaue()));
                break;
            case "error":
                getView().showTipNotification(ResManager.loadKDString("仅“待上报”的填报任务，允许“发送消息”。", "MsgSendPlugin_8", "sihc-soehrr-formplugin"));
                break;
            case "publishSuccess":
                getView().showSuccessNotification(ResManager.loadKDString("发布成功。", "MsgSendPlugin_15", "sihc-soehrr-formplugin"));
                break;
            default:
                break;
        }
        // Clearing both parameters and caching the show parameter back makes the notice fire only
        // once; a later rebind of the same view finds them empty and returns at the guard.
        getView().getFormShowParameter().setCustomParam("successsIdf", null);
        getView().getFormShowParameter().setCustomParam("parameteroptype", null);
        getView().cacheFormShowParameter();
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Only delegates; no control is created or replaced here.
        super.onGetControl(e);

    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (key.contains("flexactive")) {
            // Example: key "flexactive2" → last character "2" → index 2 → report summary tab. A
            // two-digit suffix would be read by its last digit only.
            int index = Integer.parseInt(key.substring(key.length() - 1));
            this.clickActiveOrder(index);
        }
    }
    private void clickActiveOrder(int order) {
        // The placeholder page goes into flex_def first, so an order outside 0–2 reaches the
        // default branch and leaves that placeholder showing.
        this.showNoDataPage();
        Map<String, Object> selectedStyle = new HashMap<>(3);
        Map<String, Object> style = new HashMap<>(3);
        // Both style strings are passed unchanged as the "cstyles" metadata of a panel: one for
        // the selected tab, one for the rest.
        String activeSelectStyle = "eyJ0eXBlIjowLCJjb250ZW50IjoiJHtcbiAgICAgIGJhY2tncm91bmQ6IHZhcigtLXRoZW1lLWNvbG9yLWxldmVsMSk7XG4gICAgICBjb2xvcjogdmFyKC0tdGhlbWUtY29sb3IpO1xufVxuJCBbaWRePVwibGFiY2lyY2xlXCJde1xuICAgICAgYmFja2dyb3VuZDogJ3RoZW1lQ29sb3InICFpbXBvcnRhbnQ7XG4gICAgICBoZWlnaHQ6MTRweCAhaW1wb3J0YW50O1xuICAgICAgd2lkdGg6MTRweCAhaW1wb3J0YW50O1xufSJ9";
        selectedStyle.put("cstyles",activeSelectStyle);
        String activeStyle = "eyJ0eXBlIjowLCJjb250ZW50IjoiJDpob3ZlcntcbiAgICAgYmFja2dyb3VuZDogdmFyKC0tdGhlbWUtY29sb3ItbGV2ZWwxKTtcbiAgICAgY29sb3I6IHZhcigtLXRoZW1lLWNvbG9yKTtcbn0ifQ==";
        style.put("cstyles",activeStyle);
        // Resets flexactive0 to flexactive7 to the unselected style before marking the chosen one.
        // Only panels 0–2 get click listeners.
        for(int index = 0; index<8; index++){
            getView().updateControlMetadata("flexactive" + index, style);
        }
        getView().updateControlMetadata("flexactive" + order, selectedStyle);
        switch (order){
            case 0:
                this.showTaskInfo();break;
            case 1:
                this.showTaskTrack();break;
            case 2:
                this.showReportSum();break;
            default:break;
        }
    }

    /**
     * Embeds soehrr_collecttaskinfo in view mode, keyed by the same task id as this page, inside
     * flex_def.
     */
    private void showTaskInfo() {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("soehrr_collecttaskinfo");
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(getView().getFormShowParameter().getCustomParam("id"));
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);//放到界面
        baseShowParameter.getOpenStyle().setTargetKey("flex_def");
        // Any non-null "hasRight" parameter grants rights to the embedded form; its actual value
        // is never read.
        if (Objects.nonNull(getView().getFormShowParameter().getCustomParam("hasRight"))){baseShowParameter.setHasRight(true);}
        getView().showForm(baseShowParameter);
    }

    /**
     * Embeds the task trace view and passes the task id on as custom parameter "collectTaskId".
     */
    private void showTaskTrack(){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flex_def");
        formShowParameter.setFormId("soehrr_tasktraceview");
        formShowParameter.setCustomParam("collectTaskId",getView().getFormShowParameter().getCustomParam("id"));
        getView().showForm(formShowParameter);
    }

    /**
     * Embeds a bos_list of soehrr_sumreports and passes the task id as "collectTaskId", in the
     * same way as the trace tab.
     */
    private void showReportSum(){
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("soehrr_sumreports");
        listShowParameter.setFormId("bos_list");
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);//放到界面
        listShowParameter.getOpenStyle().setTargetKey("flex_def");
        listShowParameter.setCustomParam("collectTaskId",getView().getFormShowParameter().getCustomParam("id"));
        getView().showForm(listShowParameter);
    }

    /**
     * 暂无数据的提示页面
     */
    private void showNoDataPage() {
        // Targets the same flex_def container as the tab forms, so it occupies the slot each tab
        // later fills.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("flex_def");
        formShowParameter.setFormId("soebs_nodata");
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Handles only the "complete" and "stop" keys; every other operation passes through
        // untouched.
        final AbstractOperate operate = (AbstractOperate)args.getSource();
        // When all checks pass, a confirm dialog is raised here. The actual finish runs only from
        // its "completeTask" callback in confirmCallBack.
        if("complete".equals(operate.getOperateKey())){
            long collecttaskId = (long)getView().getFormShowParameter().getCustomParam("id");
            // Only id, status, org and disunit are selected: the fields checkPerm and the status
            // tests read.
            DynamicObject collectTaskInfo = soehrrCollecttask.queryOne("id,status,org,disunit", new QFilter("id", "=", collecttaskId).toArray());
            boolean buttonPerm = this.checkPerm(collectTaskInfo, getView().getFormShowParameter().getCheckRightAppId());
            if (!buttonPerm){
                getView().showErrorNotification(String.format(ResManager.loadKDString("无”数据采集任务“的“完成任务”权限，请联系管理员。", "CollectTaskListPlugin_2", "sihc-soehrr-formplugin")));
                args.setCancel(true);
                return;
            }
            // Status B must also pass the fill-task test. A fill task in status "E" cancels with a
            // tip; otherwise the summary reports must pass. Status C skips the fill-task test and
            // goes straight to the summary check.
            if("B".equals(collectTaskInfo.getString("status"))){
                DynamicObject fillTaskInfo = soehrrFilltask.queryOne("id,taskstatus", new QFilter("solution", "=", collecttaskId));
                if(fillTaskInfo != null && "E".equals(fillTaskInfo.getString("taskstatus"))){
                    //仅存在“已生效”的数据填报任务时，允许完成或者终止
                    getView().showTipNotification(ResManager.loadKDString("存在“未生效”的数据填报任务,不允许完成采集任务。", "CollectTaskformPlugin_3", "sihc-soehrr-formplugin"));
                    args.setCancel(true);
                }else{
                    // checkSumStatus cancels args and shows its own tip on failure, so this branch
                    // only opens the confirm on success.
                    if(this.checkSumStatus(collecttaskId,args)) {this.showCompleteConfirm();}
                }
            }else if ("C".equals(collectTaskInfo.getString("status"))) {
                if(this.checkSumStatus(collecttaskId,args)) {this.showCompleteConfirm();}
            }else{
                getView().showTipNotification(ResManager.loadKDString("仅“进行中”、“待汇总”的采集任务允许完成。", "CollectTaskformPlugin_1", "sihc-soehrr-formplugin"));
                args.setCancel(true);
            }

        }
        else if("stop".equals(operate.getOperateKey())){
            //如果状态为待汇总或者进行中，那么弹窗是否要终止采集任务？
            long collecttaskId = (long)getView().getFormShowParameter().getCustomParam("id");
            // Same permission query as complete, but stop never checks fill tasks or summary
            // reports.
            DynamicObject collectTaskInfo = soehrrCollecttask.queryOne("id,status,org,disunit", new QFilter("id", "=", collecttaskId).toArray());
            boolean buttonPerm = this.checkPerm(collectTaskInfo, getView().getFormShowParameter().getCheckRightAppId());
            if (!buttonPerm){
                getView().showErrorNotification(String.format(ResManager.loadKDString("无“数据采集任务”的“终止任务”权限，请联系管理员。", "CollectTaskListPlugin_3", "sihc-soehrr-formplugin")));
                args.setCancel(true);
                return;
            }
            // B and C lead to the same stop confirm; every other status cancels with a tip.
            if("B".equals(collectTaskInfo.getString("status"))){this.showStopConfirm();}
            else if ("C".equals(collectTaskInfo.getString("status"))) {this.showStopConfirm();}
            else{
                getView().showTipNotification(ResManager.loadKDString("仅“进行中”、“待汇总”的采集任务允许终止。", "CollectTaskformPlugin_11", "sihc-soehrr-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }

    /**
     * Acts only on Yes for callback ids "completeTask" and "stopTask". Because time passes between
     * raising the dialog and the click, permission and status are re-checked on a newly loaded
     * task.
     */
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        MessageBoxResult result = event.getResult();
        if("completeTask".equals(event.getCallBackId())){
            if (result == MessageBoxResult.Yes) {
                long collecttaskId = (long)getView().getFormShowParameter().getCustomParam("id");
                // loadDynamicObject fetches the full task, which is then handed to executeOperate
                // as the operation's data.
                DynamicObject collecttaskInfo = soehrrCollecttask.loadDynamicObject(new QFilter("id", "=", collecttaskId).toArray());
                boolean buttonPerm = this.checkPerm(collecttaskInfo, getView().getFormShowParameter().getCheckRightAppId());
                if (!buttonPerm){
                    getView().showErrorNotification(String.format(ResManager.loadKDString("无”数据采集任务“的“完成任务”权限，请联系管理员。", "CollectTaskListPlugin_2", "sihc-soehrr-formplugin")));
                    return;
                }
                // Passing null args makes checkSumStatus only show its tip, since there is no
                // operation left to cancel here.
                if(!this.checkSumStatus(collecttaskId,null)) {
                    return;
                }
                String status = collecttaskInfo.getString("status");
                if (!HRStringUtils.equals("B", status)&&!HRStringUtils.equals("C", status)) {
                    getView().showTipNotification(ResManager.loadKDString("仅“进行中”、“待汇总”的采集任务允许完成。", "CollectTaskformPlugin_1", "sihc-soehrr-formplugin"));
                    return;
                }
                OperateOption operateOption = OperateOption.create();
                // The finish operation receives its reason text through the "variable_stopreason"
                // option variable.
                operateOption.setVariableValue("variable_stopreason", ResManager.loadKDString("采集任务已完成，填报任务未上报。", "CollectTaskformPlugin_2", "sihc-soebs-formplugin"));
                OperationResult operationResult = OperationServiceHelper.executeOperate("finish", "soehrr_collecttask", new DynamicObject[]{collecttaskInfo}, operateOption);
                if (!operationResult.isSuccess()) {
                    ValidateResultCollection validateResult = operationResult.getValidateResult();
                    List<ValidateResult> validateErrors = validateResult.getValidateErrors();
                    // Only the first error of the first failed validation is shown to the user; a
                    // failure without validation errors shows the result's message.
                    final String message = validateErrors.isEmpty() ? operationResult.getMessage() : validateErrors.get(0).getAllErrorInfo().get(0).getMessage();
                    getView().showErrorNotification(message);
                    return;
                }
                getView().showSuccessNotification(ResManager.loadKDString("完成采集任务。", "CollectTaskformPlugin_9", "sihc-soebs-formplugin"));
                getView().invokeOperation("refresh");
                // The operation log entry is written only after a successful finish; every failed
                // path returns before this point.
                AppLogUtils.recordNew("soehrr_collecttask",
                        "finish",
                        ResManager.loadKDString("完成任务","CollectTaskformPlugin_13","sihc-soehrr-formplugin"),
                        ResManager.loadKDString("操作成功","CollectTaskOperateRecordLogPlugin_0","sihc-soehrr-formplugin"));
            }
        }
        else if ("stopTask".equals(event.getCallBackId())) {
            if (result == MessageBoxResult.Yes) {
                long collecttaskId = (long)getView().getFormShowParameter().getCustomParam("id");
                DynamicObject collecttaskInfo = soehrrCollecttask.loadDynamicObject(new QFilter("id", "=", collecttaskId).toArray());
                boolean buttonPerm = this.checkPerm(collecttaskInfo, getView().getFormShowParameter().getCheckRightAppId());
                if (!buttonPerm){
                    getView().showErrorNotification(String.format(ResManager.loadKDString("无“数据采集任务”的“终止任务”权限，请联系管理员。", "CollectTaskListPlugin_3", "sihc-soehrr-formplugin")));
                    return;
                }
                String status = collecttaskInfo.getString("status");
                // Only B or C may be stopped; the stop reason travels in the same option variable
                // as for finish.
                if (HRStringUtils.equals("B", status)||HRStringUtils.equals("C", status)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("variable_stopreason", ResManager.loadKDString("采集任务已终止。", "CollectTaskformPlugin_8", "sihc-soebs-formplugin"));
                    OperationResult operationResult = OperationServiceHelper.executeOperate("stop", "soehrr_collecttask", new DynamicObject[]{collecttaskInfo}, operateOption);
                    if (!operationResult.isSuccess()) {
                        ValidateResultCollection validateResult = operationResult.getValidateResult();
                        List<ValidateResult> validateErrors = validateResult.getValidateErrors();
                        final String message = validateErrors.isEmpty() ? operationResult.getMessage() : validateErrors.get(0).getAllErrorInfo().get(0).getMessage();
                        getView().showErrorNotification(message);
                        return;
                    }
                    getView().showSuccessNotification(ResManager.loadKDString("终止成功。", "CollectTaskformPlugin_10", "sihc-soebs-formplugin"));
                    // Logged before the refresh, whereas the complete path refreshes first and
                    // logs after.
                    AppLogUtils.recordNew("soehrr_collecttask",
                            "stop",
                            ResManager.loadKDString("终止任务","CollectTaskformPlugin_14","sihc-soehrr-formplugin"),
                            ResManager.loadKDString("操作成功","CollectTaskOperateRecordLogPlugin_0","sihc-soehrr-formplugin"));
                    getView().invokeOperation("refresh");
                }else {
                    getView().showTipNotification(ResManager.loadKDString("仅“进行中”、“待汇总”的采集任务允许终止。", "CollectTaskformPlugin_11", "sihc-soehrr-formplugin"));
                }
            }
        }
    }

    /**
     * Returns true only when at least one summary report exists for the task and at least one of
     * them has isfinalversion set. Example: three reports, none final → count 0 → tip, cancel when
     * args is non-null, return false.
     */
    private boolean checkSumStatus(Long collecttaskId,BeforeDoOperationEventArgs args) {
        DynamicObject[] sumReports = SumTaskService.ins().query("sumstatus,isfinalversion", new QFilter("collecttask","=",collecttaskId).toArray());
        // Having no summary reports at all gets its own tip, distinct from having reports but none
        // marked final.
        if (Objects.isNull(sumReports) || sumReports.length==0){
            getView().showTipNotification(ResManager.loadKDString("请先进行数据汇总。", "CollectTaskformPlugin_16", "sihc-soehrr-formplugin"));
            if (Objects.nonNull(args)){args.setCancel(true);}
            return false;
        }
        //已汇总报表中必须至少有一份报表设置了最终版本
        // 流式处理并统计个数
        long finalVersionCount = Arrays.stream(sumReports)
                .filter(item -> item.getBoolean("isfinalversion"))
                .count();
        if(finalVersionCount==0){
            this.getView().showTipNotification(ResManager.loadKDString("请设置最终版本的汇总数据。", "CollectTaskformPlugin_17", "sihc-soehrr-formplugin"));
            if (Objects.nonNull(args)){args.setCancel(true);}
            return false;
        } else {
            return true;
        }
    }
    private void showCompleteConfirm() {
        // The callback id "completeTask" must match the branch in confirmCallBack, or the Yes
        // click does nothing.
        getView().showConfirm(ResManager.loadKDString("任务完成后，“未上报”的填报任务将不可再上报，且不可再进行报表汇总，确定操作完成？",
                "CollectTaskformPlugin_6", "sihc-soehrr-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("completeTask", this));
    }

    private void showStopConfirm() {
        // The callback id "stopTask" routes the answer to the stop branch of confirmCallBack.
        getView().showConfirm(ResManager.loadKDString("任务终止后，“未上报”的填报任务将不可再上报，且不可再进行报表汇总，确定操作终止？",
                "CollectTaskformPlugin_7", "sihc-soehrr-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("stopTask", this));
    }

    /**
     * @Return True>有权限；False>无权限
     * */
    private boolean checkPerm(DynamicObject collectTaskInfo, String appId){
        // Two layers of checks: HR admin orgs against the task's disunit, then platform permission
        // orgs against the task's org. All-org permission at the first layer returns true before
        // the second is tried. An empty result at either layer skips that layer, and if both are
        // skipped the result is true. Example: admin orgs [100, 200], disunit 200, perm orgs [5],
        // org 7 → first passes, second fails → false.
        DynamicObject org = collectTaskInfo.getDynamicObject("org");
        DynamicObject disUnit = collectTaskInfo.getDynamicObject("disunit");
        AuthorizedOrgResult userAdminOrgs = collectTaskApplicationService.getUserAdminOrgs(
                "soehrr_collecttask", "disunit", appId);
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);
        if(!HRObjectUtils.isEmpty(userAdminOrgs)) {
            if(userAdminOrgs.isHasAllOrgPerm()) return true;
            List<Long> hasPermOrgs = userAdminOrgs.getHasPermOrgs();
            if(!hasPermOrgs.contains(disUnit.getLong("id"))) return false;
        }
        if(!HRObjectUtils.isEmpty(userHasPermOrgs)) {
            if (userHasPermOrgs.hasAllOrgPerm()) return true;
            List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
            if (!hasPermOrgs.contains(org.getLong("id"))) return false;
        }
        return true;
    }
}
