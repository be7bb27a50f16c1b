/*
 * Gives access to report template variable rows through an eager singleton bound to
 * soehrr_rpttplvar. As a QueryInitCache, it loads the rows of given report version entries as
 * RptConfRowDto objects.
 */
package kd.sihc.soehrr.business.domain.rpttplvar;

import java.util.List;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.report.dto.RptConfRowDto;
import kd.sihc.soehrr.business.domain.cache.QueryInitCache;

/**
 * @description 报表模板变量服务（soehrr_rpttplvar）
 */
public class RptTplVarService extends HRBaseServiceHelper implements QueryInitCache {

    public static final String ENTITY_ID = "soehrr_rpttplvar";

    private static final RptTplVarService INSTANCE = new RptTplVarService();

    private RptTplVarService() {
        super(ENTITY_ID);
    }

    public static RptTplVarService getInstance() {
        return INSTANCE;
    }

    @Override
    public String getEntityName() {
        return ENTITY_ID;
    }

    @Override
    public List<ReportCacheDto> queryRptTplConfByEntryIds(List<Long> entryIds) {
        // Each stored row becomes a generic RptConfRowDto, read by field name.
        return QueryInitCache.queryByEntryIds(getEntityName(), entryIds, RptConfRowDto::new);
    }
}
