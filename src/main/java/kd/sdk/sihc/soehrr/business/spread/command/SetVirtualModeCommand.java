/*
 * Inherits GetSpreadJsonCommand's callback map as its argument and changes the client method name
 * to setVirtualMode.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

/**
 * @description 虚拟模式：客户端滚动到未加载的行时，以指定回调方法请求该页（{"page": 页序号，从0起}），参数同获取报表JSON
 */
public class SetVirtualModeCommand extends GetSpreadJsonCommand {

    private static final long serialVersionUID = 1L;

    public SetVirtualModeCommand(String callbackMethod) {
        super(callbackMethod);
    }

    @Override
    protected String getMethodName() {
        return "setVirtualMode";
    }
}
