/*
 * Stand-in for the platform's code rule service. The stand-in platform hands out no numbers (a run
 * types them), so recycling one only records it.
 */
package kd.bos.servicehelper.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.FormView;

public class CodeRuleServiceHelper {

    public static void recycleNumber(String entityNumber, DynamicObject dataEntity, String orgId, String number) {
        FormView.LOG.add("[coderule] " + entityNumber + " recycles number " + number);
    }
}
