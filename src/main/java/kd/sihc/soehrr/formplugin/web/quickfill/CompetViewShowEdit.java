/*
 * Lists the competition entries of the record whose id arrives in the "id" custom parameter, and
 * lets the user delete selected entries. afterCreateNewData fills the entry grid and stores the
 * fill task id in the page cache under "filltask". beforeDoOperation intercepts deleteentry,
 * checks the fill task's state, and asks for confirmation. confirmCallBack then performs the
 * deletion. Deletion therefore always runs as two steps: the cancelled operation, then the
 * confirmation callback. The callback reads the cached fill task id to flag the task as modified.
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

public class CompetViewShowEdit extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        Long id = this.getView().getFormShowParameter().getCustomParam("id");
        GzReportQueryService service = ServiceFactory.getService(GzReportQueryService.class);
        DynamicObjectCollection dynamicObjects = service.queryCompeteEntityById(id);
        if (!dynamicObjects.isEmpty()) {
            // Only the first row's fill task is cached; every later step uses this single value.
            this.getPageCache().put("filltask", String.valueOf(dynamicObjects.get(0).getLong("filltask")));
        }
        // If the first row's competeentity.id is 0, the grid stays empty; the fill task is cached
        // all the same, so a delete still checks its state.
        if (!dynamicObjects.isEmpty() && dynamicObjects.get(0).getLong("competeentity.id") == 0) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject object : dynamicObjects) {
            DynamicObject newObj = entryEntity.addNew();
            newObj.set("name", object.getString("name"));
            newObj.set("number", object.getString("number"));
            newObj.set("competeproject", object.getString("competeentity.competeproject"));
            newObj.set("competecategory", object.getString("competeentity.competecategory"));
            newObj.set("competeaward", object.getString("competeentity.competeaward"));
            // entryid keeps each grid row tied to its competition entity id, which is what the
            // delete callback sends to the service.
            newObj.set("entryid", object.getString("competeentity.id"));
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only deleteentry is intercepted; every other operation proceeds unchanged.
        if ("deleteentry".equals(operateKey)) {
            FillTaskQueryService fillTaskQueryService = new FillTaskQueryService();
            Long fillTaskId = Long.valueOf(this.getPageCache().get("filltask"));
            DynamicObject obj = fillTaskQueryService.queryFillTaskOrDetail(fillTaskId);
            String billStatus = obj.getString("billstatus");
            // Deletion continues only when the fill task's billstatus is "A", "G" or "F"; any
            // other status shows a tip and cancels.
            boolean flag = HRStringUtils.equals(billStatus, "A") || HRStringUtils.equals(billStatus, "G")
                    || HRStringUtils.equals(billStatus, "F");
            if (!flag) {
                this.getView().showTipNotification(ResManager.loadKDString("当前数据填报任务状态已发生变化，不可操作。", "GzReportExport_1", "sihc-soehrr-formplugin"));
                args.setCancel(true);
                return;
            }
            Long hatchSolution = obj.getLong("hatchsolution");
            // A nonzero hatchsolution on the fill task also blocks deletion.
            if (!hatchSolution.equals(0L)) {
                this.getView().showTipNotification(ResManager.loadKDString("抱歉，当前填报单位已进行下发，不允许维护明细数据。", "MaintainTalentDetailPlugin_7", "sihc-soehrr-formplugin"));
                args.setCancel(true);
                return;
            }

            EntryGrid entryGrid = this.getView().getControl("entryentity");
            // The prompt shows how many rows are selected, and the callback id "deleteentry"
            // routes the user's answer to confirmCallBack.
            this.getView().showConfirm(ResManager.loadKDString("删除选中的%s条数据后将无法恢复，确认删除？", "GzReportDelete_0", "sihc-soehrr-formplugin", new Object[]{entryGrid.getSelectRows().length}), MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
                    new ConfirmCallBackListener("deleteentry", this));
            // The original operation is always cancelled here, so rows are removed only through
            // the confirmation callback.
            args.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        String resultValue = messageBoxClosedEvent.getResultValue();
        // Any answer other than "Yes", or a different callback id, does nothing.
        if ("deleteentry".equals(callBackId) && "Yes".equals(resultValue)) {
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // With no rows selected, nothing is deleted and no notification is shown.
            if (ArrayUtils.isNotEmpty(selectRows)) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                List<Long> result = Lists.newArrayListWithCapacity(selectRows.length);
                for (int selectRow : selectRows) {
                    // Selected row indexes point into the entry collection, which maps each index
                    // to the entity id stored in entryid.
                    result.add(entryEntity.get(selectRow).getLong("entryid"));
                }
                GzReportService service = ServiceFactory.getService(GzReportService.class);
                boolean flag = service.deleteCompeteEntityById(result);
                // A false result stops here, so the fill task is not flagged and the page is not
                // refreshed.
                if (!flag) {
                    this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "CollectTaskPlugin_18", "sihc-soehrr-formplugin"));
                    return;
                }
                // The fill task is marked as modified after filling only when an id was cached
                // during load.
                if (StringUtils.isNotEmpty(this.getPageCache().get("filltask"))) {
                    String fillTaskId = this.getPageCache().get("filltask");
                    FillTaskService fillTaskService = ServiceFactory.getService(FillTaskService.class);
                    fillTaskService.updateIsModifyAfterFill(Long.parseLong(fillTaskId), true);
                }
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "GzReportDelete_1", "sihc-soehrr-formplugin"));
            }
        }
    }
}
