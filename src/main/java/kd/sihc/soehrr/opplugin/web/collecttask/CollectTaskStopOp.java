/*
 * Runs the finish operation unchanged, except that collect tasks end in status E.
 */
package kd.sihc.soehrr.opplugin.web.collecttask;

/**
 * @description 采集任务终止：采集任务改为已终止（E），其填报任务同完成时一样结束
 */
public class CollectTaskStopOp extends CollectTaskFinishOp {

    @Override
    protected String getTaskStatus() {
        return "E";
    }
}
