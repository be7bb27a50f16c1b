package kd.sdk.sihc.soehrr.business.spread;

import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

/**
 * @description 报表控件客户端方法调用
 */
public class SpreadClientInvoker {

    /**
     * 设置报表JSON
     */
    public static void invokeSetSpreadJsonMethod(IClientViewProxy proxy, String spreadKey, String spreadJson) {
        proxy.invokeControlMethod(spreadKey, "setSpreadJson", spreadJson);
    }

    /**
     * 锁定工作表，参数si：工作表序号
     */
    public static void invokeLockSheetMethod(IClientViewProxy proxy, String spreadKey, Map<String, List<Integer>> sheetIndexes) {
        proxy.invokeControlMethod(spreadKey, "lockSheet", sheetIndexes);
    }

    /**
     * 解锁工作表，参数si：工作表序号
     */
    public static void invokeUnLockSheetMethod(IClientViewProxy proxy, String spreadKey, Map<String, List<Integer>> sheetIndexes) {
        proxy.invokeControlMethod(spreadKey, "unLockSheet", sheetIndexes);
    }
}
