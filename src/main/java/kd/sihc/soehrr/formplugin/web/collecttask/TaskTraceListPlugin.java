/*
 * Lists the fill tasks of one collect task, whose id comes in the custom parameter
 * "collectTaskId", and drives the trace actions on them. setFilter limits rows to that collect
 * task and drops the organisation and data-permission filters, while beforeDoOperation replaces
 * the per-row permission check with one check on the collect task. beforePackageData loads the
 * page's full fill task records into fillTaskMap before packageData reads them row by row to set
 * button visibility. afterDoOperation opens follow-up forms, and closedCallBack refreshes the list
 * when two of them close.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import com.alibaba.fastjson.JSONArray;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListColumn;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicListBasePlugin;
import kd.sdk.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskService;
import kd.sihc.soehrr.business.domain.largedetail.LargeDetailRptService;
import kd.sihc.soehrr.business.queryservice.CollectTaskQueryService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.common.enums.RCheckSourceEnum;

/**
 * 填报任务跟踪列表插件
 */
public class TaskTraceListPlugin extends HRDynamicListBasePlugin {

    private static final Log LOG = LogFactory.getLog(TaskTraceListPlugin.class);

    /**
     * Used both to bulk-load a page's fill tasks in beforePackageData and to re-read a single task
     * before traceview or repulsebox opens it.
     */
    private static final FillTaskQueryService FILL_TASK_QUERY_SERVICE =
            ServiceFactory.getService(FillTaskQueryService.class);

    private static final LargeDetailRptService LARGEDETAILRPTSERVICE = new LargeDetailRptService();

    private static final CollectTaskQueryService collectTaskQueryService = kd.sihc.soehrr.business.servicehelper.ServiceFactory.getService(CollectTaskQueryService.class);

