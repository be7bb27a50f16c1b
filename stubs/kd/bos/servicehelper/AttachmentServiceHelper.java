/* Stand-in for the platform's attachment service: the attachments of a record's panel, from the store. */
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.DataStore;

public class AttachmentServiceHelper {

    public static List<Map<String, Object>> getAttachments(String formId, Object pk, String panelKey) {
        QFilter filter = new QFilter("formid", "=", formId).and("interid", "=", pk).and("attachmentpanel", "=", panelKey);
        return List.of(BusinessDataServiceHelper.load("bos_attachment", "id", filter.toArray())).stream()
                .map(DataStore::toRow).collect(Collectors.toList());
    }
}
