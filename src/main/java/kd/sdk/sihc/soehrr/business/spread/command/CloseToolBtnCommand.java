/*
 * Command for the client method closeToolBtn with no arguments; as a batch item its args list is
 * empty.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;

/**
 * @description 关闭报表控件自带的工具栏按钮
 */
public class CloseToolBtnCommand extends SpreadCommand {

    private static final long serialVersionUID = 1L;

    @Override
    protected String getMethodName() {
        return "closeToolBtn";
    }

    @Override
    protected Object[] getArgs() {
        return new Object[]{};
    }
}
