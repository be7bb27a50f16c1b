/*
 * Edit form that lists the training entries for the id passed in the "id" custom param and deletes
 * the selected entries after confirmation. afterCreateNewData fills the entry grid and stores the
 * related fill task id in the page cache. beforeDoOperation reads that cached id to check the
 * task's status and hatch solution before a delete is allowed. The delete operation is always
 * cancelled and replaced by a confirm box. The actual removal happens in confirmCallBack, which
 * deletes by the stored entry ids, flags the fill task as modified and refreshes the view.
 */
package kd.sihc.soehrr.formplugin.web.quickfill;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.quickfill.GzReportService;
import kd.sihc.soehrr.business.queryservice.FillTaskQueryService;
import kd.sihc.soehrr.business.queryservice.GzReportQueryService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public class TrainViewShowEdit extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Long id = getView().getFormShowParameter().getCustomParam("id");
        GzReportQueryService service = ServiceFactory.getService(GzReportQueryService.class);
        DynamicObjectCollection dynamicObjects = service.queryTrainEntityById(id);
        if (!dynamicObjects.isEmpty()) {
            getPageCache().put("filltask", String.valueOf(dynamicObjects.get(0).getLong("filltask")));
        }
        // A first row whose training-entry id is 0 means there are no training entries. In that
        // case no rows are added; the fill task id is cached all the same.
        if (!dynamicObjects.isEmpty() && dynamicObjects.get(0).getLong("trainentity.id") == 0)  {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for(DynamicObject object : dynamicObjects) {
            DynamicObject newObj = entryEntity.addNew();
            newObj.set("name", object.getString("name"));
            newObj.set("number", object.getString("number"));
            newObj.set("trainproject", object.getString("trainentity.trainproject"));
            newObj.set("trainday", object.getString("trainentity.trainday"));
            newObj.set("trainclass", object.getString("trainentity.trainclass"));
            newObj.set("trainchannel", object.getString("trainentity.trainchannel"));
            newObj.set("abroadtrain", object.getString("trainentity.abroadtrain"));
            // The training-entry id is stored as text in entryid. confirmCallBack reads it back as
            // a long to delete by id.
            newObj.set("entryid", object.getString("trainentity.id"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("deleteentry".equals(operateKey)) {
            FillTaskQueryService fillTaskQueryService = new FillTaskQueryService();
            Long fillTaskId = Long.valueOf(getPageCache().get("filltask"));
            DynamicObject obj = fillTaskQueryService.queryFillTaskOrDetail(fillTaskId);
            String billStatus = obj.getString("billstatus");

            // Deletion is allowed only while the fill task's billstatus is A, G or F.
            boolean flag = HRStringUtils.equals(billStatus, "A") ||
                    HRStringUtils.equals(billStatus, "G") ||
                    HRStringUtils.equals(billStatus, "F");
            if (!flag) {
                getView().showTipNotification(ResManager.loadKDString("当前数据填报任务状态已发生变化，不可操作。",
                        "GzReportExport_1", "sihc-soehrr-formplugin"));
                args.setCancel(true);
                return;
            }
            Long hatchSolution = obj.getLong("hatchsolution");
            // A non-zero hatchsolution blocks the delete.
            if (!hatchSolution.equals(0L)) {
                getView().showTipNotification(ResManager.loadKDString("抱歉，当前填报单位已进行下发，不允许维护明细数据。", "MaintainTalentDetailPlugin_7", "sihc-soehrr-formplugin"));
                args.setCancel(true);
                return;
            }


            EntryGrid entryGrid = getView().getControl("entryentity");

            // The confirm text includes the number of selected rows, for example 3 selected rows
            // give "删除选中的3条数据…".
            getView().showConfirm(
                    ResManager.loadKDString("删除选中的%s条数据后将无法恢复，确认删除？", "GzReportDelete_0",
                            "sihc-soehrr-formplugin", entryGrid.getSelectRows().length), MessageBoxOptions.OKCancel,
                    ConfirmTypes.Delete, new ConfirmCallBackListener("deleteentry", this));
            // Cancelled on every path so the standard delete never runs. Removal waits for the
            // "deleteentry" confirm callback.
            args.setCancel(true);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        String resultValue = messageBoxClosedEvent.getResultValue();
        // Deletes only when the callback id is deleteentry and the user chose Yes. Nothing happens
        // if no rows are selected.
        if ("deleteentry".equals(callBackId) && "Yes".equals(resultValue)) {
            EntryGrid entryGrid = getView().getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (ArrayUtils.isNotEmpty(selectRows)) {
                DynamicObjectCollection entryEntity = this.getModel()
                                                                                    .getEntryEntity("entryentity");
                List<Long> result = Lists.newArrayListWithCapacity(selectRows.length);
                // Maps each selected grid row index to the training-entry id stored on that row.
                for (int selectRow : selectRows) {
                    result.add(entryEntity.get(selectRow).getLong("entryid"));
                }
                GzReportService service = ServiceFactory.getService(GzReportService.class);
                Boolean flag = service.deleteTrainEntityById(result);
                // A false result shows a stale-data error and returns without marking the task or
                // refreshing.
                if (!flag) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("数据已不存在，请刷新页面。", "CollectTaskPlugin_18",
                                    "sihc-soehrr-formplugin"));
                    return;
                }
                // Marks the fill task as modified after fill, only when a fill task id was cached.
                if (StringUtils.isNotEmpty(getPageCache().get("filltask"))) {
                    String fillTaskId = getPageCache().get("filltask");
                    FillTaskService fillTaskService = ServiceFactory.getService(FillTaskService.class);
                    fillTaskService.updateIsModifyAfterFill(Long.parseLong(fillTaskId), true);
                }
                getView().invokeOperation("refresh");
                getView().showSuccessNotification(
                        ResManager.loadKDString("删除成功。", "GzReportDelete_1", "sihc-soehrr-formplugin"));
            }
        }

    }
}
