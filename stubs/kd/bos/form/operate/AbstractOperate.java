/* Stand-in for the platform's operation of a form: its key and its name. */
package kd.bos.form.operate;

import kd.bos.dataentity.entity.LocaleString;

public abstract class AbstractOperate {

    public abstract String getOperateKey();

    public LocaleString getOperateName() {
        return new LocaleString(getOperateKey());
    }
}
