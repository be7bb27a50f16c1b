/*
 * Reads system data strategy records through an eager singleton bound to soehrr_datastrategy.
 */
package kd.sihc.soehrr.business.domain.sysstrategy;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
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

    /**
     * 按主键查询取数策略（含 id 及所列字段）
     */
    public DynamicObject[] getDataStrategyByIds(List<Long> ids, String[] fields) {
        // The id column is put before the requested fields, so fields {"name","status"} select
        // "id,name,status".
        return query("id," + String.join(",", fields), new QFilter("id", "in", ids).toArray());
    }
}
