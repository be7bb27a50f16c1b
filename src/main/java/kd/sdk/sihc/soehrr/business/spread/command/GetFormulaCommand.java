/*
 * Reuses GetSpreadJsonCommand's single callback map as its argument and changes only the client
 * method, to getFormula.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

/**
 * @description 获取当前工作表的公式，客户端以指定回调方法返回（行、列、公式）
 */
public class GetFormulaCommand extends GetSpreadJsonCommand {

    private static final long serialVersionUID = 1L;

    public GetFormulaCommand(String callbackMethod) {
        super(callbackMethod);
    }

    @Override
    protected String getMethodName() {
        return "getFormula";
    }
}
