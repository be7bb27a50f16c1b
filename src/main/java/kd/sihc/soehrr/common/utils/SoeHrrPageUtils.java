/*
 * Switches a saved record's page to edit state after an operation.
 */
package kd.sihc.soehrr.common.utils;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;

/**
 * @description 页面工具
 */
public class SoeHrrPageUtils {

    /**
     * 操作后保持页面为编辑状态（未保存的新单据除外）
     */
    public static void setViewEditAfterOperation(IFormView view) {
        if (view.getFormShowParameter() instanceof BaseShowParameter) {
            BaseShowParameter parameter = (BaseShowParameter) view.getFormShowParameter();
            // The pkId check skips new records not yet saved, and pages already in edit state are
            // left alone.
            if (parameter.getPkId() != null && parameter.getStatus() != OperationStatus.EDIT) {
                parameter.setStatus(OperationStatus.EDIT);
                // Writes the changed parameter back to the view's cache so the new status is kept
                // beyond this call.
                view.cacheFormShowParameter();
            }
        }
    }
}
