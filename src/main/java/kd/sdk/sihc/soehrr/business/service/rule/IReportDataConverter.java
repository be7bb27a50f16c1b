package kd.sdk.sihc.soehrr.business.service.rule;

/**
 * @description 系统取数策略的数据转换插件接口，插件类（pluginentity.pluginpath）须实现此接口
 */
public interface IReportDataConverter {
}
