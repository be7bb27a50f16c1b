/*
 * Command for setCellLink that hands the caller's map to the client as its one argument. The map
 * is kept by reference and neither copied nor checked, so changes made to it before sending are
 * what go out.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import java.util.Map;

import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;

/**
 * @description 设置单元格为可点击的链接（点击时以 LINK_CALL_BACK 回调“行:列”），参数：si（工作表）、range（起始行:起始列:行数:列数）
 */
public class SetCellLinkCommand extends SpreadCommand {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> sheetAndRange;

    public SetCellLinkCommand(Map<String, Object> sheetAndRange) {
        this.sheetAndRange = sheetAndRange;
    }

    @Override
    protected String getMethodName() {
        return "setCellLink";
    }

    @Override
    protected Object[] getArgs() {
        return new Object[]{sheetAndRange};
    }
}
