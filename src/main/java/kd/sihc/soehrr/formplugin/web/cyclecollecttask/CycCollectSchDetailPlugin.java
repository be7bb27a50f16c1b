/*
 * Shows a cycle collect scheme's detail page for the id the opener passes. initPage loads the
 * scheme, fills name, times and status, and switches panels and toolbar buttons by the enable
 * value. Two clickable tabs load either a read-only scheme form or the auto-collect record list
 * into the shared flex_def container. Operations hook in at several points: donothing_enable
 * passes the id to the operation and re-runs initPage on success. donothing_edit opens an edit
 * modal whose close callback refreshes the view. donothing_refresh clears the enable-success flag
 * before refreshing.
 */
package kd.sihc.soehrr.formplugin.web.cyclecollecttask;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sihc.soehrr.business.domain.cyccollecttask.CycCollService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

/**
 * 《周期采集方案详情信息》界面插件
 */
public class CycCollectSchDetailPlugin extends AbstractFormPlugin {
    /**
     * Tab keys end in a digit, and click parses that digit as the tab index.
     */
    private static final String FLEX_ACTIVE_0 = "flexactive0";
    private static final String FLEX_ACTIVE_1 = "flexactive1";
    /**
     * The two payloads are pushed as cstyles control metadata, one for the selected tab and one
     * for the others.
     */
    private static final String ACTIVE_SELECT_STYLE = "eyJ0eXBlIjowLCJjb250ZW50IjoiJHtcbiAgICAgIGJhY2tncm91bmQ6IHZhcigtLXRoZW1lLWNvbG9yLWxldmVsMSk7XG4gICAgICBjb2xvcjogdmFyKC0tdGhlbWUtY29sb3IpO1xufVxuJCBbaWRePVwibGFiY2lyY2xlXCJde1xuICAgICAgYmFja2dyb3VuZDogJ3RoZW1lQ29sb3InICFpbXBvcnRhbnQ7XG4gICAgICBoZWlnaHQ6MTRweCAhaW1wb3J0YW50O1xuICAgICAgd2lkdGg6MTRweCAhaW1wb3J0YW50O1xufSJ9";
    private static final String ACTIVE_STYLE = "eyJ0eXBlIjowLCJjb250ZW50IjoiJDpob3ZlcntcbiAgICAgYmFja2dyb3VuZDogdmFyKC0tdGhlbWUtY29sb3ItbGV2ZWwxKTtcbiAgICAgY29sb3I6IHZhcigtLXRoZW1lLWNvbG9yKTtcbn0ifQ==";
    /**
     * The service is used to load the scheme record by id in initPage and before opening the edit
     * modal.
     */
    private CycCollService cycCollService = ServiceFactory.getService(CycCollService.class);
    /**
     * registerListener
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Both tab panels must be registered here, or click is never raised for them.
        this.addClickListeners(FLEX_ACTIVE_0,FLEX_ACTIVE_1);
    }

    /**
     * beforeBindData
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // isEnable may be absent; the success tip appears only when it is exactly true.
        Boolean isEnable = (Boolean) this.getView().getFormShowParameter().getCustomParam("isEnable");
        if (Objects.nonNull(isEnable) && isEnable) {
            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "CycCollectSchDetailPlugin_0", "sihc-soehrr-formplugin", new Object[0]));
        }
        this.initPage();
    }

    /**
     * beforeDoOperation
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("donothing_enable".equals(operateKey)) {
            // The id must be present. It is handed to the operation as a string variable named
            // cycCollectTaskId.
            long cycCollectTaskId = (long) this.getView().getFormShowParameter().getCustomParam("id");
            formOperate.getOption().setVariableValue("cycCollectTaskId", String.valueOf(cycCollectTaskId));
        }
    }

    /**
     * after do operate.
     *
     * @param afterDoOperationEventArgs the after do operation event args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if ("donothing_refresh".equals(operateKey)) {
            // Clearing isEnable before updateView keeps a refresh from repeating the
            // enable-success tip shown in beforeBindData.
            this.getView().getFormShowParameter().setCustomParam("isEnable", null);
            this.getView().updateView();
        }
        // The page is rebuilt only when a result exists and reports success.
        if ("donothing_enable".equals(operateKey) && operationResult != null && operationResult.isSuccess()) {
            this.initPage();
        }
        if ("donothing_edit".equals(operateKey)) {
            long cycCollectTaskId = (long) this.getView().getFormShowParameter().getCustomParam("id");
            // 以编辑状态打开周期采集方案
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setFormId("soehrr_cyccollecttask");
            baseShowParameter.setStatus(OperationStatus.EDIT);
            baseShowParameter.setPkId(cycCollectTaskId);
            baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // soursepage tells the opened scheme form which page launched it.
            baseShowParameter.setCustomParam("soursepage", "soehrr_cyccollschdetail");
            // The action id given here is the one closedCallBack matches to trigger a refresh.
            baseShowParameter.setCloseCallBack(new CloseCallBack(this, "soehrr_cyccollecttask_close"));
            //将数据查询出来
            DynamicObject cycCollectTask = cycCollService.queryOne(cycCollectTaskId);
            baseShowParameter.setCaption(ResManager.loadKDString("周期采集方案-", "CycCollectSchDetailPlugin_1",
                    "sihc-soehrr-formplugin", new Object[0]) + cycCollectTask.getString("name"));
            this.getView().showForm(baseShowParameter);
        }
    }

    /**
     * closedCallBack
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        //执行刷新操作
        if (HRStringUtils.equals("soehrr_cyccollecttask_close",closedCallBackEvent.getActionId())){
            this.getView().updateView();
        }
    }

    /**
     * click
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Only the last character is parsed, so this works for single-digit suffixes such as
        // flexactive0 and flexactive1.
        if (key.contains("flexactive")) {
            int index = Integer.parseInt(key.substring(key.length() - 1));
            clickActiveOrder(index);
        }
    }

    /**
     * Both starttime and disabledate are filled from modifytime; the status decides which panel is
     * visible.
     */
    private void initPage() {
        long cycCollectTaskId = (long) this.getView().getFormShowParameter().getCustomParam("id");
        DynamicObject cycCollectTask = cycCollService.queryOne(cycCollectTaskId);
        // 修改时间
        Date modifyTime = cycCollectTask.getDate("modifytime");
        // 状态
        String status = cycCollectTask.getString("enable");
        // 名称
        this.getModel().setValue("name", cycCollectTask.getString("name"));
        // 开始和禁用时间
        this.getModel().setValue("starttime", modifyTime);
        this.getModel().setValue("disabledate", modifyTime);
        // 状态
        this.getModel().setValue("enable", status);
        // 默认显示第一个页签
        this.clickActiveOrder(0);

        // Status "1" shows only the start-time panel and refresh. Status "0" shows the
        // disable-date panel with modify, enable and refresh. Any other value leaves visibility
        // unchanged.
        if ("1".equals(status)) {
            this.getView().setVisible(true, "starttimeflexpanelap", "bar_refresh");
            this.getView().setVisible(false, "disabledatflexpanelap", "bar_modify", "bar_enable");
        } else if ("0".equals(status)) {
            this.getView().setVisible(true, "disabledatflexpanelap", "bar_modify", "bar_enable", "bar_refresh");
            this.getView().setVisible(false, "starttimeflexpanelap");
        }
    }

