/*
 * Sets field visibility on the collect task info form from its report classification and the
 * report templates available to it. The fast auto-fill option stays visible once it is on;
 * otherwise the classification decides. The large-report option is shown only when the
 * classification and organisation have templates of rpttype "1" or of more than one type.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.sihc.soehrr.business.queryservice.RptTplQueryService;
import kd.sihc.soehrr.common.constants.CollectTaskConstants;

/**
 * 表单插件-采集任务信息表单插件
 *
 */
public class CollectTaskInfoPlugin extends HRDataBaseEdit implements CollectTaskConstants {


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel dataModel = this.getModel();
        DynamicObject reportclassify = (DynamicObject) dataModel.getValue("reportclassify");
        // A task already marked for fast auto-fill always shows the option. Otherwise it is hidden
        // without a classification, or follows the classification's issysgetdata flag.
        boolean isFastAutoFill = (Boolean) this.getModel().getValue("isfastautofill");
        if (isFastAutoFill) {
            this.getView().setVisible(Boolean.TRUE,"isfastautofill");
        }else if (HRObjectUtils.isEmpty(reportclassify)){
            this.getView().setVisible(Boolean.FALSE,"isfastautofill");
        }else {
            boolean issysgetdata = reportclassify.getBoolean("issysgetdata");
            this.getView().setVisible(issysgetdata,"isfastautofill");
        }
        // 无报表分类时没有报表模板
        if (HRObjectUtils.isEmpty(reportclassify)) {
            this.getView().setVisible(Boolean.FALSE,"islarge");
            return;
        }
        // 报表分类的id，选择范围的组织id查询所有该组织的报表模板
        RptTplQueryService rptTplQueryService = new RptTplQueryService();
        // Templates are looked up by classification id and the form's org.id.
        DynamicObject[] reportInfo = rptTplQueryService.queryRptTplByClass(reportclassify.getLong("id"), dataModel.getDataEntity(true).getLong("org.id"));
        // 根据报表编码正序排列
        List<DynamicObject> reportInfoList = Arrays.stream(reportInfo).sorted(Comparator.comparing(dy -> dy.getString("number"), Comparator.naturalOrder())).collect(Collectors.toList());
        Map<String, List<DynamicObject>> rptTplsByType = reportInfoList.stream().collect(Collectors.groupingBy(report -> report.getString("rpttype")));
        // Example outcomes: no templates hides islarge; only type "2" hides it; only type "1"
        // shows it; types "2" and "3" together show it. The sort by number does not affect which
        // keys appear.
        if (rptTplsByType.size() == 0){
            this.getView().setVisible(Boolean.FALSE,"islarge");
        }else if (rptTplsByType.size() == 1 && !rptTplsByType.containsKey("1")){
            this.getView().setVisible(Boolean.FALSE,"islarge");
        }else {
            this.getView().setVisible(Boolean.TRUE,"islarge");
        }
    }
}
