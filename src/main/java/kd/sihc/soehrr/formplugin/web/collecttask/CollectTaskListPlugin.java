/*
 * Drives the data collection task list. Before opening, it checks the license, sorts rows by
 * newest modification, hides the "enable" column and limits how many rows list operations accept.
 * A click on the task number opens either the task detail page or the fill issue page, depending
 * on the task status. Publish can finish in two ways: the normal operation path, handled in
 * afterDoOperation, or a confirmation box whose Yes answer runs collectTaskConfirmHandle. That
 * handler shares state through the page cache keys "is_confirm" and "fillTaskId" and a distributed
 * cache. A successful delete also removes the fill task links of the deleted tasks.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import java.util.Date;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.business.application.external.ManageOrgExternalService;
import kd.sihc.soebs.business.domain.license.LicenseService;
import kd.sihc.soebs.common.util.AppLogUtils;
import kd.sihc.soebs.common.util.CommonListSelectCheck;
import kd.sihc.soebs.common.util.ExcludeGeneratedReport;
import kd.sihc.soehrr.business.application.report.CollectTaskApplicationService;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskFormService;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.queryservice.CollectTaskQueryService;
import kd.sihc.soehrr.common.constants.SoehrrProjectNameConstants;

/**
 * @description 数据采集任务列表插件
 */
public class CollectTaskListPlugin extends AbstractListPlugin implements CommonListSelectCheck {
    /**
     * Shared by all instances and bound to soehrr_collecttask; the hyperlink, publish-check,
     * confirm and after-operation handlers all use it to read task rows.
     */
    private static final HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("soehrr_collecttask");

    private final static CollectTaskApplicationService collectTaskApplicationService = new CollectTaskApplicationService();

