/*
 * Immutable, serializable holder for four values: a fill task id, a data strategy id and two
 * entity names. All are set once in the constructor and read back through the getters. No value is
 * checked, so any of them may be null.
 */
package kd.sdk.sihc.soehrr.business.fetchdata;

import java.io.Serializable;

/**
 * @description 维护明细数据取数配置：填报任务、系统取数策略及其人员查询对象与人员业务对象
 */
public class MtDetailConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long fillTaskId;
    private final Long dataStrategyId;
    private final String queryEntityName;
    private final String bizEntityName;

    public MtDetailConfig(Long fillTaskId, Long dataStrategyId, String queryEntityName, String bizEntityName) {
        this.fillTaskId = fillTaskId;
        this.dataStrategyId = dataStrategyId;
        this.queryEntityName = queryEntityName;
        this.bizEntityName = bizEntityName;
    }

    public Long getFillTaskId() {
        return fillTaskId;
    }

    public Long getDataStrategyId() {
        return dataStrategyId;
    }

    public String getQueryEntityName() {
        return queryEntityName;
    }

    public String getBizEntityName() {
        return bizEntityName;
    }
}
