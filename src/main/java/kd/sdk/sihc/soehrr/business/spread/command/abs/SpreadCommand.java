/*
 * Base for commands sent to a spreadsheet control. Each subclass supplies a client method name and
 * its argument array. A command either goes out at once through invokeMethod, or as a {method,
 * args} map from toBatchItem, which SpreadBatchInvoker gathers into one batchInvoke call.
 */
package kd.sdk.sihc.soehrr.business.spread.command.abs;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;

/**
 * @description 报表控件指令：发送给客户端执行的方法及其参数
 */
public abstract class SpreadCommand implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 客户端方法名
     */
    protected abstract String getMethodName();

    /**
     * 方法参数
     */
    protected abstract Object[] getArgs();

    public void invokeMethod(SpreadModelParam spreadParam) {
        invokeMethod(spreadParam.getProxy(), spreadParam.getSpreadKey());
    }

    public void invokeMethod(IClientViewProxy proxy, String spreadKey) {
        // The args array fills the varargs parameter, so each element arrives as a separate client
        // argument, and an empty array sends none.
        proxy.invokeControlMethod(spreadKey, getMethodName(), getArgs());
    }

    /**
     * 批量执行时的指令描述
     */
    public Map<String, Object> toBatchItem() {
        Map<String, Object> item = new LinkedHashMap<>(2);
        item.put("method", getMethodName());
        // Arrays.asList wraps the args array as a fixed-size list, so the item keeps the same
        // argument order as a direct call.
        List<Object> args = Arrays.asList(getArgs());
        item.put("args", args);
        return item;
    }
}
