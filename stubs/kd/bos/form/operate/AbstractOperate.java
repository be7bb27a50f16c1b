/* Stand-in for the platform's base of a form's operation: its key, name and option. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractOperate {

    public abstract String getOperateKey();

    public LocaleString getOperateName() {
        return new LocaleString(getOperateKey());
    }

    public abstract OperateOption getOption();

    public abstract void setOption(OperateOption option);
}
