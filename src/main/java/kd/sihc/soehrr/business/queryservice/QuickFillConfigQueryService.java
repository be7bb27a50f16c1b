/*
 * Reads report classify settings used by quick fill and the data strategies they reference.
 * getAuditReportClassDataStrategys builds on getReportClassDataStrategys and keeps only strategy
 * ids whose status is "C" through DataStrategyService. getDatavali reads the system parameter
 * switch.
 */
package kd.sihc.soehrr.business.queryservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sihc.soehrr.business.domain.sysstrategy.DataStrategyService;
import kd.sihc.soehrr.business.external.SystemParamExternalService;

/**
 * @description 快速填报配置（报表分类）查询服务
 */
public class QuickFillConfigQueryService {

    private static final HRBaseServiceHelper REPORT_CLASSIFY_HELPER = new HRBaseServiceHelper("soehrr_reportclassify");

    /**
     * 按主键查询报表分类
     */
    public static DynamicObject getQuickFillConfigByReportClass(Long reportClassifyId) {
        return REPORT_CLASSIFY_HELPER.queryOne(reportClassifyId);
    }

    /**
     * 国资委校核开关（系统参数）
     */
    public static boolean getDatavali() {
        // Creates a new parameter service on each call, so the stored value is read every time.
        return new SystemParamExternalService().getDatavaliParm().getLeft();
    }

    /**
     * 报表分类已保存的系统取数策略id
     */
    public static List<Long> getReportClassDataStrategys(long reportClassifyId) {
        DynamicObject reportClassify = REPORT_CLASSIFY_HELPER.queryOne(reportClassifyId);
        if (reportClassify == null) {
            // A missing classify yields an empty mutable list.
            return new ArrayList<>();
        }
        // In each multi-value entry, fbasedataid_id holds the referenced strategy's id.
        return reportClassify.getDynamicObjectCollection("datastrategys").stream()
                .map(item -> item.getLong("fbasedataid_id")).collect(Collectors.toList());
    }

    /**
     * 报表分类下已审核的系统取数策略id
     */
    public static List<Long> getAuditReportClassDataStrategys(long reportClassifyId) {
        QFilter filter = new QFilter("id", "in", getReportClassDataStrategys(reportClassifyId));
        // Of the saved strategies, only those in status "C" are kept, and only their id column is
        // read.
        filter.and("status", "=", "C");
        return Arrays.stream(DataStrategyService.ins().query("id", filter.toArray()))
                .map(dataStrategy -> dataStrategy.getLong("id")).collect(Collectors.toList());
    }
}
