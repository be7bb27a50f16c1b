/*
 * Finishes collect tasks inside the operation transaction. Each task takes the status from the
 * overridable getTaskStatus and is saved. Every fill task of that task that is not yet in D is
 * then loaded, moved to D and written back in one update. Subclasses change only the collect-task
 * status, so the fill-task handling is shared.
 */
package kd.sihc.soehrr.opplugin.web.collecttask;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;

/**
 * @description 采集任务完成：采集任务改为已完成（D），其填报任务结束（D），未上报的记下结束原因（variable_stopreason）与结束时间
 */
public class CollectTaskFinishOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String stopReason = getOption().getVariableValue("variable_stopreason", "");
        // The timestamp is taken once before the loop, so every fill task ended in this run gets
        // the same stop time.
        Date now = new Date();
        for (DynamicObject collectTask : e.getDataEntities()) {
            collectTask.set("status", getTaskStatus());
            SaveServiceHelper.save(new DynamicObject[]{collectTask});
            DynamicObject[] fillTasks = FillTaskService.ins().loadDynamicObjectArray(
                    new QFilter("solution", "=", collectTask.getLong("id")).and("taskstatus", "!=", "D").toArray());
            for (DynamicObject fillTask : fillTasks) {
                // Fill tasks already in B (reported, per the submit operation) keep no stop reason
                // or time, while tasks in other states such as A or C get both.
                if (!"B".equals(fillTask.getString("taskstatus"))) {
                    fillTask.set("stopreason", stopReason);
                    fillTask.set("stoptime", now);
                }
                fillTask.set("taskstatus", "D");
            }
            FillTaskService.ins().updateFillTask(fillTasks);
        }
    }

    /**
     * 操作后的采集任务状态
     */
    protected String getTaskStatus() {
        return "D";
    }
}
