/*
 * Shows the errors of an online report check as entry rows. beforeBindData decodes the
 * ReportVerResult passed Base64-serialised in the "checkresult" custom parameter and adds one row
 * per error to entryentity in a single batch. getCell turns each error's cell reference into a
 * sheet position.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sdk.sihc.soehrr.common.util.ExcelUtils;
import kd.sihc.soehrr.business.application.report.ReportVerResult;

/**
 * <p>
 * 在线校验结果
 * </p>
 **/
public class ValidatorResultsPlugin extends AbstractListPlugin {

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        String paramValue = (String) parameter.getCustomParam("checkresult");
        ReportVerResult checkResult = (ReportVerResult) SerializationUtils.deSerializeFromBase64(paramValue);
        List<Map<String, String>> errorList = checkResult.getErrors();
        TableValueSetter tobeIntoTVS = new TableValueSetter();
        // Each pass adds one value to each of the four fields, so the n-th error becomes the n-th
        // row; an empty error list adds no rows.
        for (Map<String, String> record: errorList) {
            String cell = record.get("cell");
            String pos = getCell(cell);
            String error = record.get("error");
            tobeIntoTVS.addField("cell", pos);
            tobeIntoTVS.addField("checklevel", record.get("level"));
            tobeIntoTVS.addField("form", record.get("sheet"));
            tobeIntoTVS.addField("comparator", error);
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.batchCreateNewEntryRow("entryentity", tobeIntoTVS);
    }

    /**
     * Expects "row:col" with two integers. For example, "3:2" gives row 3 and column 2, which are
     * passed to xy2Pos column first; a missing colon or a non-numeric part throws.
     */
    private String getCell(String cell) {
        String[] split = cell.split(":");
        Integer row = Integer.valueOf(split[0]);
        Integer col = Integer.valueOf(split[1]);
        return ExcelUtils.xy2Pos(col, row);
    }
}
