/*
 * Builds a fill task's detail data in batches. A maintainer chosen by fill task, data strategy and
 * report classify lists all primary keys, then each slice of up to 1000 keys is queried and saved,
 * with progress reported after each slice. setFastFillStatusPullFinish runs at the end, whether
 * all batches ran or a stop request cut the loop short.
 */
package kd.sihc.soehrr.business.task;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.MaintainDetailServiceFactory;
import kd.sihc.soehrr.business.domain.quickfill.mtdetail.fetchdata.ReportDetailMaintainer;

/**
 * @description 后台任务：按人员查询结果分批生成填报任务的明细数据，可终止
 */
public class MaintainTalentDetailTask extends AbstractTask {

    private static final int BATCH_COUNT = 1000;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) {
        Long fillTaskId = (Long) params.get("bizId");
        ReportDetailMaintainer maintainer = MaintainDetailServiceFactory.getMaintainer(fillTaskId, (Long) params.get("dataStrategyId"),
                (Long) params.get("reportClassifyId"));
        List<Long> ids = maintainer.queryAllPk();
        // isStop is checked before each batch, so a stop lets the current batch finish first.
        for (int from = 0; from < ids.size() && !isStop(); from += BATCH_COUNT) {
            int to = Math.min(ids.size(), from + BATCH_COUNT);
            maintainer.saveReportInfo(maintainer.queryDataSet(ids.subList(from, to)));
            // The percentage uses integer division: with 2500 ids the batches report 40, 80 and
            // 100. The loop never runs for zero ids, so no division by zero occurs.
            feedbackProgress(to * 100 / ids.size(), String.format(ResManager.loadKDString("已生成%s/%s条明细数据。",
                    "MaintainTalentDetailTask_0", "sihc-soehrr-business"), to, ids.size()), null);
        }
        FillTaskService.ins().setFastFillStatusPullFinish(fillTaskId);
    }
}
