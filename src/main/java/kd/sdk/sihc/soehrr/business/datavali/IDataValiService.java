package kd.sdk.sihc.soehrr.business.datavali;

import java.util.List;

import kd.sdk.sihc.soehrr.common.datavali.ReportXcDataValiResult;

/**
 * @description 国资委校核服务（扩展点）：实现类由系统参数指定，需有无参构造
 */
public interface IDataValiService {

    /**
     * 校核填报任务已保存的数据
     */
    List<ReportXcDataValiResult> dataVali(Long fillTaskId);

    /**
     * 校核汇总报表（soehrr_sumreports）的数据
     */
    List<ReportXcDataValiResult> dataVali4SumReport(Long sumReportId);
}
