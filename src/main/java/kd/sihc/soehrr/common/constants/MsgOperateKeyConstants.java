package kd.sihc.soehrr.common.constants;

/**
 * @description 消息操作标识常量
 */
public interface MsgOperateKeyConstants {
}
