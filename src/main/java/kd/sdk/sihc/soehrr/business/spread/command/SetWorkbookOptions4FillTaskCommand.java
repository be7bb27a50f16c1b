/*
 * Command whose client method is setWorkbookOptions, with the struct-change flag as its single
 * boolean argument. Only the method name reaches the client, not the class name.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;

/**
 * @description 设置填报任务工作簿选项（是否允许改变工作表结构）
 */
public class SetWorkbookOptions4FillTaskCommand extends SpreadCommand {

    private static final long serialVersionUID = 1L;

    private final boolean allowStructChange;

    public SetWorkbookOptions4FillTaskCommand(boolean allowStructChange) {
        this.allowStructChange = allowStructChange;
    }

    @Override
    protected String getMethodName() {
        return "setWorkbookOptions";
    }

    @Override
    protected Object[] getArgs() {
        return new Object[]{allowStructChange};
    }
}
