/*
 * Reuses the submit loop with statuses G and A, so the report time is cleared.
 */
package kd.sihc.soehrr.opplugin.web.collecttask;

/**
 * @description 填报任务撤销上报：单据待重新提交（G），任务回到待上报（A），清除上报时间
 */
public class FillTaskUnSubmitOp extends FillTaskSubmitOp {

    @Override
    protected String getBillStatus() {
        return "G";
    }

    @Override
    protected String getTaskStatus() {
        return "A";
    }
}
