/*
 * Sends a list of SpreadCommand objects to one spreadsheet control in a single batchInvoke call.
 * Each command becomes its {method, args} map, in list order. Instances come only from the two
 * getInstance factories. One takes the proxy and key directly; the other reads them from a
 * SpreadModelParam.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.IClientViewProxy;
import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;

/**
 * @description 报表控件指令批量执行：一次发送给客户端
 */
public class SpreadBatchInvoker {

    private final IClientViewProxy proxy;
    private final String spreadKey;
    private final List<SpreadCommand> commands;

    private SpreadBatchInvoker(IClientViewProxy proxy, String spreadKey, List<SpreadCommand> commands) {
        this.proxy = proxy;
        this.spreadKey = spreadKey;
        this.commands = commands;
    }

    public static SpreadBatchInvoker getInstance(IClientViewProxy proxy, String spreadKey, List<SpreadCommand> commands) {
        return new SpreadBatchInvoker(proxy, spreadKey, commands);
    }

    public static SpreadBatchInvoker getInstance(SpreadModelParam spreadParam, List<SpreadCommand> commands) {
        return new SpreadBatchInvoker(spreadParam.getProxy(), spreadParam.getSpreadKey(), commands);
    }

    public void call() {
        // A null or empty list sends nothing, so no empty batchInvoke reaches the client.
        if (commands == null || commands.isEmpty()) {
            return;
        }
        // The whole batch is one argument, a list of maps; e.g. [SetBtnVisCommand(false)] sends
        // [{method: setBtnVis, args: [false]}].
        proxy.invokeControlMethod(spreadKey, "batchInvoke",
                commands.stream().map(SpreadCommand::toBatchItem).collect(Collectors.toList()));
    }
}
