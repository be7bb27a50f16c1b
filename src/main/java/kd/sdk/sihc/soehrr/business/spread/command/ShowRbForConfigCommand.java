/*
 * Same command as HideRbForConfigCommand with hide set false in the constructor, so it sends
 * pageType with hide false.
 */
package kd.sdk.sihc.soehrr.business.spread.command;

/**
 * @description 按页面类型显示右键菜单中配置的菜单项（如明细表的增行、删行）
 */
public class ShowRbForConfigCommand extends HideRbForConfigCommand {

    private static final long serialVersionUID = 1L;

    public ShowRbForConfigCommand(int pageType) {
        super(pageType);
        setHide(false);
    }
}
