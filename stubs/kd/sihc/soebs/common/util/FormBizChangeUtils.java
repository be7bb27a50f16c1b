/* Stand-in for the sibling roster app's helper that keeps fields (of the header and of entry rows) out of a form's unsaved-changes check. */
package kd.sihc.soebs.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FormBizChangeUtils {

    public static void setBizChanged(DynamicObject dataEntity, String... fields) {
        for (String field : fields) {
            dataEntity.setBizChanged(field, false);
            dataEntity.getValues().forEach((k, v) -> {
                if (dataEntity.getDataEntityType().isEntry(k)) {
                    ((DynamicObjectCollection) v).forEach(row -> row.setBizChanged(field, false));
                }
            });
        }
    }
}
