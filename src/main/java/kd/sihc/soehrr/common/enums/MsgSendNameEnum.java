/*
 * Names each way a message is sent by a key, with an operation name for success messages and a
 * title for the send page; valueByKey resolves a key string.
 */
package kd.sihc.soehrr.common.enums;

import java.util.Arrays;

/**
 * @description 消息发送方式：发布、定时发布、催办、打回
 */
public enum MsgSendNameEnum {
    PUBLISH("publish", "发布", "发布通知"),
    /**
     * Shares its operation name with PUBLISH, so both produce the same success text and differ
     * only in the page title.
     */
    TIMED_PUBLISH("timed_publish", "发布", "定时发布通知"),
    URGENT("urgent", "催办", "催办通知"),
    REPULSE("repulse", "打回", "打回通知");

    private final String key;
    private final String vlaue;
    private final String desc;

    MsgSendNameEnum(String key, String vlaue, String desc) {
        this.key = key;
        this.vlaue = vlaue;
        this.desc = desc;
    }

    public static MsgSendNameEnum valueByKey(String key) {
        // An unknown or null key gives null.
        return Arrays.stream(values()).filter(item -> item.key.equals(key)).findFirst().orElse(null);
    }

    /**
     * 操作名称，用于“%1$s成功。”
     */
    public String getVlaue() {
        return vlaue;
    }

    /**
     * 消息发送页面标题
     */
    public String getDesc() {
        return desc;
    }
}
