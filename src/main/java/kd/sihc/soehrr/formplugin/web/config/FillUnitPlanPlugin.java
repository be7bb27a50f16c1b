/*
 * Edit-form logic for a fill-unit plan whose entry rows ("entryentity") each hold an execution
 * unit, substitute units, message recipients and a message role. On save, it checks each row's
 * execution unit against the units the current user may access, which an HR permission service
 * returns. The recipient and substitute-unit F7 pickers return through closedCallBack. There the
 * selection is capped, the chosen records are reloaded and written into the first selected grid
 * row, or without one into the row the picker was opened from. The grid's row selection is shared state that the callbacks read to find the row to change;
 * the property handlers change the edited row. Copying a plan renames it and clears its report
 * classification.
 */
package kd.sihc.soehrr.formplugin.web.config;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.model.DimValueResult;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sihc.soehrr.business.queryservice.FillUnitPalnQueryService;

/**
 * @description 填报单位方案
 */
public class FillUnitPlanPlugin extends HRDataBaseEdit implements UploadListener, BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(FillUnitPlanPlugin.class);
    /**
     * Loads full employee records for the recipients picked in the msgnotifier picker.
     */
    private static final HRBaseServiceHelper hrpiemployee = new HRBaseServiceHelper("hrpi_employeef7query");
    /**
     * Loads full soehrr_insteadunit records for the units picked in the insteadunit picker.
     */
    private static final HRBaseServiceHelper soehrrinsteadunit = new HRBaseServiceHelper("soehrr_insteadunit");

    /**
     * Loads a plan by primary key for copying and builds the role picker parameter.
     */
    private final FillUnitPalnQueryService fillUnitPalnQueryService = new FillUnitPalnQueryService();

    /**
     * Registers this plugin as the before-F7 listener for three basedata fields; each key must
     * match a branch in beforeF7Select or its picker is left unchanged.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 消息接受人
        BasedataEdit msgnotifier = getView().getControl("msgnotifier");
        msgnotifier.addBeforeF7SelectListener(this);
        // 被代填单位
        BasedataEdit insteadunit = getView().getControl("insteadunit");
        insteadunit.addBeforeF7SelectListener(this);
        //消息接收（岗位/角色）
        BasedataEdit msgNotifyRole = getView().getControl("msgnotifyrole");
        msgNotifyRole.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Save is allowed only when the permission result covers all units, or when every row's
        // execution unit is among the permitted ids. Example: permitted {"100","200"}, rows with
        // units 100 and 300 → 300 is not found → error shown, save cancelled.
        if (HRStringUtils.equals("save", operateKey)) {
            String appId = this.getView().getFormShowParameter().getCheckRightAppId();
            LOG.info("FillUnitPlanPlugin.beforeDoOperation getEntityDimValue appId: {}", appId);
            // 获取有权限的业务单元
            DimValueResult result = (DimValueResult) HRMServiceHelper.invokeBizService("hrmp", "hrcs", "IHRCSBizDataPermissionService",
                    "getEntityDimValue", new Object[]{
                            RequestContext.get().getCurrUserId(), appId, "soehrr_fillunitplan", "47150e89000000ac", "fillunits"});
            if (!result.isAll()) {
                Set<String> hasPermOrgs = result.getDimValueIds();
                // Permitted ids arrive as strings, so they are parsed to Long to let contains()
                // match the Long unit ids read from the rows.
                List<Long> ids = hasPermOrgs.stream().map(Long::parseLong).collect(Collectors.toList());
                // With no entry rows the list is empty, nothing is checked, and save proceeds.
                List<Long> fillUnits = getModel().getEntryEntity("entryentity").stream().map(i -> i.getLong("exeunit.id")).collect(Collectors.toList());
                for (Long fillUnit : fillUnits) {
                    if (!ids.contains(fillUnit)) {
                        getView().showErrorNotification(ResManager.loadKDString("无”填报单位方案“的“保存”权限，请联系管理员。", "FillUnitPlanPlugin_2", "sihc-soehrr-formplugin"));
                        args.setCancel(true);
                        // Stops at the first unit outside the permitted set, so only one error is
                        // shown.
                        break;
                    }
                }
            }
        } else if ("setmsgnotifyroles".equals(operateKey)) {
            //设置消息接收角色
            //1.取出选中行数据
            args.setCancel(true);//取消当前操作
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // Without a selected row there is nowhere to put the role, so the picker is not
            // opened.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "FillUnitPlanPlugin_4", "sihc-soehrr-formplugin"));
                return;
            }
            //2.加载F7模板
            this.getView().showForm(fillUnitPalnQueryService.getPermRoleF7(this));
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        BaseShowParameter baseShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        DynamicObject obj = fillUnitPalnQueryService.queryOne(baseShowParameter.getPkId());
        // The copy's name is the source record's stored name run through the localized "%s-复制"
        // pattern, e.g. "Plan A" becomes "Plan A-复制".
        String copyName = String.format(Locale.ROOT, ResManager.loadKDString("%s-复制", "FillUnitPlanPlugin_0", "sihc-soehrr-business"), obj.getString("name"));
        this.getModel().setValue("name", copyName);
        // Marks the form's show parameter as opened by copy.
        this.getView().getFormShowParameter().setCustomParam("copy", "1");
        DynamicObjectCollection reportclassify = this.getModel().getDataEntity(true).getDynamicObjectCollection("reportclassify");
        // Report classification rows are not carried into the copy.
        reportclassify.clear();
    }


    /**
     * 构建F7展示参数
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Dispatches on the field key registered in registerListener; other fields pass through
        // untouched.
        String propertyName = beforeF7SelectEvent.getProperty().getName();
        if ("msgnotifier".equals(propertyName)) {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The callback id routes the picked rows to closedCallBack, where the ten-recipient
            // limit is applied.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "msgnotifier"));
            List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
            // Removes any preset filter whose value is null so the picker is not narrowed by an
            // empty condition.
            customQFilters.removeIf(filter -> null == filter.getValue());
        } else if ("insteadunit".equals(propertyName)) {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Collects the substitute units already set on every entry row, the current one
            // included. The picker then hides them, so each unit can appear in only one row.
            List<Long> usedUnitIds = getModel().getEntryEntity("entryentity").stream().flatMap(dynamicObject -> dynamicObject.getDynamicObjectCollection("insteadunit").stream())
                    .map(dynamicObject -> dynamicObject.getLong("fbasedataid_id")).collect(Collectors.toList());
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id", "not in", usedUnitIds));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "insteadunit"));
        } else if ("msgnotifyrole".equals(propertyName)) {
            //消息接收（岗位/角色）
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The role picker allows one choice, which closedCallBack later copies to all selected
            // rows.
            formShowParameter.setMultiSelect(false);
            formShowParameter.setShowUsed(true);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("msgnotifier".equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // A null result means the picker closed without a selection, so the row is left
            // unchanged.
            if (returnData == null) {
                return;
            }
            // Keeps the first ten picks by dropping the rest. Example: 13 returned →
            // needRemoveTotal 3 → i runs 10..12 → those three are removed.
            if (returnData.size() > 10) {
                ListSelectedRowCollection needRemoveList = new ListSelectedRowCollection();
                int needRemoveTotal = returnData.size() - 10;
                for (int i = returnData.size() - needRemoveTotal; i < returnData.size(); i++) {
                    needRemoveList.add(returnData.get(i));
                }
                returnData.removeAll(needRemoveList);
                this.getView().showTipNotification(ResManager.loadKDString("最多可以选择10位接收人。", "FillUnitPlanPlugin_1", "sihc-soehrr-formplugin"));
            }
            // Primary keys are cast to Long, so the picker's rows must carry Long keys.
            List<Long> employeeIds = returnData.stream().map(obj -> (Long) obj.getPrimaryKeyValue()).collect(Collectors.toList());
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // Without a selected row, the row the picker was opened from takes the selection.
            if (selectRows.length == 0) {
                selectRows = new int[]{this.getModel().getEntryCurrentRowIndex("entryentity")};
            }
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // Writes only into the first selected grid row.
            DynamicObjectCollection msgnotifier = entryentity.get(selectRows[0]).getDynamicObjectCollection("msgnotifier");
            DynamicObject[] employees = hrpiemployee.loadDynamicObjectArray(new QFilter("id", "in", employeeIds).toArray());
            // Cleared before refilling, so the new selection replaces the old recipients instead
            // of adding to them.
            msgnotifier.clear();
            Arrays.stream(employees).forEach(dynamicObject -> {
                DynamicObject obj = msgnotifier.addNew();
                // Each multi-basedata item keeps the referenced record under fbasedataid.
                obj.set("fbasedataid", dynamicObject);
            });
            // Refreshes the grid so the rewritten collection is shown.
            this.getView().updateView("entryentity");
        }
        if ("insteadunit".equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            // Same tail trimming with a limit of 1000. Example: 1005 returned → indices 1000..1004
            // are removed.
            if (returnData.size() > 1000) {
                ListSelectedRowCollection needRemoveList = new ListSelectedRowCollection();
                int needRemoveTotal = returnData.size() - 1000;
                for (int i = returnData.size() - needRemoveTotal; i < returnData.size(); i++) {
                    needRemoveList.add(returnData.get(i));
                }
                returnData.removeAll(needRemoveList);
                this.getView().showTipNotification(ResManager.loadKDString("最多可选择1000条数据。", "FillUnitPlanPlugin_3", "sihc-soehrr-formplugin"));
            }
            List<Long> ids = returnData.stream().map(obj -> (Long) obj.getPrimaryKeyValue()).collect(Collectors.toList());
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                selectRows = new int[]{this.getModel().getEntryCurrentRowIndex("entryentity")};
            }
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            DynamicObjectCollection insteadunit = entryentity.get(selectRows[0]).getDynamicObjectCollection("insteadunit");
            DynamicObject[] insteadunits = soehrrinsteadunit.loadDynamicObjectArray(new QFilter("id", "in", ids).toArray());
            insteadunit.clear();
            Arrays.stream(insteadunits).forEach(dynamicObject -> {
                DynamicObject obj = insteadunit.addNew();
                obj.set("fbasedataid", dynamicObject);
            });
            // isinsteadtask follows whether the row now has any substitute unit: true for one or
            // more, false for none.
            if (insteadunit.size() > 0) {
                this.getModel().setValue("isinsteadtask", Boolean.TRUE, selectRows[0]);
            } else {
                this.getModel().setValue("isinsteadtask", Boolean.FALSE, selectRows[0]);
            }
            this.getView().updateView("entryentity");
        } else if ("setmsgnotifyroles".equals(closedCallBackEvent.getActionId())) {
            ListSelectedRowCollection returnDataCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // A null or empty result means no role was chosen.
            if (HRCollUtil.isEmpty(returnDataCollection)) {
                return;
            }
            // The role picker is single-select, so only the first returned row is used.
            ListSelectedRow selectedRow = returnDataCollection.get(0);
            //为选中行设置消息接收角色
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // The selection is read again at close time, because rows may have changed while the
            // picker was open.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "FillUnitPlanPlugin_4", "sihc-soehrr-formplugin"));
                return;
            }
            for (int index = 0; index < selectRows.length; index++) {
                // Writes the same role key into each selected row by its index.
                this.getModel().setValue("msgnotifyrole", selectedRow.getPrimaryKeyValue(),selectRows[index]);
            }
            this.getView().updateView("entryentity");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Direct edits of the substitute units are also capped at 1000. Above that, the previous
        // value is put back on the edited row.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if ("insteadunit".equals(name)) {
            MulBasedataDynamicObjectCollection newValue = (MulBasedataDynamicObjectCollection) e.getChangeSet()[0].getNewValue();
            if (newValue != null && newValue.size() > 0) {
                if (newValue.size() > 1000) {
                    this.getView().showTipNotification(ResManager.loadKDString("最多可选择1000条数据。", "FillUnitPlanPlugin_3", "sihc-soehrr-formplugin"));
                    // Putting back the previous value sets the flag from that value.
                    this.getModel().setValue("insteadunit", e.getChangeSet()[0].getOldValue(), rowIndex);
                } else {
                    this.getModel().setValue("isinsteadtask", Boolean.TRUE, rowIndex);
                }
            } else {
                this.getModel().setValue("isinsteadtask", Boolean.FALSE, rowIndex);
            }
        } else if (HRStringUtils.equals(name, "msgnotifier")) {
            MulBasedataDynamicObjectCollection newValue = (MulBasedataDynamicObjectCollection) e.getChangeSet()[0].getNewValue();
            // More than ten recipients shows the limit tip and puts back the previous recipients
            // on the edited row.
            if (newValue.size() > 10) {
                this.getView().showTipNotification(ResManager.loadKDString("最多可以选择10位接收人。", "FillUnitPlanPlugin_1", "sihc-soehrr-formplugin"));
                this.getModel().setValue("msgnotifier", e.getChangeSet()[0].getOldValue(), rowIndex);
            }


        }
    }

}
