/* Stand-in for the platform's base of an operation: its key and option. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate {

    public abstract String getOperateKey();

    public abstract OperateOption getOption();

    public abstract void setOption(OperateOption option);
}