    /**
     * Fill task records keyed by id, written in beforePackageData and read in packageData. Entries
     * are only added or overwritten, never removed, so records from earlier pages stay in the map.
     * The lookup uses the row's pk value, so it matches only when that value is a Long.
     */
    private Map<Long, DynamicObject> fillTaskMap = new HashMap<>(1000);

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        Object customParam = this.getView().getFormShowParameter().getCustomParam("collectTaskId");
        // 按采集任务过滤，并取消主组织及数据权限过滤
        if (customParam != null) {
            // The list's "solution" field holds the collect task id, so only fill tasks of the
            // collect task this page was opened for are shown; without the parameter the default
            // filters stay untouched.
            event.getQFilters().add(new QFilter("solution", "=", customParam));
            LOG.info("TaskTraceListPlugin.setFilter setMainOrgQFilter={},setDataPermQFilters={},setSpecialDataPermQFilter={}", event.getMainOrgQFilter(), event.getDataPermQFilters(), event.getBasedataCoreQFilters());
            // Clearing the main-organisation, data-permission and special data-permission filters
            // shows every fill task of the collect task whatever the user's organisation rights;
            // the log line above records the values dropped.
            event.setMainOrgQFilter(null);
            event.setDataPermQFilters(Collections.emptyList());
            event.setSpecialDataPermQFilter(null);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<IListColumn> listColumns = args.getListColumns();
        // Removes only the first column bound to "exeunit.sortcode"; the break ends the loop right
        // after the removal, so the shifted indexes are never read.
        for (int i = 0; i < listColumns.size(); i++) {
            if ("exeunit.sortcode".equals(listColumns.get(i).getListFieldKey())) {
                listColumns.remove(i);
                break;
            }
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        super.beforePackageData(event);

        // Loads all fill tasks of the current page in one query from the rows' pk values, instead
        // of one query per row in packageData.
        DynamicObject[] taskList = FILL_TASK_QUERY_SERVICE.queryFillTasks(event.getPageData().stream().map(DataEntityBase::getPkValue).toArray());
        for (DynamicObject task : taskList) {
            Long taskId = task.getLong("id");
            fillTaskMap.put(taskId, task);
        }
    }

    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        Object pkValue = event.getRowData().getPkValue();
        // Expects beforePackageData to have loaded this row's task; its status and report time
        // drive the rules below.
        DynamicObject task = fillTaskMap.get(pkValue);
        String taskStatus = task.getString("taskstatus");
        // A single row with status E on the page hides the toolbar items baritemap1 and baritemap2
        // for the whole list, not only for that row.
        if ("E".equals(taskStatus)) {
            this.getView().setVisible(Boolean.FALSE, "baritemap1", "baritemap2");
        }
        Date reportTime = task.getDate("reporttime");
        // Only the operation column carries the row's action links; its formatted value is the
        // list of items, which is changed in place.
        if (event.getSource() instanceof ListOperationColumnDesc) {
            List<OperationColItem> operationColItems = (List<OperationColItem>) event.getFormatValue();
            // traceview shows for status B, for D only once a report time exists, and for F. For
            // example, a D task with a null reporttime gets no trace link.
            operationColItems.stream()
                    .filter(operationColItem -> "traceview".equals(operationColItem.getOperationKey()))
                    .forEach(operationColItem -> operationColItem.setVisible(("B".equals(taskStatus)) || ("D".equals(taskStatus) && reportTime != null) || "F".equals(taskStatus)));
            // repulsebox shows only for status B and urgent only for A or C; afterDoOperation
            // rechecks B on a fresh read before repulsing.
            operationColItems.stream()
                    .filter(operationColItem -> "repulsebox".equals(operationColItem.getOperationKey()))
                    .forEach(operationColItem -> operationColItem.setVisible(("B".equals(taskStatus))));
            operationColItems.stream()
                    .filter(operationColItem -> "urgent".equals(operationColItem.getOperationKey()))
                    .forEach(operationColItem -> operationColItem.setVisible(("A".equals(taskStatus) || ("C".equals(taskStatus)))));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 查看页面状态
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // TaskTraceViewPlugin sets this to "view" when the status it has cached is D or E.
        String pageStatus = (String) formShowParameter.getCustomParam("status");
        if (HRStringUtils.equals(pageStatus,"view")){
            getView().setVisible(false,"baritemap1", "baritemap2");
        }

        // 采集任务状态为D或E时隐藏按钮
        DynamicObject dynamicObject = CollectTaskService.ins().queryOne("status",(Long) formShowParameter.getCustomParam("collectTaskId"));
        String status = dynamicObject.getString("status");
        boolean visible = !("D".equals(status) || "E".equals(status));
        getView().setVisible(visible,"baritemap1", "baritemap2");
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        AbstractOperate operate = (AbstractOperate)evt.getSource();
        // Every operation here skips the row-level data-permission check, in line with the filters
        // removed in setFilter. Access is decided by checkPerm on the collect task instead, and a
        // failure cancels the operation with a message naming it.
        operate.getOption().setVariableValue("skipCheckDataPermission", String.valueOf(true));
        Long collectTaskId = (Long)this.getView().getFormShowParameter().getCustomParam("collectTaskId");
        if (!CollectTaskService.ins().checkPerm(collectTaskId, this.getView())){
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“数据采集任务”的“%s”权限，请联系管理员。", "TaskTraceListPlugin_5", "sihc-soehrr-formplugin", new Object[0]), operate.getOperateName()));
            evt.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // No result means none of the follow-ups below apply.
        if (operationResult == null) {
            return;
        }

        if ("sumreport".equals(operateKey)) {
            if (operationResult.isSuccess()) {
                Map<String,Object> params = new HashMap<>(16);
                params.put("collectTaskId", this.getView().getFormShowParameter().getCustomParam("collectTaskId"));
                params.put("fillTaskIds", args.getOperationResult().getSuccessPkIds());
                Long collectTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("collectTaskId");
                DynamicObject collectDyn = collectTaskQueryService.getCollectAllPropertyTaskById(collectTaskId);
                // Collect tasks with reporttype "1" are summarised by LargeDetailRptService with
                // the params above. Others open the soehrr_sumreports preview in a new tab with
                // the successful ids, the collect task id and the parent view's page id.
                if ("1".equals(collectDyn.getString("reporttype"))){
                    LARGEDETAILRPTSERVICE.dispatchSplitSubFillTaskSum(this.getView(), this, params);
                }else {
                    BaseShowParameter showParameter = new BaseShowParameter();
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setFormId("soehrr_sumreports");
                    //设置操作状态
                    showParameter.setStatus(OperationStatus.EDIT);
                    //设置页面标题
                    showParameter.setCaption(ResManager.loadKDString("预览汇总报表", "TaskTraceListPlugin_2", "sihc-soehrr-formplugin", new Object[0]));
                    showParameter.setCustomParam("parentViewId", this.getView().getParentView().getPageId());
                    showParameter.setCustomParam("fillTaskIds", args.getOperationResult().getSuccessPkIds());
                    showParameter.setCustomParam("collectTaskId", collectTaskId);
                    showParameter.setHasRight(true);
                    showParameter.setCustomParam("fillTaskTraceList", true);
                    this.getView().showForm(showParameter);
                }

            } else {
                //校验失败信息
                String message = args.getOperationResult().getAllErrorOrValidateInfo().get(0).getMessage();
                if (message.contains("collectTaskValid") || message.contains("fillTaskValid")) {
                    if (message.contains("collectTaskValid")) {
                        this.getView().showTipNotification(ResManager.loadKDString("仅“进行中”、“待汇总”的采集任务允许汇总。", "TaskTraceListPlugin_0", "sihc-soehrr-formplugin", new Object[0]));
                    } else if (message.contains("fillTaskValid")) {
                        this.getView().showTipNotification(ResManager.loadKDString("仅“已上报”的填报任务允许汇总。", "TaskTraceListPlugin_1", "sihc-soehrr-formplugin", new Object[0]));
                    }
                    //清空错误信息
                    args.getOperationResult().setAllErrorInfo(Collections.emptyList());
                    //清空校验结果
                    operationResult.setValidateResult(new ValidateResultCollection());
                    //将操作结果设置为：成功
                    operationResult.setSuccess(true);
                }
            }
        }
        if ("urgent".equals(operateKey)) {
            //设置操作结果为：成功
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            // If at least one task was urged, the failures are dropped and the whole result counts
            // as success, so the message form opens for the tasks that passed.
            if (successPkIds != null && successPkIds.size() > 0) {
                operationResult.setSuccess(true);
                //清空校验结果
                operationResult.setAllErrorInfo(Collections.emptyList());
                operationResult.setValidateResult(new ValidateResultCollection());
            }
            if (operationResult.isSuccess()) {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setFormId("soehrr_msgsendview_inh");
                // Converts the ids through their string form. For example, [101, 102] is parsed as
                // a JSON array into the Longs 101 and 102, so the next form receives a List<Long>.
                List<Long> fillTaskIds = JSONArray.parseArray(operationResult.getSuccessPkIds().toString(), Long.class);
                formShowParameter.setCustomParam("id", fillTaskIds);
                formShowParameter.setCustomParam("parameteroptype", "urgent");
                formShowParameter.setHasRight(true);
                formShowParameter.setCustomParam("fillTaskTraceList", true);
                this.getView().showForm(formShowParameter);
            }

        }

        if (operationResult.isSuccess()) {
            if ("traceview".equals(operateKey)) {
                // Acts on the focused row, whose pk is cast to long; the task is read fresh rather
                // than taken from fillTaskMap.
                long taskId = (long) getFocusRowPkId();
                DynamicObject fillTask = FILL_TASK_QUERY_SERVICE.queryFillTask(taskId);
                BaseShowParameter showParameter = new BaseShowParameter();
                // Tasks with reporttype "1" open in the detail fill task form; the
                // containsProperty check sends records without that field to the regular form.
                if(fillTask.containsProperty("reporttype")&&"1".equals(fillTask.getString("reporttype"))){
                    showParameter.setFormId("soehrr_detailfilltask");
                }else {
                    showParameter.setFormId("soehrr_filltask");
                }
                // The page id is this list's page id plus the task id, so opening the same task
                // again from this list targets the same page.
                showParameter.setPageId(this.getView().getPageId() + taskId);
                showParameter.setPkId(fillTask.getPkValue());
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                String taskStatus = fillTask.getString("taskstatus");
                String billStatus = fillTask.getString("billstatus");
                // 任务状态为B时以编辑态打开，单据状态为F或H时以审核态打开
                if ("B".equals(taskStatus)) {
                    showParameter.setStatus(OperationStatus.EDIT);
                } else if ("F".equals(billStatus) || "H".equals(billStatus)) {
                    showParameter.setBillStatus(BillOperationStatus.AUDIT);
                }
                // The whole task record is passed serialised to Base64, and "from" marks the trace
                // list as the caller.
                showParameter.setCustomParam("filltask", SerializationUtils.serializeToBase64(fillTask));
                showParameter.setCaption(ResManager.loadKDString("数据填报任务-", "FillTaskListPlugin_9", "sihc-soehrr-formplugin", new Object[0]) + fillTask.getString("name"));
                showParameter.setCustomParam("from", RCheckSourceEnum.TRACE.getName());
                // The "filltaskview" action id makes closedCallBack refresh this list when the
                // form closes.
                showParameter.setCloseCallBack(new CloseCallBack(this, "filltaskview"));
                showParameter.setHasRight(true);
                showParameter.setCustomParam("fillTaskTraceList", true);
                this.getView().showForm(showParameter);
            }
            if ("repulsebox".equals(operateKey)) {
                long taskId = (long) getFocusRowPkId();
                DynamicObject fillTask = FILL_TASK_QUERY_SERVICE.queryFillTask(taskId);
                // Rechecks status B on the fresh record, because the row buttons were set when the
                // page was packaged and the task may have changed since.
                if (!"B".equals(fillTask.getString("taskstatus"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("仅“已上报”的填报任务允许“打回”。", "FillTaskListPlugin_11", "sihc-soehrr-formplugin", new Object[0]));
                    return;
                }
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setFormId("soehrr_msgsendview");
                // The page id joins the task id and the global session id, so each task gets its
                // own repulse page per session.
                formShowParameter.setPageId("soehrr_msgsendview" + taskId + RequestContext.get().getGlobalSessionId());
                formShowParameter.setCustomParam("id", taskId);
                formShowParameter.setCustomParam("parameteroptype", "repulse");
                formShowParameter.setCustomParam("filltask", SerializationUtils.serializeToBase64(fillTask));
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "repulsebox"));
                formShowParameter.setHasRight(true);
                formShowParameter.setCustomParam("fillTaskTraceList", true);
                this.getView().showForm(formShowParameter);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Refreshes after the fill task form or the repulse form closes, so row data and buttons
        // are rebuilt.
        if ("filltaskview".equals(closedCallBackEvent.getActionId()) || "repulsebox".equals(closedCallBackEvent.getActionId())) {
            this.getView().invokeOperation("refresh");
        }
    }
}
