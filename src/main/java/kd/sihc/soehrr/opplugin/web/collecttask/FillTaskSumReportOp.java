/*
 * Adds a validator run before the summary operation. For each fill task, it first requires the
 * collect task looked up by the solution id to be in B or C; only when that holds must the fill
 * task itself be in B.
 */
package kd.sihc.soehrr.opplugin.web.collecttask;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.sihc.soehrr.business.domain.collecttask.CollectTaskService;

/**
 * @description 任务跟踪汇总：采集任务须进行中、待汇总（否则 collectTaskValid），填报任务须已上报（否则 fillTaskValid）
 */
public class FillTaskSumReportOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity fillTask : getDataEntities()) {
                    // This queries once per fill task. The error messages are the bare keys
                    // collectTaskValid and fillTaskValid.
                    String status = CollectTaskService.ins().queryOne("status", fillTask.getDataEntity().getLong("solution")).getString("status");
                    if (!"B".equals(status) && !"C".equals(status)) {
                        addErrorMessage(fillTask, "collectTaskValid");
                    } else if (!"B".equals(fillTask.getDataEntity().getString("taskstatus"))) {
                        addErrorMessage(fillTask, "fillTaskValid");
                    }
                }
            }
        });
    }
}
