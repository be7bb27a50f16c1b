/*
 * Fills the entry grid of a list with check results that the parent page left in its page cache as
 * a JSON array under the key gzwcheckresult.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.sdk.sihc.soehrr.common.datavali.ReportXcDataValiResult;

/**
 * 填报控制-校验错误结果
 */
public class GzwValidatorResultsPlugin extends AbstractListPlugin{

	@Override
	public void beforeBindData(EventObject event) {
		super.beforeBindData(event);
		// Without a parent view there is no cache to read, so the grid is left empty.
		if (null == getView().getParentView()) {
			return;
		}

		String paramValue = getView().getParentView().getPageCache().getBigObject("gzwcheckresult");
		List<ReportXcDataValiResult> checkResults = JSON.parseArray(paramValue, ReportXcDataValiResult.class);
		TableValueSetter tobeIntoTVS = new TableValueSetter();
		// Each result adds one value to each of the four fields, so value i of every field belongs
		// to result i and becomes grid row i.
		for (ReportXcDataValiResult checkResult : checkResults) {
			tobeIntoTVS.addField("errorrow",checkResult.getRow());
			tobeIntoTVS.addField("checklevel", checkResult.getErrorLevel());
			// 表单
			tobeIntoTVS.addField("form", checkResult.getSheetName());
			// 校验错误结果
			tobeIntoTVS.addField("comparator", checkResult.getError());
		}
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.batchCreateNewEntryRow("entryentity", tobeIntoTVS);
	}
}
