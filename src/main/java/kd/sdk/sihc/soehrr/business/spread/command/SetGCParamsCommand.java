/*
 * Command for setGCParams with no arguments, so the client receives only the method name.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;

/**
 * @description 设置报表控件的常规参数
 */
public class SetGCParamsCommand extends SpreadCommand {

    private static final long serialVersionUID = 1L;

    @Override
    protected String getMethodName() {
        return "setGCParams";
    }

    @Override
    protected Object[] getArgs() {
        return new Object[]{};
    }
}
