/*
 * Static helpers that each forward one call to IClientViewProxy.invokeControlMethod on the control
 * named by spreadKey, using a fixed client method name and passing the caller's argument
 * unchanged. invokeMethod instead takes the client method name from the caller. Nothing comes back
 * from these calls. Callers build the argument maps and lists themselves.
 */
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
        // lockSheet and unLockSheet take the same map shape, so one map can lock sheets and later
        // unlock them.
        proxy.invokeControlMethod(spreadKey, "lockSheet", sheetIndexes);
    }

    /**
     * 解锁工作表，参数si：工作表序号
     */
    public static void invokeUnLockSheetMethod(IClientViewProxy proxy, String spreadKey, Map<String, List<Integer>> sheetIndexes) {
        proxy.invokeControlMethod(spreadKey, "unLockSheet", sheetIndexes);
    }

    /**
     * 锁定单元格区域，参数si：工作表序号，selections：区域
     */
    public static void invokeLockCellMethod(IClientViewProxy proxy, String spreadKey, Map<String, Object> ranges) {
        proxy.invokeControlMethod(spreadKey, "lockCell", ranges);
    }

    /**
     * 解锁单元格区域，参数si：工作表序号，selections：区域
     */
    public static void invokeUnLockCellMethod(IClientViewProxy proxy, String spreadKey, Map<String, Object> ranges) {
        proxy.invokeControlMethod(spreadKey, "unLockCell", ranges);
    }

    /**
     * 导出Excel文件，参数fileName：文件名
     */
    public static void invokeExportExcelFileMethod(IClientViewProxy proxy, String spreadKey, Map<String, String> fileName) {
        proxy.invokeControlMethod(spreadKey, "exportExcelFile", fileName);
    }

    /**
     * 调用客户端方法
     */
    public static void invokeMethod(IClientViewProxy proxy, String method, String spreadKey, Map<String, Object> args) {
        // Unlike invokeControlMethod, this helper takes the method name before the control key, so
        // the two must not be swapped when calling it.
        proxy.invokeControlMethod(spreadKey, method, args);
    }

    /**
     * 设置工作表选项，参数si：工作表序号，options：选项（如isProtected）
     */
    public static void invokeSetWorksheetOptions(IClientViewProxy proxy, String spreadKey, List<Map<String, Object>> sheetOptions) {
        proxy.invokeControlMethod(spreadKey, "setWorksheetOptions", sheetOptions);
    }

    /**
     * 注册快捷键
     */
    public static void invokeRegistShortcutKey(IClientViewProxy proxy, String spreadKey, Object command, String key,
            boolean ctrl, boolean shift, boolean alt) {
        // The flags reach the client as five separate arguments after the control key, in the
        // order command, key, ctrl, shift, alt.
        proxy.invokeControlMethod(spreadKey, "registShortcutKey", command, key, ctrl, shift, alt);
    }
}
