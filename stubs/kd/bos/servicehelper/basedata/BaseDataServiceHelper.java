/*
 * Stand-in for the platform's base data control: base data created by one of the given orgs, or
 * shared (no create org), may be used by them.
 */
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityNumber, List<Long> orgIds, boolean includeShared) {
        QFilter filter = new QFilter("createorg", "in", orgIds);
        return includeShared ? filter.or("createorg", "is null", null) : filter;
    }
}
