/*
 * Makes sure a fill task carries a workbook before it is shown, by copying the template workbook
 * into an empty report content field.
 */
package kd.sihc.soehrr.business.application.report;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description 报表应用服务
 */
public class ReportApplicationService {

    /**
     * 取填报任务的工作簿：尚未填报过（reportcontent_tag 为空）时取发布时的模板工作簿（trepcontent_tag）
     */
    public static void dataRetrival(DynamicObject fillTask) {
        if (HRStringUtils.isEmpty(fillTask.getString("reportcontent_tag"))) {
            // Changes only the loaded object; nothing is saved here.
            fillTask.set("reportcontent_tag", fillTask.get("trepcontent_tag"));
        }
    }

    /**
     * 大型明细表填报任务取工作簿，同 dataRetrival
     */
    public static void dataRetrival4VariableRetrive(DynamicObject fillTask) {
        dataRetrival(fillTask);
    }
}
