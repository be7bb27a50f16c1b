/*
 * Drives the edit form of a data collection task: it sets defaults when the form binds, filters
 * and reacts to field picks, checks fill-unit permissions before save and publish, and then links
 * the saved task to any fill task it was opened from. Most business logic is delegated to one
 * shared CollectTaskFormService; this plugin decides when each service call runs. Publish can
 * start here in beforeDoOperation, or after a confirmation dialog through
 * collectTaskConfirmHandle. Both paths end by rewriting idlinks, refreshing the parent list and
 * opening a follow-up page. The fill task id travels in the "filltask" show parameter, in the page
 * cache and in the distributed "collectTask" cache.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sihc.soebs.common.util.AppLogUtils;
import kd.sihc.soebs.common.util.ExcludeGeneratedReport;
import kd.sihc.soebs.common.util.FormBizChangeUtils;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskFormService;
import kd.sihc.soehrr.common.constants.CollectTaskConstants;

/**
 * @description 编辑页面插件
 */
public class CollectTaskPlugin extends HRDataBaseEdit implements CollectTaskConstants, UploadListener, BeforeF7SelectListener {

    /**
     * One static service instance is shared by every open form, so it holds no per-form state;
     * each call is handed the view or model it should act on.
     */
    private static final CollectTaskFormService COLLECT_TASK_FORM_SERVICE = new CollectTaskFormService();

    private static final Log LOG = LogFactory.getLog(CollectTaskPlugin.class);

    /**
     * Helper bound to the soehrr_filltask entity; updateHatchsolution uses it to read and update
     * the fill task this collect task came from.
     */
    private static final HRBaseServiceHelper soehrrFilltask = new HRBaseServiceHelper("soehrr_filltask");

