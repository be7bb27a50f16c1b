/* Stand-in for the platform's tab container: the tab page its client shows. */
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {

    private String currentTab;

    public void activeTab(String tabKey) {
        currentTab = tabKey;
        client("activeTab " + tabKey);
    }

    public String getCurrentTab() {
        return currentTab;
    }
}
