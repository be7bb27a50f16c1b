package kd.sihc.soehrr.common.constants;

/**
 * @description 维护明细数据常量
 */
public interface MaintainTalentDetailConstants {
}
