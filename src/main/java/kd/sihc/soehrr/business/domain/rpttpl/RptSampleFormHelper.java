package kd.sihc.soehrr.business.domain.rpttpl;

import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/**
 * @description 报表样表表单工具
 */
public class RptSampleFormHelper {

    /**
     * 编码用于生成工作表名称和跨表计算，不可包含中文及特殊字符 +-*\:?/[]<>=!
     */
    private static final Pattern INVALID_NUMBER = Pattern.compile("[\\u4e00-\\u9fa5+\\-*\\\\:?/\\[\\]<>=!]");

    /**
     * 校验编码，不合法时提示并返回true
     */
    public static boolean validateNumber(String number, IFormView view) {
        if (number == null || !INVALID_NUMBER.matcher(number).find()) {
            return false;
        }
        view.showTipNotification(ResManager.loadKDString("编码字段用于生成工作表名称和跨表计算，不可包含中文及以下特殊字符：+-*\\:?/[]<>=!，请重新录入。",
                "RptSampleFormHelper_0", "sihc-soehrr-business"));
        return true;
    }
}
