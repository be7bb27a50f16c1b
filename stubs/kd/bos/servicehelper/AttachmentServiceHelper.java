/* Stand-in for the platform's attachment service: the attachments of a record's panel, rows of bos_attachment in the store. */
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.DataStore;

public class AttachmentServiceHelper {

    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String panelKey) {
        QFilter filter = new QFilter("formid", "=", formId).and("interid", "=", pk).and("attachmentpanel", "=", panelKey);
        return List.of(BusinessDataServiceHelper.load("bos_attachment", "id", filter.toArray())).stream()
                .map(DataStore::toRow).collect(Collectors.toList());
    }

    /** Keeps files (their fields; a given id is not kept) as new attachments of a record's panel. */
    public static void upload(String formId, Object pk, String panelKey, List<Map<String, Object>> attachments) {
        for (Map<String, Object> file : attachments) {
            DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            file.forEach((k, v) -> {
                if (!"id".equals(k)) {
                    attachment.set(k, v);
                }
            });
            attachment.set("formid", formId);
            attachment.set("interid", pk);
            attachment.set("attachmentpanel", panelKey);
            SaveServiceHelper.save(new DynamicObject[]{attachment});
        }
    }
}
