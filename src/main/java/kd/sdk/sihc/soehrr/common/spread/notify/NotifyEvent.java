/*
 * Carries an action name and its parameter to spread listeners, with a cancel flag and a
 * replacement parameter readable through getters.
 */
package kd.sdk.sihc.soehrr.common.spread.notify;

import java.util.EventObject;

import kd.sdk.sihc.soehrr.common.enums.ActionNameEnum;

/**
 * @description 报表控件动作通知，事前通知可取消或替换参数
 */
public class NotifyEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final ActionNameEnum actionName;
    /**
     * param and checkParam are transient, so serializing the event keeps neither.
     */
    private final transient Object param;
    private boolean cancel;
    private transient Object checkParam;

    public NotifyEvent(Object source, ActionNameEnum actionName, Object param) {
        super(source);
        this.actionName = actionName;
        this.param = param;
    }

    public ActionNameEnum getActionName() {
        return actionName;
    }

    public Object getParam() {
        return param;
    }

    public boolean isCancel() {
        return cancel;
    }

    public Object getCheckParam() {
        return checkParam;
    }

}
