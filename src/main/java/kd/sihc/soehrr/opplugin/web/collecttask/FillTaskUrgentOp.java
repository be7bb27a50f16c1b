/*
 * Registers a validator for the urge operation that lets only fill tasks in A or C through. Any
 * other status, such as B or D, adds a localized error to that entity, loaded by key from the
 * opplugin resource project.
 */
package kd.sihc.soehrr.opplugin.web.collecttask;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @description 催办填报任务：仅待上报（A）、已打回（C）的填报任务
 */
public class FillTaskUrgentOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity fillTask : getDataEntities()) {
                    String taskStatus = fillTask.getDataEntity().getString("taskstatus");
                    // A null status also fails, because equals on a literal returns false.
                    if (!"A".equals(taskStatus) && !"C".equals(taskStatus)) {
                        addErrorMessage(fillTask, ResManager.loadKDString("仅“待上报”、“已打回”的填报任务允许催办。", "CollectTaskUrgentValidator_0", "sihc-soehrr-opplugin"));
                    }
                }
            }
        });
    }
}
