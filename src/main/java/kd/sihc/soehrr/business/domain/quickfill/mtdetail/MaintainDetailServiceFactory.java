/*
 * Builds the settings for maintaining detail data from a system data strategy and wraps them in a
 * ReportDetailMaintainer. getMaintainer calls getMtDetailConfig, which reads the strategy through
 * DataStrategyService and passes its personqueryobj and personbizobj, with the fill task and
 * strategy ids, to MtDetailConfig.
 */
package kd.sihc.soehrr.business.domain.quickfill.mtdetail;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.sihc.soehrr.business.fetchdata.MtDetailConfig;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.fetchdata.ReportDetailMaintainer;
import kd.sihc.soehrr.business.domain.sysstrategy.DataStrategyService;

/**
 * @description 维护明细数据服务工厂：按系统取数策略生成取数配置与明细数据维护器
 */
public class MaintainDetailServiceFactory {

    private MaintainDetailServiceFactory() {
    }

    /**
     * 取数配置：策略的人员查询对象与人员业务对象
     */
    public static MtDetailConfig getMtDetailConfig(Long fillTaskId, Long dataStrategyId, Long reportClassifyId) {
        DynamicObject dataStrategy = DataStrategyService.ins().queryOne(dataStrategyId);
        return new MtDetailConfig(fillTaskId, dataStrategyId, dataStrategy.getString("personqueryobj"), dataStrategy.getString("personbizobj"));
    }

    public static ReportDetailMaintainer getMaintainer(Long fillTaskId, Long dataStrategyId, Long reportClassifyId) {
        return new ReportDetailMaintainer(getMtDetailConfig(fillTaskId, dataStrategyId, reportClassifyId));
    }
}
