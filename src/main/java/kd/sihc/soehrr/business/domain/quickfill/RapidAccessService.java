package kd.sihc.soehrr.business.domain.quickfill;

import java.util.List;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.report.dto.RapidAccessDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sihc.soehrr.business.domain.cache.QueryInitCache;

/**
 * @description 快速填报规则服务
 */
public class RapidAccessService extends HRBaseServiceHelper implements QueryInitCache {

    private static final RapidAccessService INSTANCE = new RapidAccessService();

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
        return QueryInitCache.queryByEntryIds(getEntityName(), entryIds, RapidAccessDto::new);
    }
}
