/*
 * strip follows Character.isWhitespace, so ideographic spaces go but no-break spaces stay; null
 * passes through.
 */
package kd.sdk.sihc.soehrr.common.util;

/**
 * @description 字符串工具
 */
public class HrrStrUtil {

    /**
     * 去除首尾空白（含全角空格）
     */
    public static String trim(String str) {
        return str == null ? null : str.strip();
    }
}
