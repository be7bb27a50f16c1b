/*
 * Stand-in for the platform's server-side operation plugin: told of the objects before the
 * operation writes them, with the operation's key and option.
 */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

    private OperateOption option;
    private String operationKey;

    public void init(String operationKey, OperateOption option) {
        this.operationKey = operationKey;
        this.option = option;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
