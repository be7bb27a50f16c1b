/*
 * Keeps the last person-query conditions for each pair of fill task and data strategy in
 * soehrr_mtdetailfilter. queryByFillTaskId finds that record. generateOne reuses it or starts a
 * new one before writing the new conditions, so once saved, later calls for the same pair update
 * the same record.
 */
package kd.sihc.soehrr.business.domain.quickfill.mtdetail.reportfilter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description 人员查询上次查询条件记录（每个填报任务、系统取数策略一条）
 */
public class MtDetailReportFilterService extends HRBaseServiceHelper {

    private static final String ENTITY_ID = "soehrr_mtdetailfilter";

    public MtDetailReportFilterService() {
        super(ENTITY_ID);
    }

    /**
     * 填报任务在该策略下的上次查询条件；无则为 null
     */
    public DynamicObject queryByFillTaskId(Long fillTaskId, Long dataStrategyId) {
        DynamicObject[] filters = loadDynamicObjectArray(new QFilter("filltask", "=", fillTaskId).and("datastrategy", "=", dataStrategyId).toArray());
        // If several records match, the first in the loaded array is used.
        return filters.length == 0 ? null : filters[0];
    }

    /**
     * 以本次查询条件更新上次的记录，无记录时新建
     */
    public DynamicObject generateOne(Long fillTaskId, String commonFilterStr, String queryFilterStr, String resignConditionTag,
            boolean includeResign, Long dataStrategyId) {
        DynamicObject reportFilter = queryByFillTaskId(fillTaskId, dataStrategyId);
        // A new record gets its fill task and strategy keys only when created; an existing record
        // keeps them.
        if (reportFilter == null) {
            reportFilter = BusinessDataServiceHelper.newDynamicObject(ENTITY_ID);
            reportFilter.set("filltask", fillTaskId);
            reportFilter.set("datastrategy", dataStrategyId);
        }
        reportFilter.set("commonfilter_tag", commonFilterStr);
        reportFilter.set("queryfilter_tag", queryFilterStr);
        reportFilter.set("resigncondition_tag", resignConditionTag);
        reportFilter.set("includeresign", includeResign);
        // The record is filled in and returned but not saved here; queryFilterStr is later parsed
        // by ReportQueryFilterInfo.convertToObj, so it must be JSON that method can read.
        return reportFilter;
    }
}
