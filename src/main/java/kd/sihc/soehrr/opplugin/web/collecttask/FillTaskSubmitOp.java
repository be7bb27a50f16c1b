/*
 * Sets each fill task's bill and task status from two overridable methods during the transaction.
 * The report time is stamped only when the task status is B and set to null otherwise, so the
 * unsubmit subclass reuses the same loop.
 */
package kd.sihc.soehrr.opplugin.web.collecttask;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;

/**
 * @description 填报任务提交（上报）：单据已提交（B），任务已上报（B），记上报时间
 */
public class FillTaskSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject fillTask : e.getDataEntities()) {
            fillTask.set("billstatus", getBillStatus());
            fillTask.set("taskstatus", getTaskStatus());
            fillTask.set("reporttime", "B".equals(getTaskStatus()) ? new Date() : null);
        }
    }

    protected String getBillStatus() {
        return "B";
    }

    protected String getTaskStatus() {
        return "B";
    }
}
