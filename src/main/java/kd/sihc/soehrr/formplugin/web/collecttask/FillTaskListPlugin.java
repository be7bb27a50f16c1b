/*
 * Serves the list of fill tasks. setFilter hides tasks whose taskstatus is E. beforePackageData
 * loads every task on the page together with the collect task its hatchsolution points to, and
 * keeps both in two instance maps. packageData then reads those maps row by row to fill the
 * orgalias column and to show or hide the fill, issuetask and viewissuetask operation buttons, so
 * it depends on beforePackageData having run for the same page. Clicking a name, or a successful
 * fill, issuetask or viewissuetask operation, opens the matching form in a new main tab. Before a
 * fill form opens, the code checks permissions, data-rule rights and record locks.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.sihc.soecadm.business.servicehelper.ServiceFactory;
import kd.sihc.soebs.business.application.external.ManageOrgExternalService;
import kd.sihc.soebs.common.util.ExcludeGeneratedReport;
import kd.sihc.soehrr.business.domain.lock.LockApplicationService;
import kd.sihc.soehrr.business.queryservice.CollectTaskQueryService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.repository.PermissionRepository;
import kd.sihc.soehrr.common.enums.DetailFillPermitemEnum;
import kd.sihc.soehrr.common.enums.RCheckSourceEnum;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 数据填报任务-列表插件
 */
public class FillTaskListPlugin extends AbstractListPlugin {

    /**
     * Shared by all plugin instances; every handler below reads tasks through it with
     * queryFillTasks or queryFillTaskOrDetail.
     */
    private static final FillTaskQueryService FILL_TASK_QUERY_SERVICE = ServiceFactory.getService(FillTaskQueryService.class);

    /**
     * Fill tasks keyed by task id. beforePackageData fills it and packageData reads it. A row
     * whose id is missing would make packageData fail on the null task.
     */
    private Map<Long, DynamicObject> taskMap = new HashMap<>(1000);
    /**
     * Collect task per fill task id, looked up through the task's hatchsolution. The value is null
     * when no collect task with that id was loaded, and packageData treats null as not yet issued.
     */
    private Map<Long,DynamicObject> taskHatchSolutionMap = new HashMap<>(1000);
    private static final Log log = LogFactory.getLog(FillTaskListPlugin.class);

    @Override
    public void setFilter(SetFilterEvent event) {
        // The filter only applies when the list shows the soehrr_filltask bill form; other form
        // ids keep the default filters.
        BillList billList = (BillList)event.getSource();
        String sourceFormId = billList.getBillFormId();

        if ("soehrr_filltask".equals(sourceFormId)) {
            event.setCustomQFilters(Collections.singletonList(new QFilter("taskstatus", "!=", "E")));
        }
        // The custom filter is set before super.setFilter, so the base handling runs with it
        // already in place.
        super.setFilter(event);
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        super.beforePackageData(event);
        // Loads full task objects for the primary keys of the rows about to be packaged, so
        // packageData can read nested fields such as disunit.name without querying once per row.
        DynamicObject[] taskList = FILL_TASK_QUERY_SERVICE.queryFillTasks(event.getPageData().stream().map(DataEntityBase::getPkValue).toArray());

        // Each hatchsolution value is the id of a collect task. They are gathered so all linked
        // collect tasks load in one query.
        List<Object> hatchSolutionIds = Arrays.stream(taskList).map(o -> o.get("hatchsolution")).collect(Collectors.toList());
        DynamicObject[] collectTasks = CollectTaskQueryService.getByTaskId(hatchSolutionIds);
        // Collectors.toMap throws IllegalStateException if two loaded collect tasks share the same
        // id.
        Map<Long, DynamicObject> collectTaskMap = Arrays.stream(collectTasks).collect(Collectors.toMap(task -> task.getLong("id"), task -> task));
        // Maps task id to hatchsolution id so the loop below can join each task to its collect
        // task through collectTaskMap.
        Map<Long, Long> taskHatchSolutionIds = Arrays.stream(taskList)
                .collect(Collectors.toMap(task -> task.getLong("id"), task -> task.getLong("hatchsolution")));
        for (DynamicObject task : taskList) {
            Long taskId = task.getLong("id");
            // When the task has no org alias but has an execution unit, the unit name becomes the
            // alias. For example, an empty orgalias with exeunit named Finance is displayed as
            // Finance.
            if (task.getLocaleString("orgalias").isEmpty() && !HRObjectUtils.isEmpty(task.getDynamicObject("exeunit"))) {
                task.set("orgalias", new LocaleString(task.getDynamicObject("exeunit").getString("name")));
            }
            // Entries are written under the task id, so a task that appears on a later page
            // replaces its earlier entry.
            taskMap.put(taskId, task);
            taskHatchSolutionMap.put(taskId, collectTaskMap.get(taskHatchSolutionIds.get(taskId)));
        }
    }

    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        Object pkValue = event.getRowData().getPkValue();
        // Both lookups use the row's primary key, which must match the Long keys stored in
        // beforePackageData.
        DynamicObject task = taskMap.get(pkValue);
        DynamicObject hatchSolution = taskHatchSolutionMap.get(pkValue);

