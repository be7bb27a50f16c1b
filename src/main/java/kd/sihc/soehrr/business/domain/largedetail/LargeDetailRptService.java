package kd.sihc.soehrr.business.domain.largedetail;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;

/**
 * @description 大明细报表服务
 */
public class LargeDetailRptService {

    /**
     * 大明细采集任务的汇总：打开大明细汇总报表（soehrr_sumlargedetail），参数 collectTaskId、fillTaskIds
     */
    public void dispatchSplitSubFillTaskSum(IFormView view, IFormPlugin plugin, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("soehrr_sumlargedetail");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        params.forEach(parameter::setCustomParam);
        view.showForm(parameter);
    }
}
