/*
 * Hosts the trace page of one collect task as two tabs, each of which embeds a child form inside
 * its own tab container. registerListener subscribes to tab selection, and afterBindData activates
 * the current-trace tab. tabSelected then loads the list or the all-trace form for the chosen tab
 * and passes on the collectTaskId custom parameter.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskService;

/**
 *<p>任务跟踪页签表单插件</p>
 **/
public class TaskTraceViewPlugin extends AbstractFormPlugin implements TabSelectListener {

    @Override public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Tab tab = getControl("tabap");
        tab.activeTab("tabpageapcur");
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        final String subTabKey = tabSelectEvent.getTabKey();
        if (HRStringUtils.equals("tabpageapcur", subTabKey)) {
            showTaskTrack();
        }
        if (HRStringUtils.equals("tabpageapall", subTabKey)){
            showTaskAllTrack();
        }
    }

    private void showTaskTrack() {

        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("soehrr_tasktrace");
        listShowParameter.setFormId("bos_list");
        // InContainer with target tabpageapcur renders the list inside that tab rather than as a
        // new page.
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.getOpenStyle().setTargetKey("tabpageapcur");
        listShowParameter.setCustomParam("collectTaskId", this.getView().getFormShowParameter().getCustomParam("collectTaskId"));
        listShowParameter.setHasRight(true);
        // 查看页面状态
        String status = this.getPageCache().get("status");
        // A cached status of D or E passes status=view, which TaskTraceListPlugin reads in
        // beforeBindData to hide baritemap1 and baritemap2.
        if (!HRStringUtils.isEmpty(status) && ("D".equals(status) || "E".equals(status))){
            listShowParameter.setCustomParam("status","view"); // 查看状态
        }
        this.getView().showForm(listShowParameter);
    }

    private void showTaskAllTrack() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("soehrr_traceall");
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey("tabpageapall");
        Long collectTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("collectTaskId");
        // When no fill tasks have been issued for the collect task, the child form gets only the
        // "traceallblank" marker and no collectTaskId; otherwise it gets the id.
        boolean issuedOfFillTask = CollectTaskService.ins().isIssuedOfFillTaskByCtaskGen(collectTaskId);
        if (!issuedOfFillTask){
            formShowParameter.setCustomParam("traceallblank", "traceallblank");
        }else {
            formShowParameter.setCustomParam("collectTaskId", collectTaskId);
        }

        this.getView().showForm(formShowParameter);
    }

}
