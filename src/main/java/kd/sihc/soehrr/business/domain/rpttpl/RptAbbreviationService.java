/*
 * Serves cell abbreviation settings to the report cache through QueryInitCache and writes an
 * abbreviation returned by a settings form into the current sheet's cache.
 */
package kd.sihc.soehrr.business.domain.rpttpl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.report.dto.CellAbbreviationDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sihc.soehrr.business.domain.cache.QueryInitCache;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;

/**
 * @description 单元格简称服务（soehrr_rptabbreviation）
 */
public class RptAbbreviationService extends HRBaseServiceHelper implements QueryInitCache {

    public static final String ENTITY_ID = "soehrr_rptabbreviation";

    /**
     * Package-visible and with no accessor method, so code outside this package cannot get the
     * instance through this class.
     */
    static final RptAbbreviationService INSTANCE = new RptAbbreviationService();

    private RptAbbreviationService() {
        super(ENTITY_ID);
    }

    @Override
    public String getEntityName() {
        return ENTITY_ID;
    }

    @Override
    public List<ReportCacheDto> queryRptTplConfByEntryIds(List<Long> entryIds) {
        // CellAbbreviationDto::new is the factory passed to the shared lookup.
        return QueryInitCache.queryByEntryIds(getEntityName(), entryIds, CellAbbreviationDto::new);
    }

    /**
     * 单元格简称设置界面返回的简称（data）写入当前工作表缓存
     */
    public static void setAbbreviation(Map<String, Object> returnData, SpreadModelParam spreadParam) {
        // returnData must not be null, since its data entry is read without a check and cast to
        // DynamicObject to replace the sheet's abbreviation config.
        RepCacheService.ins().replaceConf(spreadParam, new CellAbbreviationDto((DynamicObject) returnData.get("data")));
    }
}