    /**
     * Registers this plugin as the F7 listener of the three basedata fields, so their lookups are
     * routed to beforeF7Select; a field not registered here gets no filter from this class.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        //填报单位
        BasedataEdit fillUnits = this.getView().getControl("fillunits");
        fillUnits.addBeforeF7SelectListener(this);
        //取数组织
        BasedataEdit org = this.getView().getControl("org");
        org.addBeforeF7SelectListener(this);
        //所属期
        BasedataEdit belongPeriod = this.getView().getControl("belongperiod");
        belongPeriod.addBeforeF7SelectListener(this);

    }

    @Override
    public void initialize() {
        super.initialize();
        // Stores "fillunits" under the "custom_parent_f7_prop" custom parameter on the form's own
        // show parameter, where other code reading that parameter can find it.
        this.getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "fillunits");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //是否通知填报人
        this.getModel().setValue("ifinform", "1");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // A new task starts now with tasksource 0; an edited task instead has its dates prepared
        // by the service.
        if (OperationStatus.ADDNEW == formShowParameter.getStatus()) {
            this.getModel().setValue("starttime", new Date());
            this.getModel().setValue("tasksource",0);
            //管理域获取其下级组织
            COLLECT_TASK_FORM_SERVICE.initBelowOrg(this.getView());
        } else if (OperationStatus.EDIT == formShowParameter.getStatus()) {
            COLLECT_TASK_FORM_SERVICE.setDate(this.getModel());
        }
        //为结束时间设置默认值
        COLLECT_TASK_FORM_SERVICE.endTimeHandler(this.getView());
        //控制数据源规则单据体某些字段的显示
        COLLECT_TASK_FORM_SERVICE.setFieldVisable(this.getView());
        //为所属年度设置下拉值
        COLLECT_TASK_FORM_SERVICE.setYearComboItems(this.getView());
        //设置开始时间最小值
        DateTimeEdit startDateTime = this.getControl("starttime");
        // The lower bound is today's date, so the start time picker rejects past days; existing
        // values are not checked here.
        startDateTime.setMinDate(HRDateTimeUtils.getNowDate());
        //设置reporttype控件必填，若数据为空，则隐藏此字段，保持界面美观
        this.setReportType();
        //设置是否出现快捷填报按钮
        COLLECT_TASK_FORM_SERVICE.setFastAutoFillVisible(this.getView());
        // The defaults written above would otherwise count as user edits and trigger an
        // unsaved-change prompt on close.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The same listener serves three fields; "org" is registered but has no branch, so its
        // lookup keeps its default filter.
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        //填报单位为多选基础资料，设置填报单位查询条件
        if ("fillunits".equals(propertyName)) {
            COLLECT_TASK_FORM_SERVICE.setFillUnitsShowParameter(beforeF7SelectEvent, this, this.getView());
        }
        //设置所属期过滤条件
        else if ("belongperiod".equals(propertyName)) {
            // belongperiod lives in an entry, so the row from the event picks that row's
            // periodtype; only periods whose periodtype id equals it are offered.
            int row = beforeF7SelectEvent.getRow();
            DynamicObject periodTypeInfo = (DynamicObject) this.getModel().getValue("periodtype",row);
            beforeF7SelectEvent.setCustomQFilters(Collections.singletonList(new QFilter("periodtype", "=", periodTypeInfo.getLong("id"))));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Null when the form was not opened from a fill task; the batch setting and publish
        // branches below depend on this.
        Long taskId = (Long) formShowParameter.getCustomParam("filltask");
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        //添加报表点击进行校验，未选择报表分类时提示“请选择“报表分类”。”
        if ("addreport".equals(operateKey)) {
            if (HRObjectUtils.isEmpty(this.getModel().getValue("reportclassify"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择“报表分类”。", "CollectTaskPlugin_2", "sihc-soehrr-formplugin", new Object[0]));
            } else {
                COLLECT_TASK_FORM_SERVICE.openAddReportF7(this, this.getView());
            }
        } //批量设置按钮点击，若单据体无行被选中，提示“请选择要执行的数据。”
        else if ("batchsetting".equals(operateKey)) {
            EntryGrid entryGrid = this.getView().getControl("taskfillobjs");
            int[] rows = entryGrid.getSelectRows();
            if (rows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "BatchSettingPlugin_0", "sihc-soehrr-formplugin", new Object[0]));
            } else {
                // The batch setting dialog opens only when there is no fill task parameter;
                // otherwise a selected row gives no feedback at all.
                if (taskId == null) {
                    COLLECT_TASK_FORM_SERVICE.openBatchSetting(this, this.getView());
                }
            }
        } else if ("save".equals(operateKey)) {
            //保存前置检验，必录字段控制，当必录已填时，隐藏错误提示
            FieldTip orgTip = COLLECT_TASK_FORM_SERVICE.getFieldTip(ResManager.loadKDString("值不能为空", "CollectTaskPlugin_3", "sihc-soehrr-formplugin", new Object[0]), "org", !HRObjectUtils.isEmpty(this.getModel().getValue("org")));
            FieldTip disUnitTip = COLLECT_TASK_FORM_SERVICE.getFieldTip(ResManager.loadKDString("值不能为空", "CollectTaskPlugin_3", "sihc-soehrr-formplugin", new Object[0]), "disunit", !HRObjectUtils.isEmpty(this.getModel().getValue("disunit")));
            getView().showFieldTip(orgTip);
            getView().showFieldTip(disUnitTip);

            // Collects the fill unit ids in the model through the service; these are the ids that
            // checkPerm compares with the user's permitted units.
            Set<Long> fillUnits = COLLECT_TASK_FORM_SERVICE.filterFillUnit(this.getModel());
            String message = ResManager.loadKDString("无”数据采集任务“的“保存”权限，请联系管理员。", "CollectTaskPlugin_32", "sihc-soehrr-formplugin", new Object[]{});
            this.checkPerm(args, fillUnits, message);
        } else if ("publish".equals(operateKey)) {
            Set<Long> fillUnits = COLLECT_TASK_FORM_SERVICE.filterFillUnit(this.getModel());
            String message = ResManager.loadKDString("无”数据采集任务“的“发布”权限，请联系管理员。", "CollectTaskPlugin_31", "sihc-soehrr-formplugin", new Object[]{});
            // Publish continues only if every fill unit is permitted; otherwise checkPerm has
            // already cancelled the operation and shown the error.
            Boolean isPerm = checkPerm(args, fillUnits, message);
            if(isPerm) {
                //缓存当前采集任务对应的填报任务
                DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("collectTask");
                // Key format is "collectTask" plus the task id; for example task 12345 opened from
                // fill task 678 stores "collectTask12345" -> "678" in the shared "collectTask"
                // region.
                long collectTaskId = getModel().getDataEntity(true).getLong("id");
                Long fillTaskId = (Long) formShowParameter.getCustomParam("filltask");
                if (fillTaskId != null) {
                    cache.put("collectTask" + collectTaskId, String.valueOf(fillTaskId));
                }
                // The service receives the event args as well, so it can still stop the publish
                // after the cache entry is written.
                COLLECT_TASK_FORM_SERVICE.fillTaskPublishHandle(taskId, this.getView(), args);

            }
        }
    }

    /**
     * Asks the HR permission service for the current user's permitted values of the fillunits
     * dimension on soehrr_collecttask under the form's check-right app. If the result covers all
     * units the check passes. Otherwise each fill unit must be in the permitted list; the first
     * missing unit shows the message, cancels the operation and returns FALSE. An empty fill unit
     * set always passes. Example: permitted {"1","2"} and fill units {1,3} fail on 3.
     */
    @ExcludeGeneratedReport
    private Boolean checkPerm(BeforeDoOperationEventArgs args, Set<Long> fillUnits, String message) {
        String appId = getView().getFormShowParameter().getCheckRightAppId();
        LOG.info("CollectTaskPlugin.checkPerm getEntityDimValue appId: {}", appId);
        DimValueResult result = (DimValueResult) HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSBizDataPermissionService", "getEntityDimValue",
                new Object[]{RequestContext.get().getCurrUserId(), appId, "soehrr_collecttask", "47150e89000000ac", "fillunits"});
        // 非全部可管理时逐个校验
        if (!result.isAll()) {
            // 有权限的填报单位ID
            Set<String> hasPermOrgs = result.getDimValueIds();
            // The permitted ids arrive as strings; they are parsed to Long so that contains
            // compares Long with Long, since a Long never equals a String.
            List<Long> ids = hasPermOrgs.stream().map(Long::parseLong).collect(Collectors.toList());
            for(Long fillUnit : fillUnits){
                // 如果填报单位不在有权限清单之内，提示消息中断操作
                if(!ids.contains(fillUnit)){
                    this.getView().showErrorNotification(message);
                    args.setCancel(true);
                    return Boolean.FALSE;
                }
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Sets status to "A" and flags exeunits and status through FormBizChangeUtils. Then, if the
     * entity still reports no business-changed properties, the model is marked unchanged so that
     * closing the form does not ask to save. setSkipNoField(true) is set on the close event before
     * these checks.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        super.beforeClosed(event);

        event.setSkipNoField(true);
        // This write happens before the biz-changed check, so status is part of the state that
        // check looks at.
        getModel().setValue("status","A");
        DynamicObject dataEntity = this.getModel().getDataEntity();
        FormBizChangeUtils.setBizChanged(dataEntity, new String[]{"exeunits","status"});
        List<IDataEntityProperty> bizChangedProperties = dataEntity.getDataEntityState().getBizChangedProperties();
        if (bizChangedProperties.isEmpty()) {
            this.getModel().setDataChanged(false);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 判断是否为保存操作
        if ("save".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            //保存操作成功后
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            this.updateHatchsolution(operationResult.getSuccessPkIds().get(0));
            this.refreshList();
        }
        //发布操作成功后
        else if ("publish".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()
                && !"1".equals(getPageCache().get("is_confirm"))) {
            OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
            // 获取业务模型标识
            String billFormId = null;
            if (getView() instanceof ListView) {
                ListView listView = (ListView) getView();
                billFormId = listView.getBillFormId();
            } else {
                billFormId = this.getView().getFormShowParameter().getFormId();
            }
            AbstractOperate operate = (AbstractOperate) afterDoOperationEventArgs.getSource();
            // 增加操作日志
            AppLogUtils.recordNew(billFormId, operate.getOperateKey(), operate.getOperateName().toString(), ResManager.loadKDString("操作成功", "CollectTaskOperateRecordLogPlugin_0", "sihc-soehrr-formplugin", new Object[0]));
            //更新填报任务的孵化方案及idlinks
            this.updateHatchsolution(operationResult.getSuccessPkIds().get(0));
            //刷新主页面
            this.refreshList();

            // before is true when the start time has already passed, which makes openMsgShowForm
            // choose "publish" instead of "timed_publish"; a start at 09:00 checked at 10:00 gives
            // "publish".
            Date starttime = (Date) this.getModel().getValue("starttime");
            boolean before = starttime.before(new Date());

            // ismsg is unboxed here, so a null value would throw; it chooses between the message
            // page and the task details page.
            Boolean ismsg = (Boolean) this.getModel().getValue("ismsg");
            if (ismsg) {
                //打开消息方案展示页面
                this.openMsgShowForm(before);
            } else {
                this.showDataReportTaskPage();
            }
        } else if ("deleteentry".equals(operateKey)) {
            //删除行后重新过滤填报单位
            COLLECT_TASK_FORM_SERVICE.filterFillUnit(this.getModel());
        }
    }

    @Override
    @ExcludeGeneratedReport
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("changeReportClass".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getModel().deleteEntryData("taskfillobjs");
                DynamicObject reportclassify = (DynamicObject) this.getModel().getValue("reportclassify");
                this.getModel().setValue("reporttype", null);
                // The "reportclasschange" marker exists only while fillTaskSetting runs and is
                // removed right after, so code reading it sees it only during this rebuild.
                this.getPageCache().put("reportclasschange", "cancel");
                this.getModel().setValue("islarge", Boolean.valueOf(false));
                COLLECT_TASK_FORM_SERVICE.fillTaskSetting(reportclassify, this.getView(), "reportclassify");
                this.getPageCache().remove("reportclasschange");
            } else {
                String id = this.getPageCache().get("oldClass");
                this.getPageCache().put("flag", "cancel");
                this.getModel().setValue("reportclassify", Long.valueOf(Long.parseLong(id)));
            }
        } else if ("changeDisUnit".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // Every fill object row gets the same configured execution units, each wrapped as
                // an fbasedataid entry of its multi-select fillunits; when none are configured
                // every row's fillunits is set to null.
                List<DynamicObject> configExeUnits = COLLECT_TASK_FORM_SERVICE.getCofigExeUnit(this.getView());
                DynamicObjectCollection taskFillObjEntry = this.getModel().getEntryEntity("taskfillobjs");
                if (!configExeUnits.isEmpty()) {
                    for (DynamicObject dynamicObject : taskFillObjEntry) {
                        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("fillunits");
                        dynamicObjectCollection.clear();
                        configExeUnits.forEach(fillUnitObj -> {
                            DynamicObject fillUnit = dynamicObjectCollection.addNew();
                            fillUnit.set("fbasedataid", fillUnitObj);
                        });
                    }
                } else {
                    for (DynamicObject dynamicObject : taskFillObjEntry) {
                        dynamicObject.set("fillunits", null);
                    }
                }

                // The rows were changed directly on the entities, not through setValue, so the
                // grid must be pushed to the client explicitly.
                this.getView().updateView("taskfillobjs");
            } else {
                this.getPageCache().put("flag", "cancel");
                this.getModel().setValue("disunit", Long.valueOf(Long.parseLong(this.getPageCache().get("oldUnit"))));
            }
        } else if ("changeReportType".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getModel().deleteEntryData("taskfillobjs");
                DynamicObject reportclassify = (DynamicObject) this.getModel().getValue("reportclassify");
                // The rows are cleared first so that fillTaskSetting rebuilds the entry from empty
                // for the new report type.
                COLLECT_TASK_FORM_SERVICE.fillTaskSetting(reportclassify, this.getView(), "reporttype");
            } else {
                String reportType = this.getPageCache().get("oldReportType");
                this.getPageCache().put("flag", "cancel");
                this.getModel().setValue("reporttype", reportType);
            }
        } else if ("changeLarge".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                this.getModel().deleteEntryData("taskfillobjs");
                DynamicObject reportclassify = (DynamicObject) this.getModel().getValue("reportclassify");
                COLLECT_TASK_FORM_SERVICE.fillTaskSetting(reportclassify, this.getView(), "reportclassify");
            } else {
                String isLarge = this.getPageCache().get("oldLargeDetil");
                this.getPageCache().put("flag", "cancel");
                if (HRStringUtils.equals("true", isLarge)) {
                    this.getModel().setValue("islarge", Boolean.valueOf(false));
                } else {
                    this.getModel().setValue("islarge", Boolean.valueOf(true));
                }
            }
        } else if ("collectTaskForm".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // Only a "Yes" publishes; any other answer leaves the task unpublished and the
                // form open.
                collectTaskConfirmHandle();
            }
        }
    }

    /**
     * Publishes after the user confirms. It sets "is_confirm" in the page cache, writes the fill
     * task id from the page cache into the shared "collectTask" cache, then runs publish. On
     * success it logs, rewrites idlinks, refreshes the parent, opens the follow-up page and closes
     * this form. On failure it removes "is_confirm" and shows the first error.
     */
    @ExcludeGeneratedReport
    private void collectTaskConfirmHandle() {
        getPageCache().put("is_confirm", "1");
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("collectTask");
        long collectTaskId = getModel().getDataEntity(true).getLong("id");
        // The value comes from the page entry "fillTaskId", not from the show parameter used in
        // beforeDoOperation.
        cache.put("collectTask" + collectTaskId, getPageCache().get("fillTaskId"));

        getModel().getDataEntity(true);
        OperateOption option = OperateOption.create();
        option.setVariableValue("skipCheckDataPermission", String.valueOf(true));
        OperationResult operationResult = this.getView().invokeOperation("publish", option);
        if(operationResult.isSuccess() ) {
            // 获取业务模型标识
            String billFormId = null;
            if (getView() instanceof ListView) { // 列表业务模型
                ListView listView = (ListView) getView();
                billFormId = listView.getBillFormId();
            } else { // 表单业务模型
                billFormId = this.getView().getFormShowParameter().getFormId();
            }
            AppLogUtils.recordNew(billFormId, "publish", ResManager.loadKDString("发布","CollectTaskOperateRecordLogPlugin_1", "sihc-soehrr-formplugin", new Object[0]), ResManager.loadKDString("操作成功", "CollectTaskOperateRecordLogPlugin_0", "sihc-soehrr-formplugin", new Object[0]));
            //更新填报任务的孵化方案及idlinks
            this.updateHatchsolution(operationResult.getSuccessPkIds().get(0));
            //刷新主页面
            this.refreshList();

            Date starttime = (Date) this.getModel().getValue("starttime");
            boolean before = starttime.before(new Date());

            Boolean ismsg = (Boolean) this.getModel().getValue("ismsg");
            if (ismsg) {
                //打开消息方案展示页面
                this.openMsgShowForm(before);
            } else {
                this.showDataReportTaskPage();
            }
            this.getView().close();
        } else {
            // Removing the marker on failure makes a later publish attempt start without it.
            getPageCache().remove("is_confirm");
            // Only the first error or validation message is shown; get(0) assumes a failed result
            // carries at least one.
            String errMsg = operationResult.getAllErrorOrValidateInfo().get(0).getMessage();
            this.getView().showTipNotification(errMsg);
        }
    }

    /**
     * Routes the return of child forms by their action id to the matching service handler; an
     * unknown action id is ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        IFormView view = this.getView();
        // 添加报表弹出页面标识
        if ("addreport".equals(actionId)) {
            COLLECT_TASK_FORM_SERVICE.addReportCloseCallBackHandler(closedCallBackEvent, view);
        } else if ("fillunits".equals(actionId)) {
            COLLECT_TASK_FORM_SERVICE.fillUnitsCloseCallBackHandler(closedCallBackEvent, view);
        } else if ("batchsetting".equals(actionId)) {
            COLLECT_TASK_FORM_SERVICE.batchTaskSettingCallBackHandler(closedCallBackEvent,view);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        // The row index of the first change is passed to the entry-field handlers; header-field
        // handlers ignore it.
        int rowIndex = args.getChangeSet()[0].getRowIndex();
        String name = args.getProperty().getName();
        IFormView view = this.getView();
        if ("datastarttime".equals(name) || "dataendtime".equals(name)) {
            //根据datastarttime/dataendtime的值来判断执行相应逻辑
            COLLECT_TASK_FORM_SERVICE.modifyTime(name, rowIndex, view);
        } else if ("reportclassify".equals(name)) {
            //报表分类修改后触发的方法
            COLLECT_TASK_FORM_SERVICE.reportClassifyChangeHandler(args, view, this);
            //处理快速填报
            COLLECT_TASK_FORM_SERVICE.reportClassifyChangeHandlerDealFastFill(view);
        } else if ("belongperiod".equals(name)) {
            //所属期字段修改后执行
            COLLECT_TASK_FORM_SERVICE.belongPeriodChangeHandler(args, rowIndex, view);
        } else if ("year".equals(name)) {
            //所属年度字段修改后联动过滤所属期
            COLLECT_TASK_FORM_SERVICE.yearChangeHandler(view);
        } else if("disunit".equals(name)){
            //分配单位发生改变时执行
           COLLECT_TASK_FORM_SERVICE.disUnitChangeHanlder(args,view,this);
        } else if ("starttime".equals(name)) {
            // The default end time is computed again first. If the start is then still after the
            // end, for example start 10:00 and end 09:00, the end is cleared; an empty value on
            // either side skips the comparison.
            COLLECT_TASK_FORM_SERVICE.endTimeHandler(view);
            //开始时间晚于结束时间时，清空结束时间
            Date startTime = (Date) this.getModel().getValue("starttime");
            Date endTime = (Date) this.getModel().getValue("endtime");
            if (!HRObjectUtils.isEmpty(endTime) && !HRObjectUtils.isEmpty(startTime)) {
                if (startTime.after(endTime)) {
                    this.getModel().setValue("endtime", null);
                }
            }

        } else if("endtime".equals(name)){
            COLLECT_TASK_FORM_SERVICE.endTimeChangeHandler(args,this .getView());
        }else if ("fillunits".equals(name)) {
            // Changing the fill units rebuilds the filtered set, just as deleting a row does.
            COLLECT_TASK_FORM_SERVICE.filterFillUnit(this.getModel());
        }else if ("reporttype".equals(name)){
            //收集汇总表类型字段修改后触发
            COLLECT_TASK_FORM_SERVICE.reportTypeChangeHandler(args,view,this);
        } else if("islarge".equals(name)){
            //仅显示大表明细字段修改后触发
            COLLECT_TASK_FORM_SERVICE.isLargeChangeHandler(args,view,this);
        }
    }

    /**
     * @description 设置reporttype控件必填，若数据为空，则隐藏此字段，保持界面简洁
     */
    private void setReportType() {
        // reporttype is required only when it already holds a value; when it is empty, reporttype
        // and islarge are both hidden.
        String reportType = (String) this.getModel().getValue("reporttype");
        if (!HRStringUtils.isEmpty(reportType)) {
            ComboEdit comboEdit = this.getView().getControl("reporttype");
            comboEdit.setMustInput(true);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"reporttype", "islarge"});
        }
    }

    /*
     * 更新soehrr_collecttask实体中的idlinks;
     */
    private void updateHatchsolution(Object collectTaskId) {
        // Rewrites idlinks on the saved task. By default it holds only the task's own id. If the
        // form came from a fill task, that fill task's hatchsolution is set to this id, and
        // idlinks becomes the source solution's idlinks with this id added. Example: source
        // "100,200" and new id 300 give "100,200,300"; with no fill task it is "300".
        QFilter collectIdFilter = new QFilter("id", "=", collectTaskId);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soehrr_collecttask");
        DynamicObject collectTask = serviceHelper.loadDynamicObject(collectIdFilter);
        collectTask.set("idlinks", collectTaskId);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (!HRObjectUtils.isEmpty(formShowParameter.getCustomParam("filltask"))) {
            Long fillTaskId = (Long) formShowParameter.getCustomParam("filltask");
            DynamicObject fillTaskInfo = soehrrFilltask.queryOne("id,hatchsolution,solution", new QFilter("id", "=", fillTaskId).toArray());
            fillTaskInfo.set("hatchsolution", collectTaskId);
            // The fill task is updated before the collect task is saved, so it points to this task
            // even if the collect task save fails.
            soehrrFilltask.update(new DynamicObject[]{fillTaskInfo});
            //在来源方案的idlinks后追加当前单据
            long solution = fillTaskInfo.getLong("solution");
            // The fill task's solution field is used as the id of the source collect task whose
            // idlinks are extended.
            DynamicObject parentCollect = serviceHelper.queryOne("idlinks", solution);
            String idlinks = parentCollect.getString("idlinks");
            collectTask.set("idlinks", idlinks + "," + collectTaskId);
        }
        serviceHelper.saveOne(collectTask);
    }

    private void refreshList() {
        // Has an effect only when this form was opened from a parent view; sendFormAction pushes
        // the parent's refresh to the client, since it is not this form's response.
        IFormView parentView = this.getView().getParentView();
        if (!HRObjectUtils.isEmpty(parentView)) {
            parentView.invokeOperation("refresh");
            this.getView().sendFormAction(parentView);
        }
    }

    private void openMsgShowForm(boolean before) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("soehrr_msgsendview_pub");
        // The page id is built from form id, task primary key, global session id and "publish", so
        // the same task in the same session maps to one page id.
        formShowParameter.setPageId("soehrr_msgsendview_pub" + this.getModel().getDataEntity().getPkValue() + RequestContext.get().getGlobalSessionId() + "publish");
        // The message page gets the task id and "publishDetails"; parameteroptype below tells it
        // whether the publish is immediate or scheduled.
        formShowParameter.setCustomParam("id", this.getModel().getDataEntity().getPkValue());
        formShowParameter.setCustomParam("page", "publishDetails");
        if (before) {
            formShowParameter.setCustomParam("parameteroptype", "publish");
        } else {
            formShowParameter.setCustomParam("parameteroptype", "timed_publish");
        }
        this.getView().showForm(formShowParameter);
    }

    @ExcludeGeneratedReport
    private void showDataReportTaskPage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("soehrr_clcttaskdet");
        // The details page id has no "publish" suffix, so it stays apart from the message page of
        // the same task; the caption appends the task name.
        formShowParameter.setPageId("soehrr_clcttaskdet" + this.getModel().getDataEntity(true).getPkValue() + RequestContext.get().getGlobalSessionId());
        formShowParameter.setCaption(ResManager.loadKDString("采集任务详情-", "CollectTaskListPlugin_0", "sihc-soehrr-formplugin", new Object[0]) + this.getModel().getValue("name"));
        formShowParameter.setCustomParam("id", this.getModel().getDataEntity(true).getPkValue());
        // The details page receives the task id, the "publishSuccess" marker and the "publish"
        // operation type.
        formShowParameter.setCustomParam("successsIdf", "publishSuccess");
        formShowParameter.setCustomParam("parameteroptype", "publish");
        this.getView().showForm(formShowParameter);
    }

}
