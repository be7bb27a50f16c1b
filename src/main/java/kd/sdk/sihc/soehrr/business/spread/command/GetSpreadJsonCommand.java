/*
 * Command for getSpreadJson whose only argument is a one-entry map from the INVOKEMETHOD key to
 * the caller's callback name. GetFormulaCommand and SetVirtualModeCommand inherit this argument
 * and change only the method name.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import java.util.Collections;

import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;
import kd.sdk.sihc.soehrr.common.spread.properties.SpreadProperties;

/**
 * @description 获取报表JSON，客户端以指定回调方法返回
 */
public class GetSpreadJsonCommand extends SpreadCommand {

    private static final long serialVersionUID = 1L;

    private final String callbackMethod;

    public GetSpreadJsonCommand(String callbackMethod) {
        this.callbackMethod = callbackMethod;
    }

    @Override
    protected String getMethodName() {
        return "getSpreadJson";
    }

    @Override
    protected Object[] getArgs() {
        // singletonMap is immutable and accepts a null callback, which is then sent as is.
        return new Object[]{Collections.singletonMap(SpreadProperties.GetSpreadJsonMethod.INVOKEMETHOD.k(), callbackMethod)};
    }
}
