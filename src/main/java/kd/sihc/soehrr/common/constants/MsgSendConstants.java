package kd.sihc.soehrr.common.constants;

/**
 * @description 消息发送常量
 */
public interface MsgSendConstants {
}
