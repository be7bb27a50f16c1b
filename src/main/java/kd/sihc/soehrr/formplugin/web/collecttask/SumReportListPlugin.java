/*
 * Backs the summary report list of one data collection task, whose id arrives as the custom
 * parameter "collectTaskId" and is read again by almost every handler. Binding shows or hides
 * toolbar buttons from the task's status and fill objects, and the list filter limits rows to that
 * task. The "setfinalvarsion" and "gzwdatacheck" operations are checked for permission, selection
 * and status before they run. Afterwards the list is refreshed, or the data check runs on the
 * focused row and its result is shown. The org column is rebuilt from fill tasks, and clicking the
 * number opens the summary detail.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import com.alibaba.fastjson.JSONArray;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicListBasePlugin;
import kd.sdk.sihc.soehrr.business.datavali.IDataValiService;
import kd.sdk.sihc.soehrr.common.constants.filltask.DataValiConstant;
import kd.sdk.sihc.soehrr.common.datavali.ReportXcDataValiResult;
import kd.sihc.soebs.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskService;
import kd.sihc.soehrr.business.domain.collecttask.SumTaskService;
import kd.sihc.soehrr.business.external.SystemParamExternalService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.queryservice.FillUnitPalnQueryService;
import kd.sihc.soehrr.business.queryservice.QuickFillConfigQueryService;
import kd.sihc.soehrr.business.queryservice.SummaryReportQueryHelper;

import org.apache.commons.lang3.time.StopWatch;
import org.apache.commons.lang3.tuple.Pair;

public class SumReportListPlugin extends HRDynamicListBasePlugin {

    /**
     * Bound to the "soehrr_sumreports" entity; the hyperlink handler uses it to load the focused
     * row, including its entries and its task's report type.
     */
    private static final HRBaseServiceHelper summaryReport = new HRBaseServiceHelper("soehrr_sumreports");
    private static final SummaryReportQueryHelper SUMMARYREPORTQUERYHELPER = ServiceFactory.getService(SummaryReportQueryHelper.class);
    private static final FillTaskQueryService FILL_TASK_QUERY_SERVICE = kd.sdk.sihc.soecadm.business.servicehelper.ServiceFactory.getService(FillTaskQueryService.class);
    private final FillUnitPalnQueryService FILL_UNIT_PALAN_QUERY_SERVICE = kd.sihc.soehrr.business.servicehelper.ServiceFactory.getService(FillUnitPalnQueryService.class);


    private static final Log LOG = LogFactory.getLog(SumReportListPlugin.class);



    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 按采集任务状态控制按钮可见性
        Object collectTaskId = this.getView().getFormShowParameter().getCustomParam("collectTaskId");
        // The cast needs the custom parameter to be a Long. Of the loaded fields, only status,
        // idlinks and the fill objects' rpttpl are read below.
        final DynamicObject collect = CollectTaskService.ins().getCollectInfo((Long) collectTaskId, "status,idlinks,,taskfillobjs.rpttpl");

        // Status "B" or "C" is the pair the later tip calls "in progress" and "pending summary";
        // only then is "baritemap2" visible.
        boolean inProgressOrPending = Lists.newArrayList("B", "C").contains(collect.getString("status"));
        this.getView().setVisible(inProgressOrPending, "baritemap2");
        // 添加数据校核功能按钮
        Optional<DynamicObject> incomeTplFillObj = collect.getDynamicObjectCollection("taskfillobjs").stream().filter(t -> t.getLong("rpttpl.id") == DataValiConstant.incomeTplId).findFirst();
        // All four must hold: idlinks equals the task id as text, the quick-fill datavali switch
        // is on, the income template is present, and the status is B or C. For example, task 100
        // with idlinks "100" passes the first test, but "100,200" fails it.
        boolean isShow = String.valueOf(collectTaskId).equals(collect.getString("idlinks")) && QuickFillConfigQueryService.getDatavali() && incomeTplFillObj.isPresent() && inProgressOrPending;
        this.getView().setVisible(isShow, "gzwdatacheck");
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        super.setFilter(setFilterEvent);
        Object collectTaskId = this.getView().getFormShowParameter().getCustomParam("collectTaskId");
        Object type = this.getView().getFormShowParameter().getCustomParam("type");
        // 按照数据采集过滤
        if(!Objects.isNull(collectTaskId)&&Objects.isNull(type)){
            QFilter mainOrgQFilter = setFilterEvent.getMainOrgQFilter();
            if(!Objects.isNull(mainOrgQFilter)){
                long orgId=RequestContext.get().getOrgId();
                // Adds OR org != current org to the main org filter, so rows from other orgs pass
                // that filter too. The collecttask filter below still limits them to this task.
                setFilterEvent.setMainOrgQFilter(mainOrgQFilter.or("org","!=",orgId));
            }
            setFilterEvent.getQFilters().add(new QFilter("collecttask","=",collectTaskId));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        LocaleString operateName = formOperate.getOperateName();
        // Both operations share these checks in order: permission, single selection, task status,
        // summary status, and, for set final version only, the final version flag. The first
        // failure cancels the operation and stops.
        if(HRStringUtils.equals(key,"setfinalvarsion") || "gzwdatacheck".equals(key)){
            Long collectTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("collectTaskId");
            boolean hasPerm = CollectTaskService.ins().checkPerm(collectTaskId, this.getView());
            if(!hasPerm){
                String setFinalTip = ResManager.loadKDString("无“数据采集任务”的“汇总”权限，请联系管理员。", "SumReportListPlugin_1", "sihc-soehrr-formplugin");
                String gzwdatacheckTip = String.format(ResManager.loadKDString("无“数据采集任务”的“%s”权限，请联系管理员。", "TaskTraceListPlugin_5", "sihc-soehrr-formplugin"), operateName);
                // Set final version gets a fixed message, while data check gets one that embeds
                // its operation name.
                this.getView().showErrorNotification("setfinalvarsion".equals(key) ? setFinalTip : gzwdatacheckTip);
                args.setCancel(true);
                return;
            }
            // 只能选择一条汇总数据操作
            if(args.getListSelectedData().size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持一条数据操作。", "SumReportListPlugin_2", "sihc-soebs-formplugin"));
                args.setCancel(true);
                return;
            }
            Object sumId = args.getListSelectedData().get(0).getPrimaryKeyValue();
            // Reloads the summary by its primary key, so the statuses come from stored data and
            // not from the list row.
            DynamicObject sumReport = SumTaskService.ins().loadSingle(sumId);
            String collectStatus = sumReport.getString("collecttask.status");
            // 仅【进行中】【待汇总】数据采集任务才支持当前操作
            if (!HRStringUtils.equals("B", collectStatus) && !HRStringUtils.equals("C", collectStatus)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("仅“进行中”、“待汇总”的采集任务支持%s。", "SumReportListPlugin_3", "sihc-soebs-formplugin"),operateName));
                args.setCancel(true);
                return;
            }
            // 仅【生效中】的汇总数据才支持当前操作
            if(HRStringUtils.equals("1",  sumReport.getString("sumstatus"))){
                this.getView().showTipNotification(String.format(ResManager.loadKDString("仅“生效中”的汇总数据支持%s。", "SumReportListPlugin_4", "sihc-soebs-formplugin"),operateName));
                args.setCancel(true);
                return;
            }
            // 当前已是最终版本时，提示，不能进行设置
            if(HRStringUtils.equals(key,"setfinalvarsion")){
                boolean isFinalVersion = sumReport.getBoolean("isfinalversion");
                if(isFinalVersion) {
                    this.getView().showTipNotification(ResManager.loadKDString("已经是“最终版本”，请不要重复设置。", "SumReportListPlugin_5", "sihc-soebs-formplugin"));
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if(HRStringUtils.equals(operateKey,"setfinalvarsion")){
            // Refreshes the list so the changed final version flag shows.
            this.getView().updateView();
        } else if ("gzwdatacheck".equals(operateKey)) {
            // The selected row's key (the one the checks above passed) is cast to Long and used as
            // the summary report id for the check.
            Object selectedPkId = this.getSelectedRows().get(0).getPrimaryKeyValue();
            this.showDataValiForm((Long)selectedPkId);
        }
    }

    @Override
    public void packageData(PackageDataEvent packageDataEvent) {
        super.packageData(packageDataEvent);
        AbstractColumnDesc abstractColumnDesc = (AbstractColumnDesc) packageDataEvent.getSource();
        String key = abstractColumnDesc.getKey();
        // Only the "sumorgstext" column is reformatted; its text comes from the fill tasks in the
        // summary's entries.
        if(HRStringUtils.equals(key,"sumorgstext")){
            DynamicObject sumReport = SUMMARYREPORTQUERYHELPER.loadSumReportsById(packageDataEvent.getRowData().getLong("id"));
            // Each entry row's filltask id is collected, and the matching fill tasks are queried
            // in one call.
            DynamicObject[] taskList = FILL_TASK_QUERY_SERVICE.queryFillTasks(
                    sumReport.getDynamicObjectCollection("entryentity").stream()
                            .map(item -> item.getLong("filltask"))
                            .toArray());
            List<String> orgNames = new ArrayList<>(taskList.length);
            for (DynamicObject task : taskList) {
                if (Objects.nonNull(task.get("insteadunit"))) {
                    orgNames.add(task.getLocaleString("insteadunit.name").getLocaleValue());
                } else {
                    orgNames.add(task.getLocaleString("exeunit.name").getLocaleValue());
                }
            }
            packageDataEvent.setFormatValue(String.join("；",orgNames));
        }
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        BillList list = (BillList)args.getHyperLinkClickEvent().getSource();
        Long id =  (Long)list.getFocusRowPkId();
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // 只有有“数据采集任务的【汇总管理】”权限的用户才可以查看
        Long collectTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("collectTaskId");
        // The permission check runs before any field-specific handling, so a user without it
        // cannot open any hyperlink in this list.
        boolean hasPerm = CollectTaskService.ins().checkPerm(collectTaskId,this.getView());
        if(!hasPerm){
            this.getView().showErrorNotification(ResManager.loadKDString("无“数据采集任务”的“汇总”权限，请联系管理员。", "SumReportListPlugin_1", "sihc-soehrr-formplugin"));
            args.setCancel(true);
            return;
        }
        // 编码字段支持点击【汇总编码】，打开汇总详情页面
        if (HRStringUtils.equals(fieldName, "number")) {
            // Cancels the default hyperlink handling so that only the form built below opens.
            args.setCancel(true);
            IListView listView = (IListView) this.getView();
            DynamicObject summaryReportInfo = summaryReport.queryOne(listView.getFocusRowPkId());
            // 仅有{生效中}状态的汇总数据，允许查看
            if (HRStringUtils.equals("1",  summaryReportInfo.getString("sumstatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("仅“生效中”的汇总数据允许查看。", "SumReportListPlugin_6", "sihc-soehrr-formplugin"));
                return;
            }
            DynamicObjectCollection sumEntries = summaryReportInfo.getDynamicObjectCollection("entryentity");
            List<Long> fillTaskIdList =  new ArrayList<>();
            // Each entry's filltask value is read as a string and parsed to Long, then passed to
            // the detail form as "fillTaskIds".
            for(DynamicObject sumEntry: sumEntries){
                fillTaskIdList.add(Long.valueOf(sumEntry.getString("filltask")));
            }
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 根据采集任务的报表类型判断加载大报表/小报表
            String formId = "1".equals(summaryReportInfo.getString("collecttask.reporttype")) ? "soehrr_sumlargedetail" : "soehrr_sumreports";
            billShowParameter.setFormId(formId);
            // The key comes from the clicked list control's focused row, while the page id and
            // query above use the view's focused row.
            billShowParameter.setPkId(id);
            billShowParameter.setBillStatus(BillOperationStatus.AUDIT);
            // The page id is built from the list page id, "number" and the row key, so each row
            // gets its own fixed page id.
            billShowParameter.setPageId(listView.getPageId() + "number" + listView.getFocusRowPkId().toString());
            billShowParameter.setCustomParam("collectTaskId",  formShowParameter.getCustomParam("collectTaskId"));
            billShowParameter.setCustomParam("fillTaskIds",  fillTaskIdList);
            // 标记从列表超链接打开
            billShowParameter.setCustomParam("fromBillListHyperLinkClick", "fromBillListHyperLinkClick");
            this.getView().showForm(billShowParameter);
        }
    }


    /**
     * Runs the configured validation class on one summary report and shows one of four outcomes:
     * failure, a single tip, a pass, or a modal form listing the failed results.
     */
    private void showDataValiForm(Long sumReportId) {
        List<ReportXcDataValiResult> reportXcDataValiResults = Lists.newArrayListWithCapacity(0);
        try {
            // The parameter pair gives an enable flag (left) and a class name (right). With the
            // flag off or the name empty, nothing runs and the empty list leads to the failure
            // message below.
            Pair<Boolean, String> datavaliParm = new SystemParamExternalService().getDatavaliParm();
            if (datavaliParm.getLeft() && HRStringUtils.isNotEmpty(datavaliParm.getRight())) {
                LOG.info(" DataValiService.dataVali plugin {} ", datavaliParm.getRight());

                StopWatch stopWatch = new StopWatch();
                stopWatch.start();
                // The class is loaded by name and created with newInstance, so it needs an
                // accessible no-argument constructor and must implement IDataValiService.
                Class<?> dataValiClass = Class.forName(datavaliParm.getRight());
                IDataValiService dataValiService = (IDataValiService) dataValiClass.newInstance();
                reportXcDataValiResults = dataValiService.dataVali4SumReport(sumReportId);
                stopWatch.stop();

                LOG.info(" DataValiService.dataVali plugin: {},cost :{}s ", datavaliParm.getRight(), stopWatch.getTime(TimeUnit.SECONDS));
            }

        } catch (Exception e) {
            // Any exception, such as a class not found, failed construction, failed cast or failed
            // check, shows the failure message and returns before any result is shown.
            this.getView().showErrorNotification(ResManager.loadKDString("校核失败。", "FillTaskPlugin_100", "sihc-soehrr-business"));
            LOG.error(" DataValiService.dataVali error: ", e);
            return;
        }

        if (reportXcDataValiResults.isEmpty()) {
            this.getView().showErrorNotification(ResManager.loadKDString("校核失败。", "FillTaskPlugin_100", "sihc-soehrr-formplugin"));
        } else {
            // A single failed result with error level "-1" is shown as a tip using its own error
            // text.
            if (reportXcDataValiResults.size() == 1 && !reportXcDataValiResults.get(0).isSuccess() && "-1".equals(reportXcDataValiResults.get(0).getErrorLevel())) {
                this.getView().showTipNotification(reportXcDataValiResults.get(0).getError());
            } else if (reportXcDataValiResults.stream().allMatch(ReportXcDataValiResult::isSuccess)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("校核通过。", "FillTaskPlugin_1", "sihc-soehrr-formplugin"));
            } else {
                // Keeps failed results only and sorts them by sheet name, then by row number.
                List<ReportXcDataValiResult> orderReportXcDataValiResults = reportXcDataValiResults.stream().filter(reportXcDataValiResult -> !reportXcDataValiResult.isSuccess())
                        .sorted(Comparator.comparing(ReportXcDataValiResult::getSheetName).thenComparingInt(ReportXcDataValiResult::getRow))
                        .collect(Collectors.toList());
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setFormId("soehrr_gzwvalidatorresult");
                // 最多展示前10000条错误数据
                if (orderReportXcDataValiResults.size() > 10000) {
                    orderReportXcDataValiResults = new ArrayList<>(orderReportXcDataValiResults.subList(0, 10000));
                }
                String result = JSONArray.toJSONString(orderReportXcDataValiResults);
                // The JSON text is put in this page's cache under "gzwcheckresult" before the
                // modal "soehrr_gzwvalidatorresult" form is opened.
                this.getPageCache().putBigObject("gzwcheckresult", result);
                this.getView().showForm(formShowParameter);
            }
        }
    }
}
