/*
 * Before the popup binds data, reads the fill task id from the records parameter, loads its
 * repulse records and fills the entryentity grid with one row per record.
 */
package kd.sihc.soehrr.formplugin.web.collecttask;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sihc.soehrr.business.queryservice.RepulseRecordQueryService;

/**
 * @description 打回记录弹窗表单插件：列出参数 records 所指填报任务的打回原因和打回时间
 */
public class RepulseRecordBoxPlugin extends AbstractFormPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The parameter must hold a Long; any other type fails the cast.
        Long fillTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("records");
        TableValueSetter setter = new TableValueSetter();
        for (DynamicObject record : RepulseRecordQueryService.getByTaskId(Collections.singletonList(fillTaskId))) {
            // Each record appends one value to each column, so the nth reason and nth time form
            // row n. With no records, no rows are created.
            setter.addField("reason", record.get("reason"));
            setter.addField("repulsetime", record.get("repulsetime"));
        }
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("entryentity", setter);
    }
}
