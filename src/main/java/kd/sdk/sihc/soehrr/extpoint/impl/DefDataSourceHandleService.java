/*
 * Returns id as the only order field for every data source, in a new array each call.
 */
package kd.sdk.sihc.soehrr.extpoint.impl;

/**
 * @description 数据源处理的默认实现：数据源明细数据的默认排序
 */
public class DefDataSourceHandleService {

    /**
     * 数据源列表的默认排序字段：按录入先后
     */
    public String[] getOrderByFieldsMap(String dataSource) {
        return new String[]{"id"};
    }
}
