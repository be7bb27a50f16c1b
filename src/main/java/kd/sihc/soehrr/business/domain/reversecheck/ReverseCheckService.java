package kd.sihc.soehrr.business.domain.reversecheck;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sdk.sihc.soehrr.common.report.dto.ReportCacheDto;
import kd.sdk.sihc.soehrr.common.report.dto.ReverseCheckDto;
import kd.sdk.sihc.soehrr.common.report.invoker.CacheObjInvoker;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sihc.soehrr.business.domain.cache.QueryInitCache;
import kd.sihc.soehrr.business.domain.cache.RepCacheService;

/**
 * @description 反查设置服务（soehrr_reversecheck）
 */
public class ReverseCheckService extends HRBaseServiceHelper implements QueryInitCache {

    private static final ReverseCheckService INSTANCE = new ReverseCheckService();

    private ReverseCheckService() {
        super(ReverseCheckDto.ENTITY_ID);
    }

    public static ReverseCheckService ins() {
        return INSTANCE;
    }

    @Override
    public String getEntityName() {
        return ReverseCheckDto.ENTITY_ID;
    }

    @Override
    public List<ReportCacheDto> queryRptTplConfByEntryIds(List<Long> entryIds) {
        return QueryInitCache.queryByEntryIds(getEntityName(), entryIds, ReverseCheckDto::new);
    }

    /**
     * 工作表缓存中的反查设置，没有时为null
     */
    public ReverseCheckDto getReverseCheckByCache(CacheObjInvoker invoker) {
        List<ReverseCheckDto> reverseChecks = invoker.getAllEnableByEntityId(ReverseCheckDto.ENTITY_ID);
        return reverseChecks.isEmpty() ? null : reverseChecks.get(0);
    }

    /**
     * 反查设置界面返回的设置（data）写入当前工作表缓存；未返回时不处理
     */
    public void setReverseCheck(Map<String, Object> returnData, SpreadModelParam spreadParam) {
        if (returnData == null || returnData.get("data") == null) {
            return;
        }
        RepCacheService.ins().replaceConf(spreadParam, new ReverseCheckDto((DynamicObject) returnData.get("data")));
    }
}
