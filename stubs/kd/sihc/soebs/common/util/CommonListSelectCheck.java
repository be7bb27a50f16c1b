/*
 * Stand-in for the sibling roster app's list selection check: with no row selected, it tells the
 * user to select one and cancels the operation or the click; it answers whether it cancelled.
 */
package kd.sihc.soebs.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;

public interface CommonListSelectCheck {

    default boolean listSelectCountCheck(IFormView view, BeforeDoOperationEventArgs args, ListSelectedRowCollection rows) {
        boolean none = noneSelected(view, rows);
        if (none) {
            args.setCancel(true);
        }
        return none;
    }

    default boolean listSelectCountCheck(IFormView view, BeforeItemClickEvent evt, ListSelectedRowCollection rows) {
        boolean none = noneSelected(view, rows);
        if (none) {
            evt.setCancel(true);
        }
        return none;
    }

    private static boolean noneSelected(IFormView view, ListSelectedRowCollection rows) {
        if (rows == null || rows.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "CommonListSelectCheck_0", "sihc-soebs-common"));
            return true;
        }
        return false;
    }
}
