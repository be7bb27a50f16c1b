/*
 * Edits the reverse-check setup for a report and hands the result back to the parent page. The
 * data comes either from a compressed ReverseCheckDto passed as a custom parameter, or from single
 * parameters such as id, repentryid, reportclassify and datastrategy. The field entry can be
 * filled in two ways: from a report-field picker filtered by the data strategy's business object,
 * or by copying the entries of an existing reverse check through an import dialog. The results
 * come back through close callbacks keyed by action id. On save the entries are checked, cleared
 * if reverse check is off, and returned to the parent, and then the page closes. The isstartcheck
 * switch shows one of two panels.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl.reverse;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sdk.sihc.soehrr.common.report.dto.ReverseCheckDto;
import kd.sdk.sihc.soehrr.common.util.GzipTools;
import kd.sdk.sihc.soehrr.common.util.MapInitHelper;
import kd.sihc.soehrr.business.domain.reversecheck.ReverseCheckService;
import kd.sihc.soehrr.business.domain.sysstrategy.DataStrategyService;

/**
 * @Description 反查编辑插件
 */
public class ReverseCheckEdit extends HRDataBaseEdit {


    /**
     * When the DTO parameter is present, it is decompressed and replaces the new data entity. Its
     * report id goes into the page cache (initData puts the "id" parameter there otherwise), and
     * showImportDialog later reads it from there as "reportconfid".
     */
    @Override
    public void createNewData(BizDataEventArgs eventObject) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        if (Objects.nonNull(parameter.getCustomParam(ReverseCheckDto.class.getName()))) {
            ReverseCheckDto reverseCheckDto = (ReverseCheckDto) GzipTools.deSerializedBytes(parameter.getCustomParam(ReverseCheckDto.class.getName()));
            eventObject.setDataEntity(reverseCheckDto.convertDynamicObject());
            getPageCache().put("reportconfid", Long.toString(reverseCheckDto.getReportId()));
        }
    }

    /**
     * Fills the model from single parameters only when no DTO was passed, so data already set in
     * createNewData is not overwritten.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        if (Objects.isNull(parameter.getCustomParam(ReverseCheckDto.class.getName()))) {
            initData();
        }
    }

    /**
     * 初始化数据
     */
    private void initData() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        this.getModel().setValue("reportconfid", parameter.getCustomParam("id"));
        getPageCache().put("reportconfid", Objects.toString(parameter.getCustomParam("id"), null));
        this.getModel().setValue("repentryid", parameter.getCustomParam("repentryid"));
        this.getModel().setValue("reportclassify", parameter.getCustomParam("reportclassify"));
        this.getModel().setValue("datastrategy", parameter.getCustomParam("datastrategy"));
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // 保存操作校验
        if (operateKey.equals("save_donothing") && HRStringUtils.equals(this.getModel().getDataEntity().getString("isstartcheck"), "true")) {
            // 是否存在反查字段
            DynamicObjectCollection fieldEntry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // With reverse check on, at least one field row is needed, and every row must have a
            // display name. The first blank name cancels the save and shows a tip.
            if (!CollectionUtils.isEmpty(fieldEntry)) {
                for (DynamicObject field : fieldEntry) {
                    if (HRStringUtils.isEmpty(field.getString("fieldalias"))) {
                        getView().showTipNotification(ResManager.loadKDString("请按要求填写“显示名称”。", "ReverseCheckEdit_3", "sihc-soehrr-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }
                }
            } else {
                // 反查字段不存在
                getView().showTipNotification(ResManager.loadKDString("请设置“反查显示字段”或关闭“启用反查”。", "ReverseCheckEdit_2", "sihc-soehrr-formplugin", new Object[0]));
                // Cancelling here stops afterDoOperation's save branch, so nothing is returned to
                // the parent.
                args.setCancel(true);
                return;
            }
        }

    }


    /**
     * 操作之后
     *
     * @param afterDoOperationEventArgs 参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // These keys only trigger dialogs. The actual entry changes happen later in
        // closedCallBack.
        if (operateKey.equals("donothing_add")) {
            showReportFieldF7();
        }
        if (operateKey.equals("donothing_import")) {
            showImportDialog();
        }
        if (operateKey.equals("save_donothing")) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // With reverse check off, the field rows are cleared so the parent gets an entity with
            // no fields.
            if (!HRStringUtils.equals(this.getModel().getDataEntity().getString("isstartcheck"), "true")){
                dataEntity.getDynamicObjectCollection("entryentity").clear();
            }
            // The parent receives the full data entity under the key "data".
            getView().returnDataToParent(MapInitHelper.ofMap("data", dataEntity));
            // The tip is shown on the parent view because this view closes right after.
            getView().getParentView().showSuccessNotification(ResManager.loadKDString("反查设置成功。", "ReverseCheckEdit_4", "sihc-soehrr-formplugin", new Object[0]));
            getView().close();
        }
    }

    /**
     * 添加反查字段
     */
    private void showReportFieldF7() {
        // Opens a multi-select list of report fields. It returns the selection to closedCallBack
        // under "donothing_addf7".
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("soehrr_reportfield", true);
        Long dataStrategyId = this.getView().getFormShowParameter().getCustomParam("datastrategy");
        // The datastrategy parameter is read as a Long and used to look up the strategy's
        // personbizobj. Only report fields whose objid matches that value are listed.
        DynamicObject dataStrategy = DataStrategyService.ins().queryOne("personbizobj", dataStrategyId);
        QFilter objIdFilter = new QFilter("objid", "=", dataStrategy.getString("personbizobj"));
        // purpose seems to be a comma-wrapped list of codes: ",1,3," matches because it contains
        // ",1,", while ",13," does not.
        objIdFilter.and("purpose", "like", "%,1,%");
        showListForm.getListFilterParameter().getQFilters().add(objIdFilter);
        showListForm.getListFilterParameter().setOrderBy("sort asc");
        showListForm.setCloseCallBack(new CloseCallBack(this, "donothing_addf7"));
        DynamicObjectCollection fieldEntryEntity = this.getView().getModel().getEntryEntity("entryentity");
        // The fields already in the entry are preselected, because the returned selection replaces
        // the whole entry.
        List<Object> reportFields = fieldEntryEntity.stream().map(fieldEntry -> fieldEntry.get("reportfield.id")).collect(Collectors.toList());
        showListForm.setSelectedRows(reportFields.toArray());
        this.getView().showForm(showListForm);
    }

    /**
     * 导入 -- 引用
     */
    private void showImportDialog() {
        IFormView view = this.getView();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soehrr_reversecheckim");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(this, "donothing_importdialog");
        parameter.setCloseCallBack(callBack);
        parameter.setCustomParam("reportclassify", this.getView().getFormShowParameter().getCustomParam("reportclassify"));
        parameter.setCustomParam("datastrategy", this.getView().getFormShowParameter().getCustomParam("datastrategy"));
        // reportconfid comes from the page cache, where createNewData or initData put it.
        parameter.setCustomParam("reportconfid", this.getPageCache().get("reportconfid"));
        view.showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Each action id matches the CloseCallBack set when its dialog was opened.
        if (actionId.equals("donothing_addf7")) {
            addSetModel(closedCallBackEvent);
        }
        if (actionId.equals("donothing_importdialog")) {
            impSetModel(closedCallBackEvent);
        }
    }

    /**
     * 新增设置
     *
     * @param closedCallBackEvent 选择的数据
     */
    private void addSetModel(ClosedCallBackEvent closedCallBackEvent) {
        // A null return, for example when the picker is closed with no selection, leaves the entry
        // unchanged.
        ListSelectedRowCollection rowCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (Objects.nonNull(rowCollection)) {
            // 当前反查字段Id -> name
            DynamicObjectCollection entryCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            // Existing display names are kept by report field id, so a re-selected field keeps its
            // alias. Collectors.toMap needs each id to appear once and each alias to be non-null.
            Map<Long, String> entryMap = entryCollection.stream().collect(Collectors.toMap(entity -> entity.getLong("reportfield.id"), entity -> entity.getString("fieldalias")));
            // 设置模型数据
            this.getModel().deleteEntryData("entryentity");
            this.getModel().batchCreateNewEntryRow("entryentity", rowCollection.size());
            for (int i = 0; i < rowCollection.size(); i++) {
                ListSelectedRow row = rowCollection.get(i);
                // 返回数据Id -> name
                this.getModel().setValue("reportfield", row.getPrimaryKeyValue(), i);
                // For example, field 101 that was already named "Age" keeps "Age", while a newly
                // picked field takes its name from the list.
                if (HRStringUtils.isEmpty(entryMap.get(row.getPrimaryKeyValue()))) {
                    // 新增
                    this.getModel().setValue("fieldalias", row.getName(), i);
                } else {
                    // 选择已有字段
                    this.getModel().setValue("fieldalias", entryMap.get(row.getPrimaryKeyValue()), i);
                }
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("添加成功。", "ReverseCheckEdit_1", "sihc-soehrr-formplugin", new Object[0]));
        }
    }


    /**
     * 引用设置
     *
     * @param closedCallBackEvent 选择的数据
     */
    private void impSetModel(ClosedCallBackEvent closedCallBackEvent) {
        // The import dialog returns the id of a reverse check to copy; when it returns null,
        // nothing changes.
        Long reverseCheckId = (Long) closedCallBackEvent.getReturnData();
        if (Objects.nonNull(reverseCheckId)) {
            // 设置模型数据
            this.getModel().deleteEntryData("entryentity");
            DynamicObject reverseCheck = ReverseCheckService.ins().queryOne(reverseCheckId);
            DynamicObjectCollection reverseCheckEntrys = reverseCheck.getDynamicObjectCollection("entryentity");
            this.getModel().batchCreateNewEntryRow("entryentity", reverseCheckEntrys.size());
            for (int i = 0; i < reverseCheckEntrys.size(); i++) {
                DynamicObject reverseCheckEntry = reverseCheckEntrys.get(i);
                // 返回数据Id -> name
                this.getModel().setValue("reportfield", reverseCheckEntry.get("reportfield"), i);
                this.getModel().setValue("fieldalias", reverseCheckEntry.get("fieldalias"), i);
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("引用成功。", "ReverseCheckEdit_0", "sihc-soehrr-formplugin", new Object[0]));
        }
    }

    /**
     * 启/禁用反查自动隐藏相关字段
     *
     * @param event 事件
     */
    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // Runs after binding, so the panels match the loaded value of isstartcheck.
        setFlexVisible();
    }

    /**
     * 启用/禁用反查时自动隐藏相关字段
     *
     * @param e 事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeProperty = e.getProperty().getName();
        // Only a change to isstartcheck toggles the panels; other fields are ignored.
        if (changeProperty.equals("isstartcheck")) {
            setFlexVisible();
        }
    }


    /**
     * 启/禁用 相关字段设置显示
     */
    private void setFlexVisible() {
        // The two panels are never shown together: checkfieldflex shows when reverse check is on,
        // and nostartcheckflex shows otherwise.
        if (HRStringUtils.equals(this.getModel().getDataEntity().getString("isstartcheck"), "true")) {
            this.getView().setVisible(true, new String[]{"checkfieldflex"});
            this.getView().setVisible(false, new String[]{"nostartcheckflex"});
        } else {
            this.getView().setVisible(false, new String[]{"checkfieldflex"});
            this.getView().setVisible(true, new String[]{"nostartcheckflex"});
        }
    }
}
