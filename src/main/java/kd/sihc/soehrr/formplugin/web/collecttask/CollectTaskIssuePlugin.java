/*
 * Drives the form that issues a collect task from an existing fill task, whose id arrives as the
 * "filltask" custom param. On a new form it copies org and collect-task values into the model; at
 * bind time it locks the inherited fields, sets date minimums and, for an unsaved record, assigns
 * an id and fills the defaults without marking the form dirty. It also toggles the large-report
 * option from the available templates, opens the batch report-unit dialog for the selected rows,
 * and sends save to the shared data check.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskFormService;
import kd.sihc.soehrr.business.queryservice.CollectTaskQueryService;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;
import kd.sihc.soehrr.common.constants.CollectTaskConstants;

/**
 * 表单插件-采集任务下发表单插件
 *
 */
public class CollectTaskIssuePlugin extends HRDataBaseEdit implements CollectTaskConstants{
    /**
     * A single instance shared by all instances of this plugin for every delegated form action.
     */
    private static final CollectTaskFormService COLLECT_TASK_FORM_SERVICE = new CollectTaskFormService();
    private static final HRBaseServiceHelper soehrrFilltask  = new HRBaseServiceHelper("soehrr_filltask");

    /**
     * 新增页面初始化带入值
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        IDataModel dataModel = this.getModel();
        // All prefilling depends on the filltask param; without it the new form keeps its
        // defaults.
        Long taskId = (Long) formShowParameter.getCustomParam("filltask");
        if(taskId != null){
            this.setOrg(formShowParameter);
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("soehrr_filltask");
            DynamicObject task = hrBaseServiceHelper.loadSingle(taskId);
            Long solution = task.getLong("solution");
            // The fill task's solution value is used as the key to load the collect task whose
            // settings are copied.
            DynamicObject collectTask = CollectTaskQueryService.getByTaskId(solution);
            COLLECT_TASK_FORM_SERVICE.setTaskIssueValue(dataModel, collectTask,task);
            dataModel.setValue("reporttype", collectTask.get("reporttype"));
            dataModel.setValue("islarge", collectTask.get("islarge"));
            dataModel.setValue("isfastautofill", collectTask.get("isfastautofill"));
        }
    }


    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long taskId = (Long) formShowParameter.getCustomParam("filltask");
        if(taskId != null) {
            HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("soehrr_filltask");
            DynamicObject task = hrBaseServiceHelper.loadSingle(taskId);
            Long solution = task.getLong("solution");
            DynamicObject collectTask = CollectTaskQueryService.getByTaskId(solution);
            // Fields inherited from the fill task are locked so the issued task stays consistent
            // with it.
            this.getView().setEnable(Boolean.FALSE, "reportclassify", "disunit", "year", "reporttype", "islarge");
            Date startDate = (Date) collectTask.get("starttime");
            // 开始时间最小值必须大于等于填报任务开始时间
            DateTimeEdit startTime = this.getControl("starttime");
            // Both date pickers get the same minimum, derived from the collect task's start time
            // with the "start" mode.
            startTime.setMinDate(COLLECT_TASK_FORM_SERVICE.getMinDate(startDate,"start"));
            // 结束时间最小值必须大于等于填报任务开始时间
            DateTimeEdit endTime = this.getControl("endtime");
            endTime.setMinDate(COLLECT_TASK_FORM_SERVICE.getMinDate(startDate,"start"));

            // 快速填报是否显示由报表分类决定
            boolean isShowFast = COLLECT_TASK_FORM_SERVICE.isShowFastFill(collectTask.getLong("reportclassify.id"));
            this.getView().setVisible(isShowFast, "isfastautofill");
            Long id = (Long) this.getModel().getValue("id");
            // An id of 0 marks a record not yet saved. A real id is generated before attachments
            // and defaults are bound, and setDataChanged(false) keeps those defaults from counting
            // as user edits before taskConfig runs.
            if(id.equals(0L)) {
                long newID = ORM.create().genLongId("soehrr_collecttask");
                this.getModel().setValue("id", newID);
                COLLECT_TASK_FORM_SERVICE.bindParentAttachment(this.getView(),task);
                COLLECT_TASK_FORM_SERVICE.setHatchSolutionValue(task, this.getView(), startDate);
                this.getModel().setDataChanged(false);
                COLLECT_TASK_FORM_SERVICE.taskConfig(taskId, this.getView());
            }
        }

        DynamicObject reportclassify = (DynamicObject) this.getModel().getValue("reportclassify");
        // 无报表分类时没有报表模板
        if (HRObjectUtils.isEmpty(reportclassify)) {
            this.getView().setVisible(Boolean.FALSE,"islarge");
            return;
        }
        // 报表分类的id，选择范围的组织id查询所有该组织的报表模板
        RptTplQueryService rptTplQueryService = new RptTplQueryService();
        // Uses the same rule as the info form: islarge is visible only when the templates include
        // rpttype "1" or span more than one type.
        DynamicObject[] reportInfo = rptTplQueryService.queryRptTplByClass(reportclassify.getLong("id"), this.getModel().getDataEntity(true).getLong("org.id"));
        // 根据报表编码正序排列
        List<DynamicObject> reportInfoList = Arrays.stream(reportInfo).sorted(Comparator.comparing(dy -> dy.getString("number"), Comparator.naturalOrder())).collect(Collectors.toList());
        Map<String, List<DynamicObject>> rptTplsByType = reportInfoList.stream().collect(Collectors.groupingBy(report -> report.getString("rpttype")));
        if (rptTplsByType.size() == 0){
            this.getView().setVisible(Boolean.FALSE,"islarge");
        }else if (rptTplsByType.size() == 1 && !rptTplsByType.containsKey("1")){
            this.getView().setVisible(Boolean.FALSE,"islarge");
        }else {
            this.getView().setVisible(Boolean.TRUE,"islarge");
        }
    }

    /**
     * Left empty, and since it does not call super, the superclass afterBindData logic is not run
     * for this form.
     */
    @Override
    public void afterBindData(EventObject event) {
    }

