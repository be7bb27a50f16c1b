/*
 * Drives the cycle collection task list. It sorts rows by modification time, newest first. Before
 * a toolbar operation runs, it checks how many rows are selected and cancels the click when that
 * count is not allowed. A click on a task's number hyperlink loads the task through the shared
 * service. When that task is enabled or disabled, the click opens a scheme detail form in a new
 * main tab instead of the default handling.
 */
package kd.sihc.soehrr.formplugin.web.cyclecollecttask;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soebs.common.util.CommonListSelectCheck;
import kd.sihc.soehrr.business.domain.cyccollecttask.CycCollService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;
import kd.sihc.soehrr.common.constants.SoehrrProjectNameConstants;

//周期采集任务列表插件
public class CycCollectTaskListPlugin extends HRCoreBaseBillList implements CommonListSelectCheck {

    // 周期采集任务 业务处理类
    private CycCollService cycCollService = ServiceFactory.getService(CycCollService.class);



    // 以下是钩子方法
    @Override
    public void setFilter(SetFilterEvent evt) {
        /**
         * 设置默认排序字段
         */
        evt.setOrderBy("modifytime desc");
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        afterDoOperationEventArgs.getOperationResult();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operationKey = evt.getOperationKey();

        // For enablesave, more than one selected row shows a tip and cancels the click, while zero
        // or one row passes through unchanged.
        if ("enablesave".equals(operationKey)) {
            IListView view = (IListView) this.getView();
            ListSelectedRowCollection selectedRows = view.getSelectedRows();
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("仅支持单条数据操作。", "FillUnitPlanListPlugin_0", "sihc-soehrr-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        } else if (SoehrrProjectNameConstants.LIST_OP.contains(operationKey) || "disable".equals(operationKey)) {
            // For operations in LIST_OP and for disable, listSelectCountCheck gets the selected
            // rows, and a true result cancels the click.
            boolean isOver = listSelectCountCheck(this.getView(), evt, getSelectedRows());
            if (isOver) {
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if (HRStringUtils.equals("number", fieldName)) {
            //跳转详情页面
            IListView listView = (IListView) this.getView();
            // The focused row's key is cast to long, so the list's key must be numeric. The task
            // is then reloaded to read its enable value.
            long cycCollectTaskId = (long) listView.getFocusRowPkId();
            DynamicObject cycCollectTask = cycCollService.loadSingle(cycCollectTaskId);
            String enableStatus = cycCollectTask.getString("enable");
            // 启用或禁用状态下打开方案详情
            if("1".equals(enableStatus) || "0".equals(enableStatus)) {
                // Cancelling stops the default hyperlink handling so that only the detail tab
                // opens. Any other enable value falls through to the default behaviour.
                args.setCancel(true);
                showCycSchDetail(cycCollectTask);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
    }
    /**
     * 跳转方案界面(新页签显示)
     * @param cycCollectTask 周期采集任务
     */
    private void showCycSchDetail(DynamicObject cycCollectTask) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("soehrr_cyccollschdetail");
        // The page id joins the form id, the task key and the global session id. So each task gets
        // one tab per session, and clicking the same task again targets the same page id.
        formShowParameter.setPageId("soehrr_cyccollschdetail" + cycCollectTask.getPkValue() + RequestContext.get().getGlobalSessionId());
        // The caption is a localized prefix followed by the task's name.
        formShowParameter.setCaption(ResManager.loadKDString("周期采集方案-", "CycCollectTaskListPlugin_1", "sihc-soehrr-formplugin", new Object[]{ }) + cycCollectTask.getString("name"));
        // The detail form receives the task's key under the custom parameter "id".
        formShowParameter.setCustomParam("id", cycCollectTask.getPkValue());
        this.getView().showForm(formShowParameter);
    }

}
