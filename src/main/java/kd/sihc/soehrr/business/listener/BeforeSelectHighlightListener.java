/*
 * Before a selection is handled, finds the first enabled report area in the sheet cache whose
 * range contains the selection's start cell. It then asks the client spreadsheet control to
 * highlight that area's point.
 */
package kd.sihc.soehrr.business.listener;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.sdk.sihc.soehrr.common.report.dto.AreaSettingDto;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadSelector;
import kd.sdk.sihc.soehrr.common.spread.notify.ISpreadListener;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyEvent;

/**
 * @description 选中单元格前：高亮其所在的报表区域，不在区域内时取消高亮
 */
public class BeforeSelectHighlightListener implements ISpreadListener {

    private final IFormView view;
    private final String spreadKey;

    public BeforeSelectHighlightListener(IFormView view, String spreadKey) {
        this.view = view;
        this.spreadKey = spreadKey;
    }

    @Override
    public void doBeforeNotify(NotifyEvent evt) {
        SheetManager sheetManager = SheetManager.getSheetFromView(view);
        SpreadSelector selector = (SpreadSelector) evt.getParam();
        // Without a sheet manager or invoker nothing is sent, so the current highlight stays.
        if (sheetManager == null || sheetManager.getInvoker() == null) {
            return;
        }
        // Only the start row and column are tested; when areas overlap, the first in the invoker's
        // order wins.
        String areaPoint = sheetManager.getInvoker().<AreaSettingDto>getAllEnableByEntityId(AreaSettingDto.ENTITY_ID).stream()
                .filter(area -> area.convert2Selector().contains(selector.getStartRow(), selector.getStartCol()))
                .map(AreaSettingDto::getAreaPoint).findFirst().orElse(null);
        // A null point is sent when no area matches.
        view.getService(IClientViewProxy.class).invokeControlMethod(spreadKey, "highlight", areaPoint);
    }
}
