package kd.sihc.soehrr.common.constants;

/**
 * @description 数据采集任务常量
 */
public interface CollectTaskConstants {
}
