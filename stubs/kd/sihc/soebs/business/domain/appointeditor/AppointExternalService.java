/*
 * Stand-in for the sibling roster app's appointment service: the person look-up by employee number,
 * answered from the hrpi_employee rows in the stand-in store.
 */
package kd.sihc.soebs.business.domain.appointeditor;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppointExternalService {

    /** The employee with that number (id, empnumber, person), or null. */
    public static DynamicObject getPersonBaseInfoByNumber(String number) {
        return QueryServiceHelper.queryOne("hrpi_employee", "id,empnumber,person", new QFilter("empnumber", "=", number).toArray());
    }
}
