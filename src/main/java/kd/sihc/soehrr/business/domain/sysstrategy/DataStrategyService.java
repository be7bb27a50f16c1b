package kd.sihc.soehrr.business.domain.sysstrategy;

import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description 系统取数策略服务
 */
public class DataStrategyService extends HRBaseServiceHelper {

    private static final DataStrategyService INSTANCE = new DataStrategyService();

    private DataStrategyService() {
        super("soehrr_datastrategy");
    }

    public static DataStrategyService ins() {
        return INSTANCE;
    }
}