        boolean notYetIssued;
        // With no linked collect task, the task counts as not yet issued. Otherwise it does only
        // while the collect task's status is A.
        if(hatchSolution == null){
            notYetIssued = true;
        }else{
            notYetIssued = hatchSolution.getString("status").equals("A");
        }

        // Replaces the displayed alias with the value possibly filled from exeunit in
        // beforePackageData.
        if ("orgalias".equals(event.getColKey())) {
            event.setFormatValue(task.getLocaleString("orgalias"));
        }

        String taskStatus = task.getString("taskstatus");
        String billStatus = task.getString("billstatus");
        boolean isinsteadtask = task.getBoolean("isinsteadtask");
        String disUnit = task.getString("disunit.name");
        String exeUnit = task.getString("exeunit.name");

        // 设置操作列是否可见
        if (event.getSource() instanceof ListOperationColumnDesc) {
            // For operation columns the format value is the list of buttons, and each button is
            // shown or hidden in place.
            List<OperationColItem> operationColItems = (List<OperationColItem>) event.getFormatValue();
            // fill is visible for taskstatus A with billstatus A or G, or for taskstatus C with
            // billstatus G or F. For example, taskstatus C with billstatus A hides it.
            operationColItems.stream()
                    .filter(operationColItem -> "fill".equals(operationColItem.getOperationKey())) // 填报
                    .forEach(operationColItem -> operationColItem.setVisible(("A".equals(taskStatus)
                            && ("A".equals(billStatus)||"G".equals(billStatus)))
                            || ("C".equals(taskStatus) && ("G".equals(billStatus) || "F".equals(billStatus)))));
            // issuetask needs taskstatus A and billstatus A, differing disunit and exeunit names,
            // a collect task that is not yet issued, and isinsteadtask false.
            operationColItems.stream()
                    .filter(operationColItem -> "issuetask".equals(operationColItem.getOperationKey())) // 下发任务
                    .forEach(operationColItem -> operationColItem.setVisible("A".equals(taskStatus) && "A".equals(billStatus) && !HRStringUtils.equals(disUnit, exeUnit) && notYetIssued && !isinsteadtask));
            // viewissuetask is the counterpart of issuetask. It shows only once a linked collect
            // task has left status A, and it is also hidden for isinsteadtask tasks.
            operationColItems.stream()
                    .filter(operationColItem -> "viewissuetask".equals(operationColItem.getOperationKey()))
                    .forEach(operationColItem -> operationColItem.setVisible(hatchSolution != null && !notYetIssued && !isinsteadtask));
        }
    }

    /**
     * 列表超链接事件
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if (HRStringUtils.equals("name", fieldName)) {
            // The default hyperlink handling is cancelled first, so nothing opens by default even
            // when a check below returns early.
            args.setCancel(true);
            // Permission is checked against the app the list was opened from, not a fixed app.
            String appId = this.getView().getFormShowParameter().getCheckRightAppId();
            log.info("FillTaskListPlugin.billListHyperLinkClick checkPermission appId: {}", appId);
            // 是否拥有“查询”权限
            boolean permission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, "soehrr_filltask", "47150e89000000ac");
            IListView listView = (IListView) this.getView();
            // With no focused row there is no task to open, and the click ends silently.
            if (listView.getFocusRowPkId() == null) {
                return;
            }
            long taskId = (long) listView.getFocusRowPkId();
            DynamicObject dynamicObject = FILL_TASK_QUERY_SERVICE.queryFillTaskOrDetail(taskId);
            if (permission) {
                // “修改”“数据填报任务”的数据规则权限
                if (!hasDataRuleRight(taskId, "soehrr_filltask")) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "很抱歉。您没有“修改”“数据填报任务”的数据规则权限，请联系管理员。",
                            "FillTaskListPlugin_33", "sihc-soehrr-formplugin", new Object[0]));
                    return;
                }
                log.info("FillTaskListPlugin.billListHyperLinkClick.taskId:", taskId);
                String billStatus = dynamicObject.getString("billstatus");
                BillShowParameter billShowParameter = openFillTaskParameter(dynamicObject);
                // Bill status A, G or F opens the form editable. Any other bill status opens it
                // with the audit bill status instead.
                if ("A".equals(billStatus) || "G".equals(billStatus) || "F".equals(billStatus)) {
                    billShowParameter.setStatus(OperationStatus.EDIT);
                } else {
                    billShowParameter.setBillStatus(BillOperationStatus.AUDIT);
                }
                this.getView().showForm(billShowParameter);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("无“数据填报任务”的“查询”权限，请联系管理员。",
                        "FillTaskListPlugin_27", "sihc-soehrr-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();

        IListView listView = (IListView) this.getView();
        // Without a focused row no permission check runs, and the operation goes ahead.
        if (listView.getFocusRowPkId() == null) {
            return;
        }
        long taskId = (long) listView.getFocusRowPkId();
        DynamicObject dynamicObject = FILL_TASK_QUERY_SERVICE.queryFillTaskOrDetail(taskId);
        // Only detail fill tasks get this extra check. The permission item comes from the
        // operation key, and a denial shows the item name returned by checkOperatePermission and
        // cancels the operation.
        if (isDetailFillTask(dynamicObject)) {
            String permItemId = DetailFillPermitemEnum.getPermItemIdByOperateKey(operateKey);
            Pair<Boolean, String> permission = PermissionRepository.getInstance().checkOperatePermission("soehrr_filltask", permItemId);
            if (!permission.getKey()) {
                this.getView().showErrorNotification(String.format(
                        ResManager.loadKDString("无“数据填报任务”的“%s”权限，请联系管理员。","FillTaskListPlugin_25", "sihc-soehrr-formplugin", new Object[0]),
                        permission.getRight()));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();

        OperationResult operationResult = args.getOperationResult();
        // Every branch below runs only after a successful operation with a non-null result.
        if(operationResult!=null && operationResult.isSuccess()){
        //进入填报页面操作
        if ("fill".equals(operateKey)) {
            long fillTaskId = (long)getFocusRowPkId();
            // Looks for locks other sessions hold on this fill task before the fill page opens.
            DynamicObject[] mutexDys = LockApplicationService.checkHasMutex("soehrr_filltask", Collections.singletonList(fillTaskId));
            ConfirmCallBackListener backListener = new ConfirmCallBackListener("fillmutexbox", this);
            // mutexMessage only raises a confirm dialog when locks exist. Its answer comes back
            // through confirmCallBack with the fillmutexbox id.
            mutexMessage(mutexDys, backListener);
            // The default operation message is suppressed, so the user sees either the lock dialog
            // or the opened page.
            args.getOperationResult().setShowMessage(false);
            // The fill page opens only when no lock was found; when one exists, the dialog takes
            // over.
            if (mutexDys.length == 0) {
                showDataReportTaskPage(fillTaskId);
            }

        }
        //下发任务操作
        if("issuetask".equals(operateKey)){
            if (operationResult.isSuccess()) {
                long fillTaskId = (long)getFocusRowPkId();
                showNewCreateDataCollectTaskPage(fillTaskId);
            }
        }

        //查看任务操作
        if("viewissuetask".equals(operateKey)){
            long fillTaskId = (long)getFocusRowPkId();
            showDataCollectTaskDetailPage(fillTaskId);
        }
			}
    }

    @ExcludeGeneratedReport
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // The focus row is read before any callback id is checked, so every branch below relies on
        // a row still being focused.
        long fillTaskId = (long)getFocusRowPkId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        //提交确认后执行提交
        if (MessageBoxResult.Yes.equals(result) && "submit_confirm_callback".equals(messageBoxClosedEvent.getCallBackId())) {
            // The page cache flag is set before submit is invoked, so the submit handling can see
            // that the user already confirmed.
            this.getPageCache().put("submit_page_cache_id", "1");
            this.getView().invokeOperation("submit");
        }

        //填报操作弹出提示
        if (MessageBoxResult.Yes.equals(result) && "fillmutexbox".equals(messageBoxClosedEvent.getCallBackId())) {
            DynamicObject dynamicObject = FILL_TASK_QUERY_SERVICE.queryFillTaskOrDetail(fillTaskId);
            BillShowParameter billShowParameter = openFillTaskParameter(dynamicObject);
            // When the lock dialog is confirmed, the task opens read-only because another user is
            // editing it.
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        }

        // 下发任务
        if (MessageBoxResult.Yes.equals(result) && "issuemutexbox".equals(messageBoxClosedEvent.getCallBackId())) {
            DynamicObject dynamicObject = FILL_TASK_QUERY_SERVICE.queryFillTaskOrDetail(fillTaskId);
            // Opens the collect task that the fill task's hatchsolution points to, in view status
            // and under a page id built from that id and the session.
            long hatchsolution = dynamicObject.getLong("hatchsolution");
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(hatchsolution);
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            billShowParameter.setFormId("soehrr_collecttask");
            billShowParameter.setPageId("soehrr_collecttask"+hatchsolution+ RequestContext.get().getGlobalSessionId());
            billShowParameter.setCustomParam("id", dynamicObject.getPkValue());
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        }
    }

    private boolean isDetailFillTask(DynamicObject dynamicObject) {
        // A task counts as a detail fill task only if its entity has a reporttype property and
        // that value is 1. Entities without the property are always treated as ordinary tasks.
        return dynamicObject.containsProperty("reporttype") && "1".equals(dynamicObject.getString("reporttype")) ? true : false;
    }

    /**
     * 显示填报页面
     */
    @ExcludeGeneratedReport
    private void showDataReportTaskPage(Long taskId){
        DynamicObject dynamicObject = FILL_TASK_QUERY_SERVICE.queryFillTaskOrDetail(taskId);
        String taskStatus = dynamicObject.getString("taskstatus");
        BillShowParameter billShowParameter = openFillTaskParameter(dynamicObject);
        // Task status A or C opens the fill form for editing, and B or D gets a tip. Any other
        // status does nothing.
        if ("A".equals(taskStatus) || "C".equals(taskStatus)) {
            billShowParameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(billShowParameter);
        } else if ("B".equals(taskStatus) || "D".equals(taskStatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("仅“待上报”、“已打回”的任务允许填报。",
                    "FillTaskListPlugin_5", "sihc-soehrr-formplugin", new Object[0]));
        }
    }

    private BillShowParameter openFillTaskParameter(DynamicObject dynamicObject){
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setPkId(dynamicObject.getPkValue());
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Detail tasks open the detail approval form with rights preset, and all other tasks open
        // the ordinary approval form. The condition matches isDetailFillTask.
        if(dynamicObject.containsProperty("reporttype") && "1".equals(dynamicObject.getString("reporttype"))){
            billShowParameter.setFormId("soehrr_detailfilltaskappr");
            billShowParameter.setHasRight(true);
        }else{
            billShowParameter.setFormId("soehrr_filltaskapproval");
        }
        billShowParameter.setCustomParam("from", RCheckSourceEnum.FILL.getName());
        // The page id joins the list's page id, the entity, the task pk and the session id, so the
        // same task opened from this list in this session always gets the same page id.
        billShowParameter.setPageId(
                this.getView().getPageId() + "soehrr_filltask" + dynamicObject.getPkValue() + RequestContext.get().getGlobalSessionId());
        billShowParameter.setCaption(ResManager.loadKDString("数据填报任务-", "FillTaskListPlugin_9", "sihc-soehrr-formplugin", new Object[0])
                + dynamicObject.getString("name"));
        // The task id is passed both as pkId and as the custom parameter id, so the opened form
        // can read it either way.
        billShowParameter.setCustomParam("id",dynamicObject.getPkValue());
        return billShowParameter;
    }

    /**
     * 下发任务
     */
    private void showNewCreateDataCollectTaskPage(Long taskId) {
        DynamicObject dynamicObject = FILL_TASK_QUERY_SERVICE.queryFillTaskOrDetail(taskId);
        Long hatchSolution = dynamicObject.getLong("hatchsolution");
        String taskStatus = dynamicObject.getString("taskstatus");
        String billStatus = dynamicObject.getString("billstatus");

        // This repeats the taskstatus A and billstatus A rule from the issuetask button, because
        // the focused task may have changed since the list was packaged.
        if (!"A".equals(taskStatus) || !"A".equals(billStatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("仅任务状态为“待上报”、单据状态为“暂存”的填报任务允许下发任务。",
                    "FillTaskListPlugin_6", "sihc-soehrr-formplugin", new Object[0]));
            return;
        }

        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("soehrr_colltaskfillissue");
        formShowParameter.setPageId("soehrr_colltaskfillissue" + taskId + RequestContext.get().getGlobalSessionId());
        // A hatchsolution of 0 means no collect task is linked yet, so the issue form opens blank
        // with a "new" caption. Otherwise it loads that collect task and opens it for editing,
        // captioned with its name when there is one.
        if (hatchSolution != 0) {
            formShowParameter.setPkId(hatchSolution);
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("soehrr_collecttask");
            DynamicObject collectTask = hrBaseServiceHelper.loadSingle(hatchSolution);
            String collectTaskName = collectTask.getString("name");
            if (HRStringUtils.isEmpty(collectTaskName)) {
                formShowParameter.setCaption(ResManager.loadKDString("数据采集任务",
                        "CollectTaskListPlugin_5", "sihc-soehrr-formplugin", new Object[0]));
            } else {
                formShowParameter.setCaption(String.format(ResManager.loadKDString("数据采集任务-%s",
                        "CollectTaskListPlugin_4", "sihc-soehrr-formplugin", new Object[0]), collectTaskName));
            }
        }else{
            formShowParameter.setCaption(ResManager.loadKDString("新增数据采集任务",
                    "FillTaskListPlugin_10", "sihc-soehrr-formplugin", new Object[0]));
        }
        //新开页面
        formShowParameter.setStatus(OperationStatus.EDIT);
        // The new or edited collect task is linked back to this fill task through the filltask
        // parameter.
        formShowParameter.setCustomParam("filltask", taskId);
        // The current user's first HR business unit is passed as orgid when one exists, and
        // omitted otherwise.
        DynamicObject currentUserFirstHrBu = ManageOrgExternalService.getCurrentUserFirstHrBu();
        if (currentUserFirstHrBu != null) {
            formShowParameter.setCustomParam("orgid", currentUserFirstHrBu.get("id"));
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * 下发后-显示采集任务详情页
     */
    private void showDataCollectTaskDetailPage(Long taskId) {
        DynamicObject dynamicObject = FILL_TASK_QUERY_SERVICE.queryFillTaskOrDetail(taskId);
        // Assumes the linked collect task exists. The viewissuetask button is only visible when
        // one was found during packaging.
        long hatchsolution = dynamicObject.getLong("hatchsolution");
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("soehrr_clcttaskdet");
        formShowParameter.setPageId(
                this.getView().getPageId() + "soehrr_clcttaskdet" + hatchsolution + RequestContext.get().getGlobalSessionId());
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("soehrr_collecttask");
        // The collect task is loaded only to put its name in the detail tab caption. The detail
        // form itself gets the id through the custom parameter.
        DynamicObject collectTask = hrBaseServiceHelper.loadSingle(hatchsolution);
        formShowParameter.setCaption(
                String.format(ResManager.loadKDString("采集任务详情-%s",
                        "FillTaskListPlugin_38", "sihc-soehrr-formplugin", new Object[0]), collectTask.getString("name")));
        formShowParameter.setCustomParam("id", hatchsolution);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 判断是否有人正在编辑
     * @param mutexDys 锁定集合
     * @param backListener 回调监听
     */
    @ExcludeGeneratedReport
    private void mutexMessage(DynamicObject[] mutexDys, ConfirmCallBackListener backListener) {
        // Null or empty lock arrays show nothing, and the caller then decides whether to open the
        // page itself.
        if (mutexDys != null && mutexDys.length != 0) {
            Map<Integer, String> btnNameMaps = Maps.newHashMapWithExpectedSize(2);
            // Only the Yes button is relabelled to "view document", and pressing it opens the task
            // read-only in confirmCallBack.
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                    ResManager.loadKDString("查看单据", "FillTaskListPlugin_7", "sihc-soehrr-formplugin", new Object[0]));
            this.getView()
                    .showConfirm(String.format(ResManager.loadKDString(
                            "%s 正在PC端编辑该记录，请稍后再试或联系系统管理员。",
                            "FillTaskListPlugin_8", "sihc-soehrr-formplugin", new Object[0]), mutexDys[0].getString("user.name")), "",
                            MessageBoxOptions.OKCancel, ConfirmTypes.Default, backListener, btnNameMaps);
        }
    }

    /**
     * 判断选中数据当前用户是否拥有数据权限
     */
    @ExcludeGeneratedReport
    private boolean hasDataRuleRight(Object id, String entityNumber) {
        Boolean hasRight = null;
        // The data rule check is limited to this single id, so the returned map has at most that
        // id as a key.
        QFilter filter = new QFilter("id", "in", new Object[] {id});
        String appId = this.getView().getFormShowParameter().getCheckRightAppId();
        log.info("FillTaskListPlugin.hasDataRuleRight matchDataRule appId: {}", appId);
        // Calls the hrcs data permission service's matchDataRule with the current user, app,
        // entity and a fixed permission item. The result maps each checked id to whether it
        // matches the rule.
        Map<Object, Boolean> result = (Map<Object, Boolean>)HRMServiceHelper.invokeHRMPService("hrcs",
                "IHRCSDataPermissionService", "matchDataRule", new Object[] {RequestContext.get().getCurrUserId(), appId,
                        entityNumber, "4715a0df000000ac", new QFilter[] {filter}, Maps.newHashMapWithExpectedSize(16)});
        if (result != null) {
            hasRight = result.get(id);
        }

        // Only an explicit false denies access. A null result or a missing entry counts as
        // allowed. For example, {5: false} for id 5 returns false, and an empty map returns true.
        if(hasRight == null || hasRight){
            return true;
        }else{
            return false;
        }
    }
}
