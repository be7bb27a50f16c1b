/*
 * Reads fill unit plans by primary key and builds the modal single-select list for choosing a
 * permission role as message receiver.
 */
package kd.sihc.soehrr.business.queryservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * @description 填报单位方案查询服务
 */
public class FillUnitPalnQueryService {

    /**
     * Unlike the other query services, the helper belongs to each instance.
     */
    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("soehrr_fillunitplan");

    /**
     * 按主键查询填报单位方案
     */
    public DynamicObject queryOne(Object pkId) {
        return serviceHelper.queryOne(pkId);
    }

    /**
     * 消息接收（岗位/角色）单选F7，关闭回调 setmsgnotifyroles
     */
    public ListShowParameter getPermRoleF7(IFormPlugin plugin) {
        ListShowParameter parameter = new ListShowParameter();
        // Opens the generic list F7 over perm_role; the single choice returns to the plugin
        // through the setmsgnotifyroles close callback.
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId("perm_role");
        parameter.setMultiSelect(false);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "setmsgnotifyroles"));
        return parameter;
    }
}
