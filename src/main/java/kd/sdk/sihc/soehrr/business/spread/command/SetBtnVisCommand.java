/*
 * Command for setBtnVis that sends the visibility flag, fixed at construction, as a single boolean
 * argument boxed into the args array.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;

/**
 * @description 设置报表控件按钮是否可见
 */
public class SetBtnVisCommand extends SpreadCommand {

    private static final long serialVersionUID = 1L;

    private final boolean visible;

    public SetBtnVisCommand(boolean visible) {
        this.visible = visible;
    }

    @Override
    protected String getMethodName() {
        return "setBtnVis";
    }

    @Override
    protected Object[] getArgs() {
        return new Object[]{visible};
    }
}
