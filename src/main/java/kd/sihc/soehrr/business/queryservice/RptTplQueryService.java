/*
 * Reads report templates from soehrr_rpttpl through one shared helper in three ways: by classify
 * and organization for selection, as maps from number to one chosen text field, and as the number
 * of the template held in the xcincometpl system parameter. The two map methods share
 * queryByNumber and differ only in the field they read.
 */
package kd.sihc.soehrr.business.queryservice;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soehrr.business.external.SystemParamExternalService;

/**
 * @description 报表模板查询服务
 */
public class RptTplQueryService {

    private static final HRBaseServiceHelper RPT_TPL_HELPER = new HRBaseServiceHelper("soehrr_rpttpl");

    /**
     * 报表分类下该组织可用的已审核报表模板
     */
    public DynamicObject[] queryRptTplByClass(long reportClassifyId, long orgId) {
        // The three conditions are ANDed, so a template must match the classify, have status C and
        // pass the base-data filter for orgId to appear.
        QFilter filter = new QFilter("reportclassify", "=", reportClassifyId).and("status", "=", "C")
                .and(BaseDataServiceHelper.getBaseDataFilter("soehrr_rpttpl", Collections.singletonList(orgId), true));
        return RPT_TPL_HELPER.query("id,number,name,rpttype,periodtype", filter.toArray());
    }

    /**
     * 模板编码对应的名称
     */
    public Map<String, String> queryNameByNumber(List<String> numbers) {
        return queryByNumber(numbers, "name");
    }

    /**
     * 模板编码对应的引用数据名称（上级填报任务引用汇总数据时的名称），未设置的不含
     */
    public Map<String, String> queryImportDataNameByNumber(List<String> numbers) {
        return queryByNumber(numbers, "importdataname");
    }

    /**
     * Rows whose field is null are dropped before collecting, since Collectors.toMap rejects null
     * values, and if two rows share a number the first one read wins. Example: for numbers T1 and
     * T2 where only T1 has importdataname, the map holds T1 alone.
     */
    private Map<String, String> queryByNumber(List<String> numbers, String field) {
        return Arrays.stream(RPT_TPL_HELPER.query("number," + field, new QFilter("number", "in", numbers).toArray()))
                .filter(rptTpl -> rptTpl.getString(field) != null)
                .collect(Collectors.toMap(rptTpl -> rptTpl.getString("number"), rptTpl -> rptTpl.getString(field), (a, b) -> a));
    }

    /**
     * 系统参数指定的收支情况（需国资委校核）报表模板编码，未指定时为null
     */
    public String queryXcIncomeRptTpl() {
        DynamicObject rptTpl = new SystemParamExternalService().getParam().getDynamicObject("xcincometpl");
        // Returns null rather than failing when the parameter holds no template.
        return rptTpl == null ? null : rptTpl.getString("number");
    }
}
