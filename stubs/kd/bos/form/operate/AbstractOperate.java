/* Stand-in for the platform's base of a form's operation: its key, name and option. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractOperate {

    public abstract String getOperateKey();

    private LocaleString operateName;

    /** The operation's name in the form's metadata ("opnames"), else its key. */
    public LocaleString getOperateName() {
        return operateName == null ? new LocaleString(getOperateKey()) : operateName;
    }

    public void setOperateName(LocaleString operateName) {
        this.operateName = operateName;
    }

    public abstract OperateOption getOption();

    public abstract void setOption(OperateOption option);
}
