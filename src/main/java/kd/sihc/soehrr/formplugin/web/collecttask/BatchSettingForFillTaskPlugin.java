/*
 * Backs the batch-setting dialog opened from the issue form: the user picks fill-in organisations,
 * a belong period and a data date range, and clicking btnsave returns these values to the parent
 * form. Custom params from the parent decide at bind time which fields are enabled or visible, and
 * when the period type is fixed it is kept in the page cache for the period F7 filter.
 * Organisation picks come back through the "fillunits" close callback and are appended to fillorg,
 * up to a 1000-row cap. Choosing a period fills both dates, and later date edits are checked so
 * the end date never falls before the start date.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soebs.common.util.ExcludeGeneratedReport;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskFormService;

/**
 * @description 新增下发-批量设置
 */
public class BatchSettingForFillTaskPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Loads the full organisation records for the ids returned by the fill-in organisation picker.
     */
    private static final HRBaseServiceHelper ADMINORG = HRBaseServiceHelper.create("haos_adminorghr");
    private static final CollectTaskFormService COLLECT_TASK_FORM_SERVICE = new CollectTaskFormService();

    @Override
    public void registerListener(EventObject eventObject) {
        // Registers this plugin as the F7 listener on both base-data fields, so beforeF7Select can
        // change either lookup before it opens.
        super.registerListener(eventObject);
        addClickListeners("btnsave");
        BasedataEdit fillOrg = this.getView().getControl("fillorg");
        fillOrg.addBeforeF7SelectListener(this);
        BasedataEdit belongPeriod = this.getView().getControl("belongperiod");
        belongPeriod.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Both samePeriod branches compare strings, so a missing or other value changes nothing.
        // The "true" branch is the only place periodTypeId is written to the page cache, which the
        // belongperiod F7 reads later.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 下发范围是否相同 为false所属期/开始时间/截止时间置灰
        if("false".equals(formShowParameter.getCustomParam("samePeriod"))){
            this.getView().setEnable(false, "belongperiod", "datastarttime", "dataendtime");
        }else if("true".equals(formShowParameter.getCustomParam("samePeriod"))){
            Long periodTypeId = (Long) formShowParameter.getCustomParam("periodtype");
            this.getPageCache().put("periodTypeId", String.valueOf(periodTypeId));
        }

        // 是否可按期间填报 为false所属期隐藏
        if (Boolean.FALSE == formShowParameter.getCustomParam("iscycrpt")){
            // Only the canonical Boolean.FALSE instance matches this reference comparison; a null
            // or absent param leaves the period visible.
            this.getView().setVisible(false, "belongperiod");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    /**
     * @description 回调事件
     */
    @Override
    @ExcludeGeneratedReport
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("fillunits".equals(closedCallBackEvent.getActionId())) { // 填报单位弹窗
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (null == returnData) {
                return;
            }
            // 填报单位 最多维护1000条
            DynamicObjectCollection fillOrg = (DynamicObjectCollection) this.getModel().getValue("fillorg");
            // 已有的填报单位不再重复添加
            List<Long> existOrgIds = fillOrg.stream().map(row -> row.getLong("fbasedataid.id")).collect(Collectors.toList());
            returnData.removeIf(row -> existOrgIds.contains(row.getPrimaryKeyValue()));
            // The cap counts rows already in fillorg plus the new picks. Example: 990 existing and
            // 25 picked gives a total of 1015, so 15 must go; the loop removes indices 10 to 24
            // and keeps the first 10 picks.
            int unitSize = fillOrg.size();
            int total = returnData.size() + unitSize;
            if (total > 1000) {
                ListSelectedRowCollection needRemoveList = new ListSelectedRowCollection();
                int needRemoveTotal = total - 1000;
                for (int i = returnData.size() - needRemoveTotal; i < returnData.size(); i++) {
                    needRemoveList.add(returnData.get(i));
                }
                returnData.removeAll(needRemoveList);
                this.getView().showTipNotification(ResManager.loadKDString("最多可选择1000条数据。", "CollectTaskPlugin_10", "sihc-soehrr-formplugin"));
            }
            // Reads fillorg again after the trim, then adds one row per loaded organisation,
            // storing it in fbasedataid. Existing rows are kept, so the grid grows by appending.
            List<Long> orgIds = returnData.stream().map(obj -> (Long) obj.getPrimaryKeyValue()).collect(Collectors.toList());
            DynamicObject[] orgs = ADMINORG.loadDynamicObjectArray(new QFilter("id", "in", orgIds).toArray());
            DynamicObjectCollection fillOrg1 = (DynamicObjectCollection) this.getModel().getValue("fillorg");
            for (DynamicObject obj : orgs) {
                DynamicObject dynamicObject = fillOrg1.addNew();
                dynamicObject.set("fbasedataid", obj);
            }
            this.getModel().setValue("fillorg", fillOrg1);
            this.getView().updateView("fillorg");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button bt = (Button) evt.getSource();
        String key = bt.getKey();
        if (key.equals("btnsave")) {
            Map<String, Object> returnData = new HashMap<String, Object>(16);
            returnData.put("fillorg", this.getModel().getValue("fillorg"));
            returnData.put("belongperiod", this.getModel().getValue("belongperiod"));
            returnData.put("datastarttime", this.getModel().getValue("datastarttime"));
            returnData.put("dataendtime", this.getModel().getValue("dataendtime"));
            // The dialog counts as empty only when there are no organisations and all three single
            // values are null. In that case null is returned, so the parent can tell that nothing
            // was set from a map of empty values.
            boolean nothingSet = ((DynamicObjectCollection) this.getModel().getValue("fillorg")).size() < 1 && null == this.getModel().getValue("belongperiod") && null == this.getModel().getValue("datastarttime") && null == this.getModel().getValue("dataendtime");
            if (nothingSet) {
                this.getView().returnDataToParent(null);
            } else {
                this.getView().returnDataToParent(returnData);
            }
            this.getView().close();
        }
    }

    /**
     * @description F7事件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        if ("fillorg".equals(propertyName)) {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The action id "fillunits" routes the picker's result into closedCallBack, where the
            // 1000-row cap and the append happen.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "fillunits"));
            formShowParameter.getListFilterParameter().setOrderBy("sortcode asc");
            formShowParameter.setCaption(ResManager.loadKDString("填报单位", "CollectTaskPlugin_1", "sihc-soehrr-formplugin"));
        } else if ("belongperiod".equals(propertyName)) {
            // Relies on beforeBindData having cached periodTypeId, which happens only when
            // samePeriod was "true"; with "false" this field is disabled.
            Long periodTypeId = Long.parseLong(this.getPageCache().get("periodTypeId"));
            beforeF7SelectEvent.setCustomQFilters(Collections.singletonList(new QFilter("periodtype", "=", periodTypeId)));
        }
    }

    /**
     * @description 开始时间和截止时间根据字段变化
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("belongperiod".equals(name)) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (HRObjectUtils.isEmpty(newValue)) {
                return;
            }
            DynamicObject belongPeriod = (DynamicObject) this.getModel().getValue("belongperiod");
            // Sets a flag for the duration of the two setValue calls below, so that checkTime
            // skips validation while the period writes both dates together; the flag is removed
            // after both are set.
            this.getPageCache().put("isChanging", "true");
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // Uses the year passed by the parent, or the current calendar year when none is given.
            // The period's start and end dates are each passed with that year to replaceYear.
            String year = (String) formShowParameter.getCustomParam("year");
            if (HRStringUtils.isEmpty(year)) {
                year = new SimpleDateFormat("yyyy").format(new Date());
            }
            Date startDate = belongPeriod.getDate("startdate");
            this.getModel().setValue("datastarttime", COLLECT_TASK_FORM_SERVICE.replaceYear(startDate, Integer.parseInt(year)));
            Date endDate = belongPeriod.getDate("enddate");
            this.getModel().setValue("dataendtime", COLLECT_TASK_FORM_SERVICE.replaceYear(endDate, Integer.parseInt(year)));
            this.getPageCache().remove("isChanging");
        }else if ("datastarttime".equals(name)) {
            // Validates first, then sets the end date's minimum. endTimeHandler still runs when
            // checkTime has just cleared the end date.
            checkTime();
            endTimeHandler();
        } else if ("dataendtime".equals(name)) {
            checkTime();
        }
    }

    // 结束时间最小值不得早于开始时间
    private void endTimeHandler() {
        // The minimum is set only when a start date exists. A cleared start date leaves the
        // previous minimum in place.
        if (null != this.getModel().getValue("datastarttime")) {
            DateTimeEdit endTime = this.getControl("dataendtime");
            endTime.setMinDate((Date) this.getModel().getValue("datastarttime"));
        }
    }

    // 结束时间不得早于开始时间
    @ExcludeGeneratedReport
    private boolean checkTime() {
        // Returns early while a period change is writing both dates.
        if (!HRObjectUtils.isEmpty(this.getPageCache().get("isChanging"))) {
            return true;
        }
        Date startTime = (Date) this.getModel().getValue("datastarttime");
        Date endTime = (Date) this.getModel().getValue("dataendtime");
        // The dates conflict only when both are set and start is strictly after end; equal dates
        // pass. On a conflict the end date is cleared rather than the start date.
        if (!HRObjectUtils.isEmpty(startTime) && !HRObjectUtils.isEmpty(endTime) && startTime.after(endTime)) {
            this.getView().showTipNotification(ResManager.loadKDString("“数据截止日期”应晚于或等于“数据开始日期”。", "CollectTaskPlugin_21", "sihc-soehrr-formplugin"));
            this.getModel().setValue("dataendtime", null);
            return false;
        }
        return true;
    }

    // 获取基础数据有查看权
    @ExcludeGeneratedReport
    private QFilter getUserAdminOrgsF74View(String entityNumber) {

        // Asks the hrcs data-permission service for the current user's data rule on the given
        // entity, scoped to the form's check-right app id. The result may be empty, and
        // openFillUnitsF7 treats an empty rule as no restriction.
        long userId = RequestContext.get().getCurrUserId();
        final String appId = this.getView().getFormShowParameter().getCheckRightAppId();
        QFilter dataRule = (QFilter)HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "getDataRule", new Object[] { userId, appId, entityNumber, "47150e89000000ac", null });
        return dataRule;
    }

    @ExcludeGeneratedReport
    private void openFillUnitsF7() {
        // Builds a multi-select list of haos_adminorghr records. It always limits the list to
        // current versions and leaves out organisations already in fillorg.
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("haos_adminorghr", true);
        showListForm.setFormId("bos_listf7");
        showListForm.setShowApproved(false);
        showListForm.setShowUsed(true);
        CloseCallBack callBack = new CloseCallBack(this, "fillUnits");
        showListForm.setCloseCallBack(callBack);
        final QFilter adminOrgFilter = getUserAdminOrgsF74View("soehrr_collecttask");
        final DynamicObjectCollection fillOrg = (DynamicObjectCollection)this.getModel().getValue("fillorg");
        List<Long> unitIds = new ArrayList<>(0);
        if(fillOrg.size() > 0){
            unitIds = fillOrg.stream().map(dynamicObject -> dynamicObject.getLong("fbasedataid_id")).collect(Collectors.toList());
        }
        if (!HRObjectUtils.isEmpty(adminOrgFilter)) {
            // Takes only the permission rule's value as an id list and ANDs it with the
            // current-version and exclusion conditions.
            QFilter orgFilter = new QFilter("id", "in", adminOrgFilter.getValue()).and("iscurrentversion", "=","1");
            if(unitIds.size() > 0){
                QFilter unitIdsFilter = new QFilter("id", "not in", unitIds);
                showListForm.getListFilterParameter().setFilter(orgFilter.and(unitIdsFilter));
            }else{
                showListForm.getListFilterParameter().setFilter(orgFilter);
            }
        } else if(unitIds.size() > 0) {
            showListForm.getListFilterParameter().setFilter(new QFilter("id", "not in", unitIds).and("iscurrentversion", "=","1"));
        }else{
            showListForm.getListFilterParameter().setFilter(new QFilter("iscurrentversion", "=","1"));
        }
        showListForm.setCaption("填报单位");
        getView().showForm(showListForm);
    }


}
