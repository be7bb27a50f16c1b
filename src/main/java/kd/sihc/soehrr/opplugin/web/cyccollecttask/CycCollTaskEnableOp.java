/*
 * Sets enable to 1 on cyclic collection plans and saves them. These are either the operation's own
 * data entities or, when the operation carries the cycCollectTaskId variable, only the single plan
 * loaded by that id.
 */
package kd.sihc.soehrr.opplugin.web.cyccollecttask;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sihc.soehrr.business.domain.cyccollecttask.CycCollService;
import kd.sihc.soehrr.business.servicehelper.ServiceFactory;

/**
 * @description 周期采集方案启用：保存并启用单据（enablesave），或启用方案详情页变量 cycCollectTaskId 所指的方案
 */
public class CycCollTaskEnableOp extends AbstractOperationServicePlugIn {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String cycCollectTaskId = getOption().getVariableValue("cycCollectTaskId", null);
        // When the variable is present, the entities passed to the operation are ignored, and its
        // value must parse as a long.
        DynamicObject[] tasks = cycCollectTaskId == null ? e.getDataEntities()
                : new DynamicObject[]{ServiceFactory.getService(CycCollService.class).loadSingle(Long.valueOf(cycCollectTaskId))};
        for (DynamicObject task : tasks) {
            task.set("enable", "1");
        }
        SaveServiceHelper.save(tasks);
    }
}
