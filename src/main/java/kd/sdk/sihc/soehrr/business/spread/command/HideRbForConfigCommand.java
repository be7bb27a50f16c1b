/*
 * Command for hideRbForConfig that sends one map with the keys pageType and hide. hide starts
 * true; calling setHide before sending flips it, which is how ShowRbForConfigCommand sends false.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

import java.util.Map;

import kd.sdk.sihc.soehrr.business.spread.command.abs.SpreadCommand;

/**
 * @description 按页面类型隐藏（hide为false时显示）右键菜单中配置的菜单项
 */
public class HideRbForConfigCommand extends SpreadCommand {

    private static final long serialVersionUID = 1L;

    private final int pageType;
    /**
     * Not final, so getArgs reads whatever value setHide left at send time.
     */
    private boolean hide = true;

    public HideRbForConfigCommand(int pageType) {
        this.pageType = pageType;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    @Override
    protected String getMethodName() {
        return "hideRbForConfig";
    }

    @Override
    protected Object[] getArgs() {
        return new Object[]{Map.of("pageType", pageType, "hide", hide)};
    }
}
