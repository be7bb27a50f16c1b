/*
 * A list of detail rows for one fill task, passed in as the "filltaskid" custom parameter.
 * setFilter limits the rows to that task, and beforeBindData and the import/export operations
 * store the task's context in the distributed sessionless cache under keys built from the page id.
 * Before import, import-template export and custom delete, the task is loaded again and checked;
 * if it is in the wrong state, the operation is cancelled with a tip. Delete is always cancelled
 * at first and replaced by a confirmation. confirmCallBack then checks the status again, marks the
 * task as changed after filling, deletes the rows and refreshes. When "soehrr_reversecheck" is
 * present, filtering and caching are both skipped.
 */
package kd.sihc.soehrr.formplugin.web.quickfill;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.quickfill.GzReportService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.formplugin.web.mttalentdetail.MaintainTalentDetailViewCommon;

public class DetailDataCommonList extends HRDataBaseList {

    @Override
    public void setFilter(SetFilterEvent e) {

        // Any non-empty "soehrr_reversecheck" value leaves the filter list untouched, so the list
        // opens without the fill-task restriction.
        if (!HRObjectUtils.isEmpty(this.getView().getFormShowParameter().getCustomParam("soehrr_reversecheck"))) {
            return;
        }
        List<QFilter> qFilters = e.getQFilters();
        Object customParam = this.getView().getFormShowParameter().getCustomParam("filltaskid");
        // Only a Long id narrows the rows. A parameter of any other type is ignored and all rows
        // are shown.
        if (!HRObjectUtils.isEmpty(customParam) && customParam instanceof Long) {
            qFilters.add(new QFilter("filltask", "=", customParam));
        }

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Same guard as in setFilter, so a reverse-check page never writes the cache entries.
        if (!HRObjectUtils.isEmpty(this.getView().getFormShowParameter().getCustomParam("soehrr_reversecheck"))) {
            return;
        }
        setCache();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast to AbstractOperate, so this handler assumes every operation on this
        // list is a form operation.
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();

        // Only these three keys are checked here; every other operation passes through unchanged.
        if ("importdata_hr".equals(operateKey) || "export_from_impttpl_hr".equals(operateKey)
                || "customdelete".equals(operateKey)) {

            Object customParam = this.getView().getFormShowParameter().getCustomParam("filltaskid");
            if (!HRObjectUtils.isEmpty(customParam) && customParam instanceof Long) {

                OperateOption option = source.getOption();
                // Puts the task id on the operation's option as a string, so the running operation
                // sees the same task as this page.
                option.setVariableValue("filltaskid", String.valueOf(customParam));
                source.setOption(option);

                FillTaskQueryService fillTaskQueryService = new FillTaskQueryService();
                // The task is read again from storage here, not taken from the page, because its
                // state may have changed since the list opened.
                DynamicObject obj = fillTaskQueryService.queryFillTaskOrDetail((Long) customParam);

                // 校验 数据填报任务状态
                String billStatus = obj.getString("billstatus");
                // Only billstatus "A", "G" or "F" lets the operation go on; any other value
                // cancels it with the "status has changed" tip.
                boolean flag = HRStringUtils.equals(billStatus, "A")
                        || HRStringUtils.equals(billStatus, "G")
                        || HRStringUtils.equals(billStatus, "F");
                if (!flag) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前数据填报任务状态已发生变化，不可操作。",
                            "GzReportExport_1", "sihc-soehrr-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                Long hatchSolution = obj.getLong("hatchsolution");
                // A non-zero hatchsolution means the fill unit has been issued, so detail rows can
                // no longer be kept up; only 0 passes.
                if (!hatchSolution.equals(0L)) {
                    this.getView().showTipNotification(ResManager.loadKDString("抱歉，当前填报单位已进行下发，不允许维护明细数据。",
                            "MaintainTalentDetailPlugin_7", "sihc-soehrr-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // 校验 批量生成明细状态
                String fastFillStatus = obj.getString("fastfillstatus");
                // fastfillstatus "A" or "B" means bulk generation of detail rows is still running.
                // Any other value, null included, passes.
                if ("A".equals(fastFillStatus) || "B".equals(fastFillStatus)) {
                    this.getView().showTipNotification(ResManager.loadKDString("明细数据生成中，请稍后操作。",
                            "FillTaskListPlugin_36", "sihc-soehrr-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }

                // The delete itself is always cancelled. The confirm box shows the number of
                // selected rows, and the real delete runs in confirmCallBack under the
                // "deleteentry" callback id.
                if ("customdelete".equals(operateKey)) {
                    ListSelectedRowCollection selectedRows = getSelectedRows();
                    this.getView().showConfirm(
                            ResManager.loadKDString("删除选中的%s条数据后将无法恢复，确认删除？", "GzReportDelete_0",
                                    "sihc-soehrr-formplugin", new Object[] {selectedRows.size()}),
                            MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
                            new ConfirmCallBackListener("deleteentry", this));
                    args.setCancel(true);
                } else {
                    // The cache is rewritten before each import or export. GzReportExportEdit
                    // removes the execution-unit entry after reading it, so without this a second
                    // export would find nothing.
                    setCache();
                }
            }

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        String resultValue = messageBoxClosedEvent.getResultValue();
        // Only the "Yes" answer to the "deleteentry" confirmation goes on; Cancel or any other
        // callback does nothing here.
        if ("deleteentry".equals(callBackId) && "Yes".equals(resultValue)) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            if (!selectedRows.isEmpty()) {
                // The status is checked again because the task may have changed while the confirm
                // box was open. The hatchsolution and fastfillstatus checks are not repeated.
                Object customParam = this.getView().getFormShowParameter().getCustomParam("filltaskid");
                if (!HRObjectUtils.isEmpty(customParam) && customParam instanceof Long) {
                    FillTaskQueryService fillTaskQueryService = new FillTaskQueryService();
                    DynamicObject obj = fillTaskQueryService.queryFillTaskOrDetail((Long) customParam);
                    // 校验 数据填报任务状态
                    String billStatus = obj.getString("billstatus");
                    boolean flag = HRStringUtils.equals(billStatus, "A")
                            || HRStringUtils.equals(billStatus, "G")
                            || HRStringUtils.equals(billStatus, "F");
                    if (!flag) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("当前数据填报任务状态已发生变化，不可操作。", "GzReportExport_1",
                                        "sihc-soehrr-formplugin", new Object[0]));
                        return;
                    }
                }

                Object[] ids = selectedRows.getPrimaryKeyValues();
                FillTaskService fillTaskService =
                        ServiceFactory.getService(FillTaskService.class);
                // The task is flagged as modified after filling before the rows are removed.
                fillTaskService.updateIsModifyAfterFill((Long) customParam, true);
                GzReportService service = new GzReportService();
                ListView view = (ListView) this.getView();
                service.delete(ids, view.getBillFormId());
                // Refreshing drops the deleted rows from the view before the success tip is shown.
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。",
                        "GzReportDelete_1", "sihc-soehrr-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Builds the context for the current fill task and stores it under "gzreport_" + page id. The
     * task's execution-unit name is stored separately under "gzreport_exeunit" + page id.
     */
    private void setCache() {
        Map<String, String> map = Maps.newHashMapWithExpectedSize(4);
        Long fillTaskId = MaintainTalentDetailViewCommon.getFillTaskId(this.getView());
        // A task id of 0 means no task is bound, so nothing is cached and any earlier entries for
        // this page stay as they were.
        if (fillTaskId != 0) {
            map.put("filltask", String.valueOf(fillTaskId));
            DynamicObject obj =
                    ServiceFactory.getService(FillTaskQueryService.class)
                            .queryFillTaskOrDetail(fillTaskId);
            // The "collecttask" value comes from the task's "solution" field. All map values are
            // strings, because the import plugins cast them to String.
            map.put("collecttask", String.valueOf(obj.getLong("solution")));
            map.put("reportclassify",
                    String.valueOf(MaintainTalentDetailViewCommon.getReportClassifyId(this.getView())));
            map.put("entityId", ((ListView) this.getView()).getBillFormId());
            DistributeSessionlessCache cache =
                    CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache();
            // Keys include the page id, so two list pages open at the same time keep separate
            // entries.
            cache.put("gzreport_" + this.getView().getPageId(), map);
            cache.put("gzreport_exeunit" + this.getView().getPageId(),
                    obj.getDynamicObject("exeunit").getString("name"));
        }
    }

}