    /**
     * 批量设置打开填报单位设置，保存前校验数据
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Long taskId = (Long) formShowParameter.getCustomParam("filltask");
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        if ("batchsetting".equals(operateKey)) {
            EntryGrid entryGrid = view.getControl("taskfillobjs");
            int[] selectRows = entryGrid.getSelectRows();
            // 有选中行且存在填报任务时才打开
            if (selectRows.length != 0 && taskId != null) {
                COLLECT_TASK_FORM_SERVICE.openReportUnit(this, view);
            }
        } else if ("save".equals(operateKey)) {
            // Save validation is passed the operation args, the task id and the view.
            COLLECT_TASK_FORM_SERVICE.dataVerify(args, taskId, view);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Results of the report-unit dialog arrive under the "reportUnit" action id and are
        // applied by the form service.
        if ("reportUnit".equals(closedCallBackEvent.getActionId())) {
            COLLECT_TASK_FORM_SERVICE.batchReportUnitSettingHandler(closedCallBackEvent, this.getView());
        }
    }
    /**
     * 设置录入组织的默认值
     */
    private void setOrg(FormShowParameter formShowParameter) {
        // The "org" page-cache marker makes the default org be applied only once per page. A later
        // call keeps whatever org the user has chosen.
        String orgCache = this.getPageCache().get("org");
        if(HRStringUtils.isEmpty(orgCache)){
            Object orgid = formShowParameter.getCustomParam("orgid");
            if(!Objects.isNull(orgid)){
                // The orgid param is turned into a Long through its string form; when it is
                // absent, org is cleared.
                this.getModel().setValue("org", Long.valueOf(String.valueOf(orgid)));
            } else {
                this.getModel().setValue("org", null);
            }
            this.getPageCache().put("org","org");
        }
    }
}
