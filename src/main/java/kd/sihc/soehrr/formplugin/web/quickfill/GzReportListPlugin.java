/*
 * List plugin for report rows. Rows are sorted by fill unit sort code, with the most recently
 * modified first. The "trainview" and "compeview" operations open a matching form as a modal
 * dialog for the focused row.
 */
package kd.sihc.soehrr.formplugin.web.quickfill;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class GzReportListPlugin extends HRDataBaseList {

    @Override
    public void setFilter(SetFilterEvent e) {
        e.setOrderBy("fillunit.sortcode asc,modifytime desc");// 添加排序
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("trainview".equals(operateKey)) {
            // The focused row's primary key is cast to Long, so these operations assume a row with
            // a Long key has focus.
            showDetailForm("soehrr_trainviewshow", (Long) this.getFocusRowPkId());
        }

        if ("compeview".equals(operateKey)) {
            showDetailForm("soehrr_competviewshow", (Long) this.getFocusRowPkId());
        }
    }

    private void showDetailForm(String formId, Long id) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        // The target form receives the row id through its "id" custom parameter.
        formShowParameter.setCustomParam("id", id);
        // 设置打开形式--弹出框
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }

}