    private final static CollectTaskFormService COLLECT_TASK_FORM_SERVICE  = new CollectTaskFormService();
    private final static CollectTaskQueryService COLLECT_TASK_QUERY_SERVICE  = new CollectTaskQueryService();
    @Override
    public void preOpenForm(PreOpenFormEventArgs eventArgs) {
        // The license check runs before the base class so that a failed check is applied before
        // the form opens.
        LicenseService.checkLicenseVerification(eventArgs, "HR_SOEHRR");
        super.preOpenForm(eventArgs);
    }

    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        // Newest modification first: a task edited a minute ago is listed above one edited
        // yesterday.
        event.setOrderBy("modifytime desc");
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        List<IListColumn> listColumns = args.getListColumns();
        // Only the first column keyed "enable" is removed, and the loop stops at once; without the
        // break, the shifted list would make i skip the next column.
        for (int i = 0;i<listColumns.size();i++){
            if ("enable".equals(listColumns.get(i).getListFieldKey())){
                listColumns.remove(i);
                break;
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operationKey = evt.getOperationKey();
        // The row count check applies only to operation keys in LIST_OP; the check comes from
        // CommonListSelectCheck and receives the event so it can act on the click.
        if (SoehrrProjectNameConstants.LIST_OP.contains(operationKey)) {
            listSelectCountCheck(this.getView(), evt, getSelectedRows());
        }
    }
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // Only a link in the "number" column is routed here; links in other columns keep the
        // default behaviour.
        if (HRStringUtils.equals("number",fieldName)){
            IListView listView = (IListView) this.getView();
            // The focused row's primary key is cast to Long and unboxed, so this path expects a
            // numeric task id.
            long taskId = (Long) listView.getFocusRowPkId();
            DynamicObject dynamicObject = hrBaseServiceHelper.loadSingle(taskId);
            HRBaseServiceHelper filltaskHelper = new HRBaseServiceHelper("soehrr_filltask");
            // Finds fill tasks whose hatchsolution points at this collect task; only the first
            // result is used below.
            DynamicObject[] fillTasks = filltaskHelper.query("hatchsolution,name", new QFilter[]{new QFilter("hatchsolution", "=",
                    taskId)});
            //数据采集任务页面
            String taskStatus=dynamicObject.getString("status");
            // Any status other than "A" cancels the default link action and opens the detail page.
            // With status "A" and no fill tasks, nothing is cancelled, so the default link
            // handling still runs.
            if(!"A".equals(taskStatus)){
                args.setCancel(true);
                showDataReportTaskPage(taskId);
            }else {
                if (fillTasks.length>0) {
                    args.setCancel(true);
                    // The first matching fill task decides which fill issue page opens; its id
                    // goes into both the page id and the "filltask" parameter.
                    long filltaskId = fillTasks[0].getLong("id");
                    BaseShowParameter formShowParameter = new BaseShowParameter();
                    formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    formShowParameter.setFormId("soehrr_colltaskfillissue");
                    // Adding the fill task id and the session id gives one page id per fill task
                    // and session.
                    formShowParameter.setPageId("soehrr_colltaskfillissue" + filltaskId + RequestContext.get().getGlobalSessionId());
                    // A zero task id is never set as the primary key, so the form opens without
                    // one.
                    if (taskId != 0L) {
                        formShowParameter.setPkId(taskId);
                    }
                    formShowParameter.setStatus(OperationStatus.EDIT);
                    formShowParameter.setCustomParam("filltask",filltaskId);
                    String collectTaskName = dynamicObject.getString("name");
                    // An empty task name gives the generic caption; otherwise the name is put into
                    // the "%s" slot.
                    if (HRStringUtils.isEmpty(collectTaskName)) {
                        formShowParameter.setCaption(ResManager.loadKDString("数据采集任务", "CollectTaskListPlugin_5", "sihc-soehrr-formplugin", new Object[0]));
                    } else {
                        formShowParameter.setCaption(String.format(ResManager.loadKDString("数据采集任务-%s", "CollectTaskListPlugin_4", "sihc-soehrr-formplugin", new Object[0]), collectTaskName));
                    }

                    // The org id is passed only when the current user has a first HR business
                    // unit; otherwise the parameter is left out.
                    DynamicObject currentUserFirstHrBu =  ManageOrgExternalService.getCurrentUserFirstHrBu();
                    if (currentUserFirstHrBu != null) {
                        formShowParameter.setCustomParam("orgid",currentUserFirstHrBu.get("id"));
                    }

                    this.getView().showForm(formShowParameter);
                }
            }
        }
    }
    /**
     * Reloads the task through the list's bill form id, checks org permission, then opens
     * soehrr_clcttaskdet in a new main tab with the task id as the "id" parameter.
     */
    private void showDataReportTaskPage(Long taskId) {

        String billFormId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper(billFormId);
        DynamicObject dynamicObject = hrBaseServiceHelper.loadSingle(taskId);
        // A failed permission check shows an error and opens nothing; the link was already
        // cancelled by the caller.
        if (!checkPerm(dynamicObject)) {
            this.getView().showErrorNotification(ResManager.loadKDString("无”数据采集任务“的“查询”权限，请联系管理员。", "CollectTaskListPlugin_1", "sihc-soehrr-formplugin", new Object[0]));
            return;
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("soehrr_clcttaskdet");
        formShowParameter.setPageId("soehrr_clcttaskdet" + dynamicObject.getPkValue() + RequestContext.get().getGlobalSessionId());
        formShowParameter.setCaption(ResManager.loadKDString("数据采集任务-", "CollectTaskListPlugin_0", "sihc-soehrr-formplugin", new Object[0]) + dynamicObject.getString("name"));
        formShowParameter.setCustomParam("id", dynamicObject.getPkValue());
        this.getView().showForm(formShowParameter);
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        FormOperate source =(FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Publish accepts exactly one selected row; selecting two rows cancels the operation with
        // a tip.
        if ("publish".equals(operateKey)){
            if (listSelectedData.size() > 1) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("仅支持一条数据操作。","ResearchTaskListPlugin_0", "sihc-soebs-formplugin", new Object[0]));
                return;
            }

            // Reads the row again by its primary key to catch a task deleted after the list
            // loaded. If it is missing, an error is shown, the publish is cancelled and the method
            // returns before the form service is reached.
            DynamicObject collectTaskInfo = hrBaseServiceHelper.queryOne("id,status",new QFilter("id","=",listSelectedData.getPrimaryKeyValues()[0]));
            if (HRObjectUtils.isEmpty(collectTaskInfo)){
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "CollectTaskPlugin_18", "sihc-soehrr-formplugin", new Object[0]));
                return;
            }
            // fillTaskPublishHandle receives the view and the event args, so any further decision
            // about the pending publish is made there.
            COLLECT_TASK_FORM_SERVICE.fillTaskPublishHandle(null,this.getView(),args);

        } else if ("delete".equals(operateKey)) {
            // Delete allows up to 200 rows: 200 passes, and 201 cancels with a tip.
            if (args.getListSelectedData().size() > 200) {
                this.getView().showTipNotification("最多可选择200条数据执行。");
                args.setCancel(true);
            }
        }
    }


    @Override
    @ExcludeGeneratedReport
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        // Only a Yes answer to the "collectTaskForm" box publishes; No, or any other callback id,
        // does nothing here.
        if ("collectTaskForm".equals(messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {

            collectTaskConfirmHandle();

        }
    }

    /**
     * Publishes the currently selected task outside the list operation. It first marks the page as
     * confirmed and hands the chosen fill task id over through a distributed cache. After a
     * successful publish it logs the operation and may open the message sending page.
     */
    @ExcludeGeneratedReport
    private void collectTaskConfirmHandle() {
        this.getPageCache().put("is_confirm", "1");
        // 将附加关联的填报任务保存到缓存
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("collectTask");
        // The task id comes from the list's current selected row, not from the event, so the
        // selection must still be the row that was confirmed.
        ListSelectedRow currentSelectedRowInfo = ((IListView)this.getView()).getCurrentSelectedRowInfo();
        Long collectTaskId =(Long) currentSelectedRowInfo.getPrimaryKeyValue();
        // For task id 42 the key is "collectTask42"; the stored value is whatever the page cache
        // holds under "fillTaskId", which may be null.
        cache.put("collectTask" + collectTaskId, this.getPageCache().get("fillTaskId"));
        // 执行发布操作
        DynamicObject collectTask = COLLECT_TASK_QUERY_SERVICE.getCollectAllPropertyTaskById(collectTaskId);

        OperateOption option = OperateOption.create();
        // Sets skipCheckDataPermission to "true" so that the publish operation runs with this
        // option.
        option.setVariableValue("skipCheckDataPermission", String.valueOf(true));
        OperationResult operationResult = OperationServiceHelper.executeOperate(
                "publish",
                "soehrr_collecttask",
                new DynamicObject[]{
                        collectTask
                },
                option
        );
        this.getPageCache().remove("is_confirm");
        // Success leads to logging and the message page. "is_confirm" is removed in both outcomes
        // so the confirmed flag does not outlive this attempt.
        if (operationResult.isSuccess()) {
            String billFormId;
            if (this.getView() instanceof ListView) {
                ListView listView = (ListView)this.getView();
                billFormId = listView.getBillFormId();
            } else {
                billFormId = this.getView().getFormShowParameter().getFormId();
            }

            AppLogUtils.recordNew(billFormId,
                    "publish",
                    ResManager.loadKDString("发布","CollectTaskOperateRecordLogPlugin_1", "sihc-soehrr-formplugin", new Object[0]),
                    ResManager.loadKDString("操作成功","CollectTaskOperateRecordLogPlugin_0", "sihc-soehrr-formplugin", new Object[0])
            );



            // Start time and message flag are read from the first successfully published id, which
            // is the one task passed in.
            DynamicObject dynamicObject = hrBaseServiceHelper.queryOne("starttime,ismsg", operationResult.getSuccessPkIds().get(0));
            Date starttime = dynamicObject.getDate("starttime");
            boolean ismsg = dynamicObject.getBoolean("ismsg");
            if (ismsg) {
                // A start time already in the past gives "publish"; a future one gives
                // "timed_publish". For example, a start yesterday means publish and a start
                // tomorrow means timed_publish.
                boolean before = starttime.before(new Date());
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // This path opens soehrr_msgsendview_inh, while the normal operation path opens
                // soehrr_msgsendview_pub; the "publish" suffix keeps each page id distinct per
                // task and session.
                formShowParameter.setFormId("soehrr_msgsendview_inh");
                formShowParameter.setPageId("soehrr_msgsendview_inh"
                        + operationResult.getSuccessPkIds().get(0) + RequestContext.get().getGlobalSessionId() + "publish");
                formShowParameter.setCustomParam("id", operationResult.getSuccessPkIds().get(0));
                if (before) {
                    formShowParameter.setCustomParam("parameteroptype", "publish");
                } else {
                    formShowParameter.setCustomParam("parameteroptype", "timed_publish");
                }
                this.getView().showForm(formShowParameter);
            }

        } else {
            // Only the first error or validation message is shown, even when several are returned.
            String errMsg = operationResult.getAllErrorOrValidateInfo().get(0).getMessage();
            this.getView().showTipNotification(errMsg);
        }

    }




    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Only ids that were deleted successfully are passed on, so failed rows keep their fill
        // task links.
        if ("delete".equals(afterDoOperationEventArgs.getOperateKey()) && operationResult.isSuccess()) {
            List<Object> successPkIds = operationResult.getSuccessPkIds();

            FillTaskService.ins().deleteHatchsolution(successPkIds);

        }

        // On the normal publish path, the log takes the operation's own key and name instead of
        // the fixed "发布" text used in the confirm path.
        if ("publish".equals(afterDoOperationEventArgs.getOperateKey()) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            String billFormId;
            if (this.getView() instanceof ListView) {
                ListView listView = (ListView)this.getView();
                billFormId = listView.getBillFormId();
            } else {
                billFormId = this.getView().getFormShowParameter().getFormId();
            }
            AbstractOperate operate =   (AbstractOperate) afterDoOperationEventArgs.getSource();

            AppLogUtils.recordNew(billFormId,
                    operate.getOperateKey(),
                    operate.getOperateName().toString(),
                    ResManager.loadKDString("操作成功","CollectTaskOperateRecordLogPlugin_0", "sihc-soehrr-formplugin", new Object[0])
            );

            // Reads the first success id, as in the confirm path, to decide whether the message
            // page opens and with which operation type.
            DynamicObject dynamicObject = hrBaseServiceHelper.queryOne("starttime,ismsg", operationResult.getSuccessPkIds().get(0));
            Date starttime = dynamicObject.getDate("starttime");
            boolean ismsg = dynamicObject.getBoolean("ismsg");
            if (ismsg) {
                boolean before = starttime.before(new Date());
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setFormId("soehrr_msgsendview_pub");
                formShowParameter.setPageId("soehrr_msgsendview_pub"
                        + operationResult.getSuccessPkIds().get(0) + RequestContext.get().getGlobalSessionId() + "publish");
                formShowParameter.setCustomParam("id", operationResult.getSuccessPkIds().get(0));
                if (before) {
                    formShowParameter.setCustomParam("parameteroptype", "publish");
                } else {
                    formShowParameter.setCustomParam("parameteroptype", "timed_publish");
                }
                this.getView().showForm(formShowParameter);
            }

        }
    }
    /**
     * Checks permission in two layers: admin orgs against the task's disunit, then permission orgs
     * against its org. An all-orgs grant in either layer returns true at once. A missing id in
     * either list returns false, and an empty result skips that layer.
     */
    @ExcludeGeneratedReport
    private boolean checkPerm(DynamicObject collectTaskInfo) {
        DynamicObject org = collectTaskInfo.getDynamicObject("org");
        DynamicObject disUnit  = collectTaskInfo.getDynamicObject("disunit");
        // Admin orgs are scoped to soehrr_collecttask's disunit field and to the current form's
        // check-right app id.
        AuthorizedOrgResult userAdminOrgs =  collectTaskApplicationService.getUserAdminOrgs("soehrr_collecttask", "disunit", this.getView().getFormShowParameter().getCheckRightAppId());
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);
        if (!HRObjectUtils.isEmpty(userAdminOrgs)) {
            if (userAdminOrgs.isHasAllOrgPerm()) {
                return true;
            } else {
                List<Long> hasPermOrgs = userAdminOrgs.getHasPermOrgs();
                // Example: admin orgs [10, 20] with disunit 30 returns false without consulting
                // the second layer.
                if (!hasPermOrgs.contains(disUnit.getLong("id"))) {
                    return false;
                }
            }
        }
        if (!HRObjectUtils.isEmpty(userHasPermOrgs)) {
            if (userHasPermOrgs.hasAllOrgPerm()) {
                return true;
            } else {
                List<Long> hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
                if (!hasPermOrgs.contains(org.getLong("id"))) {
                    return false;
                }
            }
        }
        // Reached when neither layer denied access, including when both results were empty.
        return true;
    }

}
