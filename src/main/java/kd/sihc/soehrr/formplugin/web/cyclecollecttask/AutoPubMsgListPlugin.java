/*
 * Lists the auto-collect publish records and opens the matching data collection task when a row's
 * hyperlink is clicked. setFilter limits the list to one cycle collect task when the opener passes
 * cycCollectTaskId, and always sorts the newest rows first. billListHyperLinkClick loads the
 * clicked record and refuses records whose genstatus is "0". Otherwise it finds the collect task
 * with the same number, runs checkPerm, and opens the task detail form in a new main tab.
 */
package kd.sihc.soehrr.formplugin.web.cyclecollecttask;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRCoreBaseBillList;
import kd.sihc.soehrr.business.application.report.CollectTaskApplicationService;

/**
 * 自动发布消息记录列表界面插件
 *
 */
public class AutoPubMsgListPlugin extends HRCoreBaseBillList {


    /**
     * 展示指定的周期采集任务下的发布记录
     */
    public void setFilter(SetFilterEvent evt) {
        // CycCollectSchDetailPlugin.clickActiveOrder sets this parameter when it embeds the list;
        // without it the list is not narrowed to one task.
        Object cycCollectTaskId = this.getView().getFormShowParameter().getCustomParam("cycCollectTaskId");
        if (Objects.nonNull(cycCollectTaskId)){
            QFilter filter = new QFilter("cyctask", "=", cycCollectTaskId);
            evt.getQFilters().add(filter);
            // With a task id, the main-org, data-permission and special data-permission filters
            // are all cleared, so only cyctask and any existing QFilters restrict the rows.
            evt.setMainOrgQFilter(null);
            evt.setDataPermQFilters(Collections.emptyList());
            evt.setSpecialDataPermQFilter(null);
        }
        // The sort order applies whether or not a task id was passed.
        evt.setOrderBy("createtime desc");
    }

    /**
     * 监听Hyperlink超链接被点击事件
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default hyperlink handling is cancelled because this method opens its own form
        // instead.
        args.setCancel(true);
        IListView listView = (IListView) this.getView();
        // 获取点中的业务对象ID
        long recordId = (long) listView.getFocusRowPkId();
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soehrr_autocollrecord");

        DynamicObject record = serviceHelper.loadSingle(recordId);
        String genstatus = record.getString("genstatus");
        if(HRStringUtils.equals("0",genstatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("生成失败的数据不支持跳转查看。", "AutoPubMsgListPlugin_0", "sihc-soehrr-formplugin", new Object[0]));
            return;
        }
        // The record is linked to its collect task by the shared number field, not by id.
        String number = record.getString("number");

        HRBaseServiceHelper hrBaseServiceHelper = new HRBaseServiceHelper("soehrr_collecttask");
        DynamicObject collectTask = hrBaseServiceHelper.loadDynamicObject(new QFilter("number", "=",number ));
        if (collectTask == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在，请刷新页面。", "CollectTaskPlugin_18", "sihc-soehrr-formplugin", new Object[0]));
            return;
        }
        if (!checkPerm(collectTask)) {
            getView().showErrorNotification(ResManager.loadKDString("无”数据采集任务“的“查询”权限，请联系管理员。",
                    "CollectTaskListPlugin_1", "sihc-soehrr-formplugin", new Object[0]));
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setFormId("soehrr_clcttaskdet");
        // The page id joins the form id, the task primary key and the global session id, so each
        // task gets its own page id within a session.
        formShowParameter.setPageId("soehrr_clcttaskdet" + collectTask.getPkValue() + RequestContext.get().getGlobalSessionId());
        formShowParameter.setCaption(ResManager.loadKDString("数据采集任务-", "CollectTaskListPlugin_0", "sihc-soehrr-formplugin", new Object[0]) + collectTask.getString("name"));
        formShowParameter.setCustomParam("id", collectTask.getPkValue());
        this.getView().showForm(formShowParameter);
    }

    /**
     * Runs two checks in order and returns false as soon as one fails. HR admin orgs are matched
     * against the task's disunit, and then the platform's permitted orgs against its org. An
     * all-org grant at either stage returns true at once and skips the rest. An empty result skips
     * its stage, so two empty results return true. Example: admin orgs [100, 200] with disunit 300
     * gives false; with disunit 200 the check moves on to org.
     */
    private boolean checkPerm(DynamicObject collectTaskInfo) {
        DynamicObject org= collectTaskInfo.getDynamicObject("org");
        DynamicObject disUnit= collectTaskInfo.getDynamicObject("disunit");
        CollectTaskApplicationService collectTaskApplicationService = new CollectTaskApplicationService();
        AuthorizedOrgResult userAdminOrgs = collectTaskApplicationService.getUserAdminOrgs("soehrr_collecttask", "disunit", getView().getFormShowParameter().getCheckRightAppId());
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), true);

        if (!HRObjectUtils.isEmpty(userAdminOrgs)) {
            if (userAdminOrgs.isHasAllOrgPerm()) {
                return true;
            }
            List<Long> hasPermOrgs = userAdminOrgs.getHasPermOrgs();
            if(!hasPermOrgs.contains(disUnit.getLong("id"))) {
                return false;
            }
        }

        if (!HRObjectUtils.isEmpty(userHasPermOrgs)) {
            if (userHasPermOrgs.hasAllOrgPerm()) {
                return true;
            }
            List<Long>  hasPermOrgs = userHasPermOrgs.getHasPermOrgs();
            if(!hasPermOrgs.contains(org.getLong("id"))) {
                return false;
            }
        }
        return true;
    }
}
