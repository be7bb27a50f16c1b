/*
 * Command for setActiveSheet that sends the sheet name as its one bare argument, not wrapped in a
 * map; a null name is passed as is.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;

/**
 * @description 切换当前工作表
 */
public class SetActiveSheetCommand extends SpreadCommand {

    private static final long serialVersionUID = 1L;

    private final String sheetName;

    public SetActiveSheetCommand(String sheetName) {
        this.sheetName = sheetName;
    }

    @Override
    protected String getMethodName() {
        return "setActiveSheet";
    }

    @Override
    protected Object[] getArgs() {
        return new Object[]{sheetName};
    }
}
