/*
 * Command for setCellStyle that stores the caller's map by reference and sends it unchanged as the
 * single argument. Its style and range entries are neither built nor validated here.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import java.util.Map;

import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;

/**
 * @description 设置区域样式，参数：style（样式）、range（起始行:起始列:行数:列数）
 */
public class SetCellStyleCommand extends SpreadCommand {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> styleAndRange;

    public SetCellStyleCommand(Map<String, Object> styleAndRange) {
        this.styleAndRange = styleAndRange;
    }

    @Override
    protected String getMethodName() {
        return "setCellStyle";
    }

    @Override
    protected Object[] getArgs() {
        return new Object[]{styleAndRange};
    }
}
