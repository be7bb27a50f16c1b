package kd.sihc.soehrr.common.constants;

/**
 * @description 快速填报规则常量
 */
public interface RapidaccessConstants {
}
