/*
 * Command for copyType that turns each pair into a map {si: left, type: right}, keeping list
 * order, and sends that list as its one argument.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;

/**
 * @description 复制同类型表：参数为（工作表序号，类型）
 */
public class CopyTypeCommand extends SpreadCommand {

    private static final long serialVersionUID = 1L;

    private final List<Pair<Integer, Integer>> sheetTypes;

    public CopyTypeCommand(List<Pair<Integer, Integer>> sheetTypes) {
        this.sheetTypes = sheetTypes;
    }

    @Override
    protected String getMethodName() {
        return "copyType";
    }

    @Override
    protected Object[] getArgs() {
        // Map.of rejects nulls, so a pair with a null side throws NullPointerException; e.g. [(0,
        // 2)] becomes [{si=0, type=2}].
        return new Object[]{sheetTypes.stream().map(pair -> Map.of("si", pair.getLeft(), "type", pair.getRight())).collect(Collectors.toList())};
    }
}
