package kd.sihc.soehrr.business.queryservice;

import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description 报表模板查询服务
 */
public class RptTplQueryService {

    private static final HRBaseServiceHelper RPT_TPL_HELPER = new HRBaseServiceHelper("soehrr_rpttpl");

    /**
     * 报表分类下该组织可用的已审核报表模板
     */
    public DynamicObject[] queryRptTplByClass(long reportClassifyId, long orgId) {
        QFilter filter = new QFilter("reportclassify", "=", reportClassifyId).and("status", "=", "C")
                .and(BaseDataServiceHelper.getBaseDataFilter("soehrr_rpttpl", Collections.singletonList(orgId), true));
        return RPT_TPL_HELPER.query("id,number,name,rpttype,periodtype", filter.toArray());
    }
}
