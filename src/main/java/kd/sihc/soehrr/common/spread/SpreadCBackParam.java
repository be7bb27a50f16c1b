/*
 * Mutable carrier for one report control callback, holding the callback method name, its argument
 * and the raw client data; it is the argument type of spreadCallBack.
 */
package kd.sihc.soehrr.common.spread;

import java.util.LinkedHashMap;

/**
 * @description 报表控件回调参数：方法名、参数及客户端提交的原始数据
 */
public class SpreadCBackParam {

    private String methodName;
    private String arg;
    private String cusArg;
    private Object spreadParam;
    private LinkedHashMap<String, Object> invokeParams;

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getArg() {
        return arg;
    }

    public void setArg(String arg) {
        this.arg = arg;
    }

    /**
     * cusArg and invokeParams have setters only, so this class gives no way to read them back.
     */
    public void setCusArg(String cusArg) {
        this.cusArg = cusArg;
    }

    public Object getSpreadParam() {
        return spreadParam;
    }

    public void setSpreadParam(Object spreadParam) {
        this.spreadParam = spreadParam;
    }

    public void setInvokeParams(LinkedHashMap<String, Object> invokeParams) {
        this.invokeParams = invokeParams;
    }
}
