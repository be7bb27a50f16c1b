/*
 * Records cells that a user edits inside unlocked report areas as UserInputRecordDto entries in
 * the active sheet's cache. For each posted value it checks area membership and existing records,
 * and adds any new record tied to the current fill task. The sheet state is saved to the view once
 * at the end. Nothing happens unless the page cache flag holds the string "true".
 */
package kd.sihc.soehrr.business.listener.filltask;

import java.util.LinkedHashMap;

import kd.bos.form.IFormView;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.sdk.sihc.soehrr.common.filltask.UserInputRecordDto;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.DataTableManager;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.notify.ISpreadListener;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyEvent;

/**
 * @description 填报任务单元格修改监听：页面缓存 FillTaskUpdCellListener 为 true 时，把用户在填报区内修改的单元格记为手工填写记录
 */
public class FillTaskUpdCellListener implements ISpreadListener {

    private final SpreadModelParam spreadParam;

    public FillTaskUpdCellListener(SpreadModelParam spreadParam) {
        this.spreadParam = spreadParam;
    }

    @Override
    public void doBeforeNotify(NotifyEvent evt) {
        IFormView view = spreadParam.getView();
        // Any other value, a missing key included, skips recording.
        if (!"true".equals(view.getPageCache().get("FillTaskUpdCellListener"))) {
            return;
        }
        SheetManager sheetManager = (SheetManager) evt.getSource();
        DataTableManager table = sheetManager.getActiveDataTableManager();
        CacheObjInvoker invoker = table.getInvoker();
        // Taken from the form's current data entity and stored on each new record.
        long fillTaskId = view.getModel().getDataEntity().getLong("id");
        for (LinkedHashMap<String, Object> value : ((SpreadPostDataInfo) evt.getParam()).getValues()) {
            int row = (Integer) value.get("r");
            int col = (Integer) value.get("c");
            // Areas whose type is locked do not count, so edits in them are never recorded.
            boolean inFillArea = invoker.<AreaSettingDto>getAllEnableByEntityId(AreaSettingDto.ENTITY_ID).stream()
                    .anyMatch(area -> !area.getAreaSetting().getIsLock() && area.convert2Selector().contains(row, col));
            // Duplicates are found by row and column only, so a cell edited twice keeps one
            // record.
            boolean recorded = invoker.<UserInputRecordDto>getAllEnableByEntityId(UserInputRecordDto.ENTITY_ID).stream()
                    .anyMatch(record -> record.getRow() == row && record.getCol() == col);
            if (inFillArea && !recorded) {
                UserInputRecordDto record = new UserInputRecordDto(fillTaskId, table.getSheetName(), row, col);
                record.setReportId(table.getReportId());
                record.setRepEntryId(table.getRepEntryId());
                invoker.add(record);
            }
        }
        // Saved once after all posted values, even when nothing was added.
        sheetManager.setSheetCache(view);
    }
}
