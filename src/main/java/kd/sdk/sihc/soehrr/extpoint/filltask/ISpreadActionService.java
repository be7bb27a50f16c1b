/*
 * Lets an extension handle a spread control callback event directly.
 */
package kd.sdk.sihc.soehrr.extpoint.filltask;

import kd.bos.form.spread.event.SpreadEvent;

/**
 * @description 报表控件回调扩展服务：注册了回调方法名的扩展代替表单插件处理该回调
 */
public interface ISpreadActionService {

    void callback(SpreadEvent event);
}
