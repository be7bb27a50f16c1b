/*
 * Base class for forms holding a report control. initialize binds the handler from
 * getSpreadActionService to the control named by getSpreadKey. getSpreadParam bundles the view,
 * client proxy, key and sheet data. doBeforeNotify passes each action's notice to the listeners
 * registered for that action. Subclasses must implement spreadCallBack and may override the key,
 * the handler, and the toolbar and lookup hooks, which do nothing here.
 */
package kd.sihc.soehrr.formplugin.web.spread;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.Spread;
import kd.bos.form.spread.event.ISpreadAction;
import kd.sdk.sihc.soehrr.common.enums.ActionNameEnum;
import kd.sdk.sihc.soehrr.common.spread.SheetManager;
import kd.sdk.sihc.soehrr.common.spread.SpreadModelParam;
import kd.sdk.sihc.soehrr.common.spread.notify.ISpreadListener;
import kd.sdk.sihc.soehrr.common.spread.notify.NotifyEvent;
import kd.sihc.soehrr.common.spread.SpreadCBackParam;

/**
 * @description 报表控件表单插件基类：为报表控件注册动作处理，提供报表参数，并把控件动作通知转给登记的监听
 */
public abstract class SihcSpreadBasePlugin extends AbstractFormPlugin implements ISpreadListener {

    /**
     * 报表控件标识
     */
    private static final String SPREAD_KEY = "spreadap";

    /**
     * Held per plugin instance, keyed by action name, with each action's listeners kept in
     * registration order.
     */
    private final Map<ActionNameEnum, List<ISpreadListener>> beforeListeners = new EnumMap<>(ActionNameEnum.class);

    @Override
    public void initialize() {
        super.initialize();
        // A subclass that overrides getSpreadKey or getSpreadActionService changes which control
        // is bound here and which handler it gets.
        Spread spread = getControl(getSpreadKey());
        spread.setSpreadAction(getSpreadActionService());
    }

    /**
     * 报表控件动作处理
     */
    protected ISpreadAction getSpreadActionService() {
        return new SIHCReportSpreadAction(this);
    }

    public String getSpreadKey() {
        return SPREAD_KEY;
    }

    public IClientViewProxy getCliViProxy() {
        return getView().getService(IClientViewProxy.class);
    }

    /**
     * 页面缓存中的工作表数据，未初始化时为null
     */
    public SheetManager getSheetData() {
        return SheetManager.getSheetFromView(getView());
    }

    protected SpreadModelParam getSpreadParam() {
        SpreadModelParam spreadParam = new SpreadModelParam();
        spreadParam.setView(getView());
        spreadParam.setProxy(getCliViProxy());
        spreadParam.setSpreadKey(getSpreadKey());
        // Sheet data is null before the sheets are initialized, so users of this parameter must
        // allow for that.
        spreadParam.setSheetManager(getSheetData());
        return spreadParam;
    }

    /**
     * 登记动作的事前监听，监听方可取消动作
     */
    public void registerBeforeEvent(ActionNameEnum actionName, ISpreadListener listener) {
        // Registering the same listener twice makes it run twice.
        beforeListeners.computeIfAbsent(actionName, k -> new ArrayList<>()).add(listener);
    }

    @Override
    public void doBeforeNotify(NotifyEvent evt) {
        // Actions without listeners do nothing; otherwise listeners run in registration order,
        // each receiving the same event.
        for (ISpreadListener listener : beforeListeners.getOrDefault(evt.getActionName(), new ArrayList<>())) {
            listener.doBeforeNotify(evt);
        }
    }

    /**
     * 报表控件回调
     */
    public abstract void spreadCallBack(SpreadCBackParam param);

    /**
     * 报表控件工具栏请求
     */
    public void toolBarAskExecute(SpreadCBackParam param) {
    }

    /**
     * 单元格查找带回
     */
    public void spreadF7LookUpData(LookUpDataArgs args) {
    }
}
