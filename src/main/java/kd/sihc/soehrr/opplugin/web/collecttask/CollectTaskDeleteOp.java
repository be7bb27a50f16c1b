/*
 * Before the delete transaction starts, collects the primary keys of every collect task being
 * deleted and passes them as one list to the fill-task service, which clears the hatch link that
 * points at those tasks.
 */
package kd.sihc.soehrr.opplugin.web.collecttask;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.sihc.soehrr.business.domain.collecttask.FillTaskService;

/**
 * @description 采集任务删除：解除孵化出它的填报任务的下发关联
 */
public class CollectTaskDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        FillTaskService.ins().deleteHatchsolution(Arrays.stream(e.getDataEntities()).map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }
}
