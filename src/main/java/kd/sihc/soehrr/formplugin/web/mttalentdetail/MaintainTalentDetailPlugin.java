/*
 * Runs a two-step wizard for maintaining a fill task's detail data. The "tabgetdata" tab embeds a
 * report form that selects people, and the "tabmakeup" tab embeds a list of the generated detail
 * rows. afterCreateNewData copies personbizobj and personqueryobj from the data strategy into this
 * form's show parameter, and later events read them back through MaintainTalentDetailViewCommon,
 * so it must run before them. The prevstep and nextstep operations are gated by the task status in
 * beforeDoOperation. afterDoOperation then switches tabs or asks for confirmation, and
 * confirmCallBack generates data and starts a background job whose close callback refreshes the
 * second tab.
 */
package kd.sihc.soehrr.formplugin.web.mttalentdetail;

import com.google.common.collect.ImmutableMap;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.report.ReportShowParameter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sihc.soehrr.business.domain.asynctask.AsyncTaskService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.quickfill.FastFillReportService;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.MaintainDetailServiceFactory;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.fetchdata.ReportDetailMaintainer;
import kd.sihc.soehrr.business.domain.sysstrategy.DataStrategyService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.common.constants.MaintainTalentDetailConstants;

/**
 * @description：人才明细数据维护界面控制类
 */
public class MaintainTalentDetailPlugin extends HRDynamicFormBasePlugin implements TabSelectListener, MaintainTalentDetailConstants {

    /**
     * Sets the caption to a fixed text joined with the fill task name, except when this form is
     * opened under soehrr_mttalentmultipe. The fill task id is read before that check, so a
     * missing filltaskid throws in both cases.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter showParameter = e.getFormShowParameter();
        Long fillTaskId = MaintainTalentDetailViewCommon.getFillTaskId(showParameter);
        if (!"soehrr_mttalentmultipe".equals(showParameter.getParentFormId())) {
            MaintainTalentDetailViewCommon.setCaptionName(showParameter, fillTaskId);
        }
    }

    /**
     * When this form sits inside soehrr_mttalentmultipe, closing it also closes that parent view.
     * sendFormAction pushes the parent's pending actions, because the parent is a different page
     * from this one.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if ("soehrr_mttalentmultipe".equals(this.getView().getFormShowParameter().getParentFormId())) {
            getView().getParentView().close();
            getView().sendFormAction(getView().getParentView());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The tab container key "tabap" must match the one used by activeTab, so selections reach
        // tabSelected.
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    /**
     * Resolves the data strategy from datastrategyid and throws if it cannot be found. Its
     * personbizobj and personqueryobj are stored as custom params, and the show parameter is
     * re-cached so later requests of this page can read them. checkHaveReportInfo and the
     * tabmakeup list depend on personbizobj being set here.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Long dataStrategyId = MaintainTalentDetailViewCommon.getDataStrategyId(showParameter);
        DynamicObject dataStrategyById = DataStrategyService.ins().queryOne(dataStrategyId);
        Objects.requireNonNull(dataStrategyById);
        String personBizObj = dataStrategyById.getString("personbizobj");
        String personQueryObj = dataStrategyById.getString("personqueryobj");
        showParameter.setCustomParam("personbizobj", personBizObj);
        showParameter.setCustomParam("personqueryobj", personQueryObj);
        this.getView().cacheFormShowParameter();
    }

    /**
     * Opens on the second tab when detail rows already exist for this fill task; otherwise the
     * wizard starts at the fetch step.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (!checkHaveReportInfo()) {
            activeTab("tabgetdata");
        } else {
            activeTab("tabmakeup");
        }
    }

    /**
     * Asks the entity named by personbizobj whether rows exist for the current fill task. The
     * result depends on afterCreateNewData having stored that entity name.
     */
    private boolean checkHaveReportInfo() {
        FastFillReportService fastFillReportService = new FastFillReportService(
                MaintainTalentDetailViewCommon.getPersonBizObj(getView()));
        return fastFillReportService.isExistByFillTaskId(MaintainTalentDetailViewCommon.getFillTaskId(getView()));
    }

