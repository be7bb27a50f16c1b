/* Stand-in for the sibling roster app's helper that keeps fields out of a form's unsaved-changes check. */
package kd.sihc.soebs.common.util;

import kd.bos.dataentity.entity.DynamicObject;

public class FormBizChangeUtils {

    public static void setBizChanged(DynamicObject dataEntity, String[] fields) {
        for (String field : fields) {
            dataEntity.setBizChanged(field, false);
        }
    }
}
