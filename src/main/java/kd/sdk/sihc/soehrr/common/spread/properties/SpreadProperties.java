/*
 * Groups the keys used when calling the spread control; each enum constant returns its text key,
 * such as invokeMethod, from k().
 */
package kd.sdk.sihc.soehrr.common.spread.properties;

/**
 * @description 报表控件交互参数
 */
public class SpreadProperties {

    /**
     * 获取报表JSON时的参数
     */
    public enum GetSpreadJsonMethod {
        INVOKEMETHOD("invokeMethod");

        private final String k;

        GetSpreadJsonMethod(String k) {
            this.k = k;
        }

        public String k() {
            return k;
        }
    }
}
