/*
 * Reads the application's system parameter record and exposes its switches and row limits with
 * fallbacks. Every getter calls getParam again, so each call reads the record anew. If no record
 * exists, a new empty object stands in, and null fields fall back to 1000 or to the caller's
 * default.
 */
package kd.sihc.soehrr.business.external;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description 应用系统参数（soehrr_sysparam）：国资委校核开关及校核服务实现类、收支情况报表模板、是否显示表格工具栏、修改后是否允许反查
 */
public class SystemParamExternalService {

    /**
     * One helper shared by all instances of this service.
     */
    private static final HRBaseServiceHelper PARAM_HELPER = new HRBaseServiceHelper("soehrr_sysparam");

    /**
     * 系统参数，未设置时为空参数
     */
    public DynamicObject getParam() {
        // No filter is given, so whichever record the load returns serves as the parameter set.
        DynamicObject param = PARAM_HELPER.loadDynamicObject(new kd.bos.orm.query.QFilter[0]);
        // A new unsaved object replaces a missing record, so getters never receive null here.
        return param == null ? BusinessDataServiceHelper.newDynamicObject("soehrr_sysparam") : param;
    }

    /**
     * 国资委校核：是否启用，校核服务（IDataValiService）实现类
     */
    public Pair<Boolean, String> getDatavaliParm() {
        DynamicObject param = getParam();
        return Pair.of(param.getBoolean("datavali"), param.getString("datavaliservice"));
    }

    /**
     * 填报单位修改过的单元格是否仍允许反查明细数据
     */
    public boolean getAllowReverseCheck() {
        return getParam().getBoolean("allowreversecheck");
    }

    /**
     * 大型明细表可在页面中编辑的最大行数（亦为分页加载的每页行数），未设置时为1000
     */
    public Integer getAllowMaxRow() {
        return getRowNum("allowmaxrow");
    }

    /**
     * 大型明细表每个明细文件的最大行数，未设置时为1000
     */
    public Integer getFilemaxnum() {
        return getRowNum("filemaxnum");
    }

    private int getRowNum(String field) {
        DynamicObject param = getParam();
        // A null field gives 1000; otherwise the stored number is returned, e.g. 500 stays 500.
        return param.get(field) == null ? 1000 : param.getInt(field);
    }

    /**
     * 是否显示表格工具栏，未设置时取默认值
     */
    public boolean isDislayToolbar(boolean defaultValue) {
        DynamicObject param = getParam();
        // The caller's default applies only when the field is null, not when it is false.
        return param.get("displaytoolbar") == null ? defaultValue : param.getBoolean("displaytoolbar");
    }
}
