/*
 * Looks up quick-fill rules in the rapid access entity and serves them as cache DTOs through
 * QueryInitCache, using one shared instance reached by ins(). getRptTplCacheByFillTask goes from a
 * fill task to its collect task (the fill task's solution field). It then takes the newest
 * released version entry of each report template in the collect task's taskfillobjs and queries
 * the rules of those entries.
 */
package kd.sihc.soehrr.business.domain.quickfill;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.report.dto.RapidAccessDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sihc.soehrr.business.domain.cache.QueryInitCache;
import kd.sihc.soehrr.business.domain.rpttpl.RptTplService;

/**
 * @description 快速填报规则服务
 */
public class RapidAccessService extends HRBaseServiceHelper implements QueryInitCache {

    private static final RapidAccessService INSTANCE = new RapidAccessService();

    /**
     * The private constructor keeps INSTANCE, returned by ins(), as the only instance this class
     * makes; the helper works on the RapidAccessDto entity.
     */
    private RapidAccessService() {
        super(RapidAccessDto.ENTITY_ID);
    }

    public static RapidAccessService ins() {
        return INSTANCE;
    }

    @Override
    public String getEntityName() {
        return RapidAccessDto.ENTITY_ID;
    }

    @Override
    public List<ReportCacheDto> queryRptTplConfByEntryIds(List<Long> entryIds) {
        // Delegates to the shared QueryInitCache lookup, with RapidAccessDto::new as the factory
        // for each record.
        return QueryInitCache.queryByEntryIds(getEntityName(), entryIds, RapidAccessDto::new);
    }

    /**
     * 填报任务所属采集任务各报表模板最新发布版本的快速填报规则
     */
    public List<RapidAccessDto> getRptTplCacheByFillTask(Long fillTaskId) {
        DynamicObject fillTask = new HRBaseServiceHelper("soehrr_filltask").loadSingle(fillTaskId);
        DynamicObject collectTask = new HRBaseServiceHelper("soehrr_collecttask").loadSingle(fillTask.getLong("solution"));
        List<Long> entryIds = new ArrayList<>();
        for (DynamicObject fillObj : collectTask.getDynamicObjectCollection("taskfillobjs")) {
            DynamicObject version = RptTplService.getInstance().getNewVersionEntry(fillObj.getDynamicObject("rpttpl"));
            // Templates with no newest version entry are skipped, so entryIds can be shorter than
            // the fill object list, or empty.
            if (version != null) {
                entryIds.add(version.getLong("id"));
            }
        }
        // Each result is cast from ReportCacheDto back to RapidAccessDto before it is returned.
        return queryRptTplConfByEntryIds(entryIds).stream().map(dto -> (RapidAccessDto) dto).collect(Collectors.toList());
    }
}
