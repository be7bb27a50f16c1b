/*
 * Carries what the spread helpers need to reach one spread control: the form view, the client
 * proxy, the control key and the sheet manager, all set through plain setters with no checks.
 */
package kd.sdk.sihc.soehrr.common.spread;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

/**
 * @description 报表控件参数：表单视图、客户端代理、控件标识与工作表数据
 */
public class SpreadModelParam {

    private IFormView view;
    private IClientViewProxy proxy;
    private String spreadKey;
    /**
     * Looked up by sheet name when exporting detail files, so it must be set before such an
     * export.
     */
    private SheetManager sheetManager;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IClientViewProxy getProxy() {
        return proxy;
    }

    public void setProxy(IClientViewProxy proxy) {
        this.proxy = proxy;
    }

    public String getSpreadKey() {
        return spreadKey;
    }

    public void setSpreadKey(String spreadKey) {
        this.spreadKey = spreadKey;
    }

    public SheetManager getSheetManager() {
        return sheetManager;
    }

    public void setSheetManager(SheetManager sheetManager) {
        this.sheetManager = sheetManager;
    }
}