    /**
     * Every selection builds a new embedded form with a new page id and overwrites the cached
     * "<tabKey>_pageId" entry. closedCallBack therefore refreshes only the most recent tabmakeup
     * page. On the first tab only the next button is shown, and on the second tab only the
     * previous button.
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        if (HRStringUtils.equals(tabKey, "tabgetdata")) {
            this.getView().setVisible(Boolean.FALSE, "btn_prevstep");
            this.getView().setVisible(Boolean.TRUE, "btn_nextstep");
            // The fetch step is hosted in the "tabgetdata" container as a report form. It receives
            // the classify, fill task, person query entity and data strategy from this form's show
            // parameter.
            ReportShowParameter showParameter = new ReportShowParameter();
            showParameter.setFormId("soehrr_gettalentdetail");
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("tabgetdata");
            FormShowParameter currShowParameter = this.getView().getFormShowParameter();
            showParameter.setCustomParam("reportclassifyid", MaintainTalentDetailViewCommon.getReportClassifyId(currShowParameter));
            showParameter.setCustomParam("filltaskid", MaintainTalentDetailViewCommon.getFillTaskId(currShowParameter));
            showParameter.setCustomParam("personqueryobj", MaintainTalentDetailViewCommon.getPersonQueryObj(currShowParameter));
            showParameter.setCustomParam("datastrategyid", MaintainTalentDetailViewCommon.getDataStrategyId(currShowParameter));
            this.getView().showForm(showParameter);
            this.getPageCache().put("tabgetdata" + "_pageId", showParameter.getPageId());
        }

        if (HRStringUtils.equals(tabKey, "tabmakeup")) {
            this.getView().setVisible(Boolean.FALSE, "btn_nextstep");
            this.getView().setVisible(Boolean.TRUE, "btn_prevstep");
            // The make-up step shows the list of the entity named by personbizobj, filtered by the
            // same fill task and report classify.
            FormShowParameter showParameter = MaintainTalentDetailViewCommon.showGzReportForm(
                    MaintainTalentDetailViewCommon.getReportClassifyId(getView()),
                    MaintainTalentDetailViewCommon.getFillTaskId(getView()),
                    MaintainTalentDetailViewCommon.getPersonBizObj(getView()));
            this.getView().showForm(showParameter);
            this.getPageCache().put("tabmakeup" + "_pageId", showParameter.getPageId());
        }
    }

    /**
     * Only prevstep and nextstep are checked, and only when filltaskid is stored as a Long. The
     * operation is cancelled when the task's billstatus is not A, G or F. It is also cancelled
     * when hatchsolution is anything other than 0.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("prevstep".equals(operateKey) || "nextstep".equals(operateKey)) {
            Object customParam = getView().getFormShowParameter().getCustomParam("filltaskid");
            if (!HRObjectUtils.isEmpty(customParam) && customParam instanceof Long) {
                FillTaskQueryService fillTaskQueryService = ServiceFactory.getService(FillTaskQueryService.class);
                DynamicObject obj = fillTaskQueryService.queryFillTaskOrDetail((Long) customParam);
                String billStatus = obj.getString("billstatus");
                boolean flag = HRStringUtils.equals(billStatus, "A") || HRStringUtils.equals(billStatus, "G") || HRStringUtils.equals(billStatus, "F");
                if (!flag) {
                    getView().showTipNotification(ResManager.loadKDString("当前数据填报任务状态已发生变化，不可操作。", "GzReportExport_1", "sihc-soehrr-formplugin"));
                    args.setCancel(true);
                    return;
                }
                Long hatchSolution = obj.getLong("hatchsolution");
                if (!hatchSolution.equals(0L)) {
                    getView().showTipNotification(ResManager.loadKDString("抱歉，当前填报单位已进行下发，不允许维护明细数据。", "MaintainTalentDetailPlugin_7", "sihc-soehrr-formplugin"));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * nextstep has three outcomes. With no positive queryCount, the wizard moves to the second tab
     * and the task status is updated. With a positive queryCount and no rows yet, an OK/Cancel
     * dialog is shown. With a positive queryCount and existing rows, a Yes/No/Cancel dialog is
     * shown. For example, queryCount 5 with existing rows leads to the three-button dialog handled
     * under doNextStep_3.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (HRStringUtils.equals(operateKey, "prevstep") && operationResult.isSuccess()) {
            activeTab("tabgetdata");
        }
        if (HRStringUtils.equals(operateKey, "nextstep") && operationResult.isSuccess()) {
            boolean haveReportInfo = checkHaveReportInfo();
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Integer queryCount = showParameter.getCustomParam("queryCount");
            // A null or zero queryCount both count as "nothing queried".
            boolean haveQueryCount = queryCount != null && queryCount > 0;
            if (!haveQueryCount) {
                activeTab("tabmakeup");
                // 更新任务状态
                if (!haveReportInfo) {
                    // No rows exist and nothing was queried, so the task is marked fill-complete.
                    // When rows already exist, it is marked pull-finished instead.
                    FillTaskService.ins().setFastFillStatusFillComplete(MaintainTalentDetailViewCommon.getFillTaskId(getView()));
                } else {
                    FillTaskService.ins().setFastFillStatusPullFinish(MaintainTalentDetailViewCommon.getFillTaskId(getView()));
                }
            }
            if (haveQueryCount && !haveReportInfo) {
                getView().showConfirm(ResManager.loadKDString("确定按当前列表生成明细数据并进行补充完善？", "MaintainTalentDetailPlugin_2", "sihc-soehrr-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("doNextStep_2", this));
            }
            if (haveQueryCount && haveReportInfo) {
                // The button labels are replaced so that Yes means regenerate and No means keep
                // the existing rows. Cancel is left unlabelled, and confirmCallBack does nothing
                // for it.
                getView().showConfirm(ResManager.loadKDString("检测到已经生成明细数据，确认按当前列表重新生成数据并进入下一步？", "MaintainTalentDetailPlugin_3", "sihc-soehrr-formplugin", new Object[0]), "",
                        MessageBoxOptions.YesNoCancel, ConfirmTypes.Default, new ConfirmCallBackListener("doNextStep_3", this),
                        ImmutableMap.of(MessageBoxResult.No.getValue(), ResManager.loadKDString("不重新生成", "MaintainTalentDetailPlugin_4", "sihc-soehrr-formplugin", new Object[0]), MessageBoxResult.Yes.getValue(),
                                ResManager.loadKDString("重新生成", "MaintainTalentDetailPlugin_5", "sihc-soehrr-formplugin", new Object[0])));
            }

        }

    }

    /**
     * Re-reads the task status, because it may have changed while the dialog was open. If
     * billstatus is no longer A, G or F, the method stops without switching tabs. Unlike
     * beforeDoOperation, the hatchsolution value is not checked here.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (HRStringUtils.isNotEmpty(callBackId) && callBackId.startsWith("doNextStep")) {
            Object customParam = getView().getFormShowParameter().getCustomParam("filltaskid");
            if (!HRObjectUtils.isEmpty(customParam) && customParam instanceof Long) {
                FillTaskQueryService fillTaskQueryService = ServiceFactory.getService(FillTaskQueryService.class);
                DynamicObject obj = fillTaskQueryService.queryFillTaskOrDetail((Long) customParam);
                String billStatus = obj.getString("billstatus");
                boolean flag = HRStringUtils.equals(billStatus, "A") || HRStringUtils.equals(billStatus, "G") || HRStringUtils.equals(billStatus, "F");
                if (!flag) {
                    getView().showTipNotification(ResManager.loadKDString("当前数据填报任务状态已发生变化，不可操作。", "GzReportExport_1", "sihc-soehrr-formplugin"));
                    return;
                }
            }
            // OK comes from the doNextStep_2 dialog. It generates the rows and then moves to the
            // make-up tab.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.OK ||
                    (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes && HRStringUtils.equals(callBackId, "doNextStep_2"))) {
                // 调用取数接口
                invokeFetchDataService();
                activeTab("tabmakeup");
            }

            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes && HRStringUtils.equals(callBackId, "doNextStep_3")) {
                // 终止之前的补充任务；重新生成数据
                AsyncTaskService.ins().terminateTask(MaintainTalentDetailViewCommon.getFillTaskId(getView()), "soehrr_filltask", "maintaindetail");
                // 调用取数接口
                invokeFetchDataService();
                activeTab("tabmakeup");
            }
            // No, from the doNextStep_3 dialog, keeps the existing rows and only moves to the
            // second tab.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.No) {
                activeTab("tabmakeup");
            }
        }
    }

    /**
     * 调用取数接口生成数据
     */
    private void invokeFetchDataService() {
        // The factory picks the maintainer from the fill task, data strategy and classify.
        // generateReportInfo runs in this request first, and then a background job with a progress
        // view is started under the same fill task and keys that terminateTask uses.
        ReportDetailMaintainer maintainer = MaintainDetailServiceFactory.getMaintainer(MaintainTalentDetailViewCommon.getFillTaskId(getView()),
                MaintainTalentDetailViewCommon.getDataStrategyId(this.getView().getFormShowParameter()),
                MaintainTalentDetailViewCommon.getReportClassifyId(this.getView()));
        maintainer.generateReportInfo();
        // 开启后台任务运行进度条
        AsyncTaskService.ins().generateTaskWithView(getView(), getJobFormInfo(), MaintainTalentDetailViewCommon.getFillTaskId(getView()), "soehrr_filltask", "maintaindetail");
    }

