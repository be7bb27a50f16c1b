/* Stand-in for the sibling roster app's message template queries, over soebs_msgtemplate rows in the store. */
package kd.sihc.soebs.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MsgTemplateQueryService {

    /** The templates of a use number (4010 publish, 4020 urge, 4030 send back) under the filter. */
    public DynamicObject[] queryMsgTemplate(QFilter filter, Long number) {
        return BusinessDataServiceHelper.load("soebs_msgtemplate", "id", new QFilter[]{filter, new QFilter("number", "=", String.valueOf(number))},
                "number,id");
    }

    /** The mail body (rich text) of a template. */
    public String queryMsgTemplateStyle(long id) {
        DynamicObject template = BusinessDataServiceHelper.loadSingle(id, "soebs_msgtemplate");
        return template == null ? null : template.getString("emailstyle");
    }
}
