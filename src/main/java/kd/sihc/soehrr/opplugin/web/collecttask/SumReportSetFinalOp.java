/*
 * For each summary report in the operation, loads every summary report of the same collect task,
 * sets isfinalversion true only on the one being operated on, and updates them all together.
 */
package kd.sihc.soehrr.opplugin.web.collecttask;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.sihc.soehrr.business.domain.collecttask.SumTaskService;

/**
 * @description 设为最终版本：每个采集任务只有一个最终版本的汇总报表
 */
public class SumReportSetFinalOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        for (DynamicObject sumReport : e.getDataEntities()) {
            DynamicObject[] sumReports = SumTaskService.ins().loadDynamicObjectArray(
                    new QFilter("collecttask", "=", sumReport.getLong("collecttask.id")).toArray());
            // If several reports of one collect task are in the same batch, the last one processed
            // stays final.
            Arrays.stream(sumReports).forEach(other -> other.set("isfinalversion", other.getLong("id") == sumReport.getLong("id")));
            SumTaskService.ins().update(sumReports);
        }
    }
}