    /**
     * Builds a realtime job that runs MaintainTalentDetailTask. Fresh random job and task ids are
     * used on every call. Its close callback uses the action id "MaintainTalentDetailTask", which
     * closedCallBack matches. The user can send the job to the background or stop it.
     */
    private JobFormInfo getJobFormInfo() {
        JobFormInfo jobFormInfo = new JobFormInfo();
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("生成明细数据信息", "MaintainTalentDetailPlugin_6", "sihc-soehrr-formplugin"));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname("kd.sihc.soehrr.business.task.MaintainTalentDetailTask");
        jobFormInfo.setJobInfo(jobInfo);
        Map<String, Object> param = new HashMap<>(16);
        jobInfo.setParams(param);
        // The task receives the classify id, the personbizobj entity name and the data strategy
        // id.
        param.put("reportClassifyId", MaintainTalentDetailViewCommon.getReportClassifyId(getView()));
        param.put("reportEntity", MaintainTalentDetailViewCommon.getPersonBizObj(getView()));
        param.put("dataStrategyId", MaintainTalentDetailViewCommon.getDataStrategyId(getView()));
        CloseCallBack closeCallBack = new CloseCallBack(this, "MaintainTalentDetailTask");
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(true);
        return jobFormInfo;
    }

    private Long getReportId() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object report = showParameter.getCustomParam("report");
        Objects.requireNonNull(report);
        return (Long) report;
    }

    /**
     * When the job's progress form closes, the embedded make-up list is refreshed so the generated
     * rows appear. sendFormAction delivers the refresh to that child page. If the make-up tab was
     * never shown, no page id is cached and nothing happens.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.equals(actionId, "MaintainTalentDetailTask")) {
            String secondStepPageId = this.getPageCache().get("tabmakeup" + "_pageId");
            if (HRStringUtils.isNotEmpty(secondStepPageId)) {
                IFormView secondTabView = getView().getView(secondStepPageId);
                secondTabView.invokeOperation("refresh");
                getView().sendFormAction(secondTabView);
            }
        }
    }

    /**
     * 激活标签
     *
     * @param tabKey String
     */
    private void activeTab(String tabKey) {
        // Activates a tab of the same "tabap" container used in registerListener.
        Tab tab = this.getControl("tabap");
        tab.activeTab(tabKey);

    }
}
