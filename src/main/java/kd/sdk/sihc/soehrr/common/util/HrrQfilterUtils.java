/*
 * Builds a one-element filter array matching records whose number field equals the given value.
 */
package kd.sdk.sihc.soehrr.common.util;

import kd.bos.orm.query.QFilter;

/**
 * @description 查询条件工具
 */
public class HrrQfilterUtils {

    /**
     * 编码等于
     */
    public static QFilter[] eqNumber(String number) {
        return new QFilter("number", "=", number).toArray();
    }
}
