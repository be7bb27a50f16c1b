/* Stand-in for the platform's confirm callback: the callback id and the plugin told of the answer. */
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {

    private final String callBackId;
    private final String className;

    /** A listener of no plugin: every plugin of the view is told of the answer. */
    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
        this.className = null;
    }

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.className = plugin.getClass().getName();
    }

    public String getCallBackId() {
        return callBackId;
    }

    public String getClassName() {
        return className;
    }
}