    /**
     * All tabs are first reset to ACTIVE_STYLE, then the chosen one gets ACTIVE_SELECT_STYLE, so
     * only one tab looks selected. The loop bound of 2 covers both tab keys. Both tabs load their
     * form into the same flex_def container.
     */
    private void clickActiveOrder(int order) {
        Map<String, Object> selectedStyle = new HashMap<>(3);
        Map<String, Object> style = new HashMap<>(3);
        selectedStyle.put("cstyles", ACTIVE_SELECT_STYLE);
        style.put("cstyles", ACTIVE_STYLE);
        for (int index = 0; index < 2; index++) {
            this.getView().updateControlMetadata("flexactive" + index, style);
        }
        this.getView().updateControlMetadata("flexactive" + order, selectedStyle);
        if (order == 0) {
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setFormId("soehrr_cyccollecttaskv");
            baseShowParameter.setStatus(OperationStatus.VIEW);
            baseShowParameter.setPkId(this.getView().getFormShowParameter().getCustomParam("id"));
            baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            baseShowParameter.getOpenStyle().setTargetKey("flex_def");
            // Only the presence of hasRight is checked, so any non-null value, even false, sets
            // hasRight to true.
            if (Objects.nonNull(this.getView().getFormShowParameter().getCustomParam("hasRight"))) {
                baseShowParameter.setHasRight(true);
            }
            this.getView().showForm(baseShowParameter);
        } else if (order == 1) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setBillFormId("soehrr_autocollrecord");
            listShowParameter.setFormId("bos_list");
            listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            listShowParameter.getOpenStyle().setTargetKey("flex_def");
            // AutoPubMsgListPlugin.setFilter reads this id to limit the list to this scheme's
            // records and drop its permission filters.
            listShowParameter.setCustomParam("cycCollectTaskId", this.getView().getFormShowParameter().getCustomParam("id"));
            // Unlike the view tab, the record list is always opened with hasRight set to true.
            listShowParameter.setHasRight(true);
            this.getView().showForm(listShowParameter);
        }
    }
}
