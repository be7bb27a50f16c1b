/* Stand-in for the platform's operation service called on objects: runs the same operations as a form. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Operations;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operateKey, String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return Operations.execute(entityNumber, operateKey, dataEntities, option);
    }
}
