/*
 * Builds a pick list of reverse-check configurations for a parent form and returns the chosen
 * one's id. On new data it queries reverse checks that are switched on for the report classify and
 * data strategy passed in as custom params. It leaves out the caller's own report config when one
 * is given. It keeps only configs whose template version row is flagged as currently edited, and
 * fills one grid row per config with its template and field names. On the OK operation the first
 * selected row's config id goes back to the parent view, after a confirm prompt if the parent's
 * entryentity already has rows.
 */
package kd.sihc.soehrr.formplugin.web.rpttpl.reverse;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.sihc.soehrr.business.domain.reversecheck.ReverseCheckService;

public class ReverseCheckImPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void createNewData(BizDataEventArgs e) {
        // Both custom params are cast straight to long, so the caller has to pass reportclassify
        // and datastrategy as numeric values.
        FormShowParameter parameter = this.getView().getFormShowParameter();
        long reportClassify = (long) parameter.getCustomParam("reportclassify");
        QFilter classifyQFilter = new QFilter("reportclassify", "=", reportClassify);
        long datastrategy = (long) parameter.getCustomParam("datastrategy");
        QFilter datastrategyQFilter = new QFilter("datastrategy", "=", datastrategy);
        QFilter isStartCheckQFilter = new QFilter("isstartcheck", "=", "1");
        // When the parent passes its own reportconfid, as a string parsed with Long.valueOf,
        // configs that belong to that report are left out of the list.
        if (Objects.nonNull(parameter.getCustomParam("reportconfid"))) {
            isStartCheckQFilter.and(new QFilter("reportconfid.id", "!=",
                    Long.valueOf((String) parameter.getCustomParam("reportconfid"))));
        }
        // Sorting by report number lists configs of the same template next to each other in the
        // grid.
        DynamicObject[] reverseChecks = ReverseCheckService.ins()
                .query("reportconfid,repentryid,entryentity.reportfield",
                        new QFilter[]{classifyQFilter, datastrategyQFilter, isStartCheckQFilter},
                        "reportconfid.number ASC");
        // A template id repeats here when one template has several configs.
        List<Long> reportConfIds = Arrays.stream(reverseChecks)
                .map(reverseCheck -> reverseCheck.getLong("reportconfid.id"))
                .collect(Collectors.toList());
        HRBaseServiceHelper rptTplServiceHelper = new HRBaseServiceHelper("soehrr_rpttpl");
        QFilter idQFilter = new QFilter("id", "in", reportConfIds);
        // Only each version row's isnowedit flag is loaded, and the ids of flagged rows make up
        // the allowed version set.
        DynamicObject[] rptTpls = rptTplServiceHelper.query("entryentity.isnowedit", new QFilter[]{idQFilter});
        Set<Long> newVersions = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject rptTpl : rptTpls) {
            DynamicObjectCollection versions = rptTpl.getDynamicObjectCollection("entryentity");
            for (DynamicObject version : versions) {
                if (version.getBoolean("isnowedit")) {
                    newVersions.add(version.getLong("id"));
                }
            }
        }
        // 只保留属于当前编辑版本的反查配置
        List<DynamicObject> newReverseChecks = Lists.newArrayListWithExpectedSize(10);
        for (DynamicObject reverseCheck : reverseChecks) {
            // repentryid holds the id of the template version row the config was built for; a
            // config pointing at version row 101 is kept only if row 101 is flagged isnowedit.
            if (newVersions.contains(reverseCheck.getLong("repentryid"))) {
                newReverseChecks.add(reverseCheck);
            }
        }
        DynamicObject reverseCheckIm = BusinessDataServiceHelper.newDynamicObject("soehrr_reversecheckim");
        DynamicObjectCollection imEntryEntity = reverseCheckIm.getDynamicObjectCollection("entryentity");
        for (DynamicObject newReverseCheck : newReverseChecks) {
            DynamicObject imEntry = new DynamicObject(imEntryEntity.getDynamicObjectType());
            imEntry.set("reversecheck", newReverseCheck);
            imEntry.set("rpttpl", newReverseCheck.get("reportconfid"));
            // Sorting by entry row id gives a stable order, and the names are joined with a
            // full-width semicolon, so fields A and B show as A；B.
            String fields = newReverseCheck.getDynamicObjectCollection("entryentity").stream()
                    .sorted(Comparator.comparingLong(entity -> entity.getLong("id")))
                    .map(entity -> entity.getString("reportfield.name"))
                    .collect(Collectors.joining("；"));
            imEntry.set("reversecheckfield", fields);
            imEntryEntity.add(imEntry);
        }
        // The assembled object replaces the form's default new data, so the grid shows exactly
        // these rows.
        e.setDataEntity(reverseCheckIm);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if (HRStringUtils.equals(afterDoOperationEventArgs.getOperateKey(), "donothing_ok")) {
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] rows = entryGrid.getSelectRows();
            // With no selection a tip is shown and nothing is returned to the parent.
            if (rows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据。",
                        "ReverseCheckImPlugin_0", "sihc-soehrr-formplugin", new Object[0]));
                return;
            }
            // Rows in the parent's entryentity would be overwritten by the returned config, so a
            // confirm is asked first when it is not empty.
            DynamicObjectCollection fieldEntry = this.getView().getParentView()
                    .getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isNotEmpty(fieldEntry)) {
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(
                        "fieldentrynotempty", this);
                this.getView().showConfirm(ResManager.loadKDString("将覆盖原有反查字段，确认继续？", "ReverseCheckImPlugin_1",
                                "sihc-soehrr-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, confirmCallBackListener);
            } else {
                // Only the first selected row is used, even when several are selected.
                this.returnData(rows[0]);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Only a Yes on the "fieldentrynotempty" confirm returns data; Cancel leaves this form
        // open. The selection is read again because the close event does not carry it.
        if (callBackId.equals("fieldentrynotempty") && MessageBoxResult.Yes.equals(result)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] rows = entryGrid.getSelectRows();
            this.returnData(rows[0]);
        }
    }

    private void returnData(int row) {
        // The reversecheck cell holds the whole config object, but only its id is passed back
        // before this form closes.
        DynamicObject reverseCheck = (DynamicObject) this.getModel().getValue("reversecheck", row);
        this.getView().returnDataToParent(reverseCheck.getLong("id"));
        this.getView().close();
    }
}
