/*
 * A dto whose operate is null was loaded and has no pending change.
 */
package kd.sdk.sihc.soehrr.common.enums;

/**
 * @description 缓存数据的待保存操作
 */
public enum OperateEnum {
    ADD,
    UPDATE,
    DELETE
}
