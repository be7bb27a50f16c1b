/* Stand-in for the sibling roster app's extension point: more message variables for a collect task. */
package kd.sdk.sihc.soebs.business.service.message;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICustomMessageService {

    Map<String, Object> replaceCustomMessage(DynamicObject collectTask);
}
